/*
 * Lets the user mark up a static map of the accident location and submit it as the answer to the
 * current assessment question. The view is built once, because the instance is retained.
 * MapImageTask fills the map in the background, and a row of icons sits below it: tapping an icon
 * and then touching the map drops a StickerGView onto mapLayout. Menu items toggle free-hand
 * drawing, clear it, and lock or unlock background pan and zoom. Saving renders mapLayout to a
 * bitmap and stores it with AssessmentActivity.markedMapBitmap on a copy of the option, then shows
 * another question or closes the event session. Flow state such as questionCount, questionIndex,
 * stepCount and currentEventSession lives on the hosting AssessmentActivity.
 */
package com.pelnerel.accident;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.RippleBackground;
import com.pelnerel.accident.softobiz.utilities.ZoomImageView;
import com.pelnerel.accident.softobiz.utilities.stickerimage.StickerGView;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import app.ui.ViewBitmapUtils;

public class EditMapImageFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so the lock state is shared by every instance of this fragment and outlives any one
     * of them; toggleBackgroundLock is its only writer.
     */
    static boolean backgroundLocked = true;
    private View rootView;
    private RelativeLayout mapLayout;
    private View disableOverlay;
    private ZoomImageView mapImageView;
    /**
     * Index of a tapped icon; it points into both iconResIds and signNames, and it keeps its last
     * value (starting at 0) after hasSelection is cleared.
     */
    private ProgressBar progressBar; //Progess bar for the map
    private RippleBackground rippleView; //Ripple effect on the delete button
    private LayoutInflater inflater;
    private ArrayList<Integer> iconResIds = new ArrayList(); //Resource ids for all icons
    private ArrayList<View> iconViews = new ArrayList(); //references to all icon image views
    private final String[] signNames = {"Bus",
            "Truck",
            "Train",
            "Car",
            "Bicycle",
            "Motorcycle",
            "FixObject",
            "Stop sign",
            "Compass",
            "Yield sign",
            "Stop light",
            "Yield light",
            "Green light",
            "Traffic sign",
            "Pedestrian",
            "Witness"}; //Names of all icons
    private int selectedIconId = 0; //ID of currently selected icon
    /**
     * Set by an icon tap and cleared once the next ACTION_DOWN on the map has placed a sticker, so
     * each tap on an icon places exactly one sticker.
     */
    private Boolean hasSelection = false;
    private StickerGView currentSticker = null;
    private ArrayList<StickerGView> stickers = new ArrayList<>();
    /**
     * Assigned in onCreateOptionsMenu; saveMap and toggleFreeHand dereference it, so they rely on
     * the menu having been created first.
     */
    private Menu menu;

    private Collection<Question> questions;
    private Question question;
    private Option option;
    /**
     * True from MapImageTask.onPreExecute until onPostExecute, so loadMapImage does not start a
     * second download while one is running.
     */
    private boolean mapLoading = false;

    /**
     * Replaced in onCreateView with the current host, since the retained instance can outlive the
     * activity passed to the constructor.
     */
    private AssessmentActivity activity;
    private LinearLayout networkLayout;
    private Button reloadButton;


    /**
     * Public no-argument constructor that the framework needs to recreate the fragment; fields set
     * by the other constructor stay null in that case.
     */
    public EditMapImageFragment() {
    }

    EditMapImageFragment(AssessmentActivity activity, Collection<Question> questions, Question question,
                         Option option, AssessmentSession session) {
        this.activity = activity;
        this.questions = questions;
        this.question = question;
        this.option = option;
    }

    /**
     * Picks the next screen from the first option's actionsid. For example, with actionsid "5" and
     * questionCount 8, question 5 is shown. An actionsid of 1000 closes the session. Without a
     * usable actionsid, the session closes when the current question is the last one
     * (questionIndex + 1 == questionCount), and otherwise the activity shows its next question in
     * order. Integer.valueOf throws NumberFormatException if actionsid is not numeric.
     */
    private void advanceToNext(@Nullable ArrayList<Option> options) {
        if ((options != null && options.size() > 0) && (options.get(0).getActionsid() != null && !options.get(0).getActionsid().equals("null")) && (options.size() != 0) && (options.get(0).getActionsid() != null && !options.get(0).getActionsid().isEmpty()) && activity.questionCount > Integer.valueOf(options.get(0).getActionsid())) {
            activity.showQuestion(Integer.valueOf(options.get(0).getActionsid()), true, false);
        } else if ((options != null && options.size() > 0) && (options.get(0).getActionsid() != null && !options.get(0).getActionsid().equals("null")) && (options.size() != 0) && (options.get(0).getActionsid() != null && !options.get(0).getActionsid().isEmpty()) && 1000 == Integer.valueOf(options.get(0).getActionsid())) {
            finishSession();
        } else if (activity.questionCount == activity.questionIndex + 1) {
            finishSession();
        } else {
            activity.showQuestion(null, true, false);
        }
    }

    /**
     * Removes the green highlight from every icon so that only the newly tapped one is marked.
     */
    private void clearIconBackgrounds() {
        for (int i = 0; i < iconViews.size(); i++) {
            iconViews.get(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Takes every sticker out of edit mode so that no edit frame is shown, for example before the
     * layout is rendered to a bitmap.
     */
    private void clearStickerEdits() {
        for (int i = 0; i < stickers.size(); i++) {
            stickers.get(i).setInEdit(false);
        }
    }

    /**
     * Only runs while questionIndex is below questionCount; otherwise the session is closed and no
     * images are stored. The stored option is a field-by-field copy, so the shared option object
     * never receives the image bytes.
     */
    private void submitOptionImages(Bitmap mapBitmap, Bitmap markedMapBitmap) {
        if (activity.questionCount > activity.questionIndex) {
            setHasOptionsMenu(false);
            ArrayList<Option> optionList = new ArrayList<>();
            Option optionCopy = new Option();
            ByteArrayOutputStream mapStream = new ByteArrayOutputStream();
            // The rendered map is kept at JPEG quality 100, and the marked map at quality 50 to
            // keep it smaller. The list order (map first, marked map second) is the order the
            // images are stored in.
            mapBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mapStream);
            byte[] mapBytes = mapStream.toByteArray();
            ByteArrayOutputStream markedMapStream = new ByteArrayOutputStream();
            markedMapBitmap.compress(Bitmap.CompressFormat.JPEG, 50, markedMapStream);
            byte[] markedMapBytes = markedMapStream.toByteArray();
            ArrayList<byte[]> optionImages = new ArrayList<>();
            optionImages.add(mapBytes);
            optionImages.add(markedMapBytes);
            optionCopy.setOption_ID(option.getOption_ID());
            optionCopy.setId(option.getId());
            optionCopy.setActionsid(option.getActionsid());
            optionCopy.setOptions(option.getOptions());
            optionCopy.setType(option.getType());
            optionCopy.setImages(optionImages);
            optionList.add(optionCopy);
            // On the first step this question is added to the shared question list. Later steps
            // update the matching question already stored in the event session.
            if ((activity.stepCount == 0)) {
                question.setMformOption(optionList);
                questions.add(question);
                activity.currentEventSession.setFormQuestions(questions);
            } else {
                // findMatchingQuestion returns null when no stored question has the same id, and
                // the next line then dereferences that result.
                question = findMatchingQuestion(question, activity.currentEventSession);
                question.setMformOption(optionList);
                activity.stepCount++;
            }
            if (activity.questionCount == activity.questionIndex)
                finishSession();
            else
                advanceToNext(optionList);
        } else {
            finishSession();
        }

    }

    /**
     * Checks connectivity before requesting anything; when offline, the map and spinner are hidden
     * and the network layout with its reload button is shown instead.
     */
    private void loadMapImage() {
        if (CommonClass.checkInternet(getActivity())) {
            if (!mapLoading) {
                // Locale.US forces a dot as the decimal separator, and %4.5f keeps five decimals,
                // so a latitude of 52.520008 becomes 52.52001. The base endpoint can be overridden
                // through the accident.staticmap.url system property. It asks for an 800x800 image
                // at zoom 19.
                String url = String.format(Locale.US, System.getProperty("accident.staticmap.url", "https://maps.googleapis.com/maps/api/staticmap") + "?center=%4.5f,%4.5f&zoom=19&size=800x800&sensor=false&key=" + getString(R.string.MAPS_API_KEY), Double.valueOf(AssessmentActivity.location.latitude), Double.valueOf(AssessmentActivity.location.longitude));
                new MapImageTask(mapImageView).execute(url);
            }
        } else {
            networkLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            mapImageView.setVisibility(View.GONE);
        }


    }

    /**
     * Order matters here. Edit frames and drawing mode are switched off first, so that the
     * snapshot of mapLayout (the map plus stickers and drawing, at its current size) contains only
     * the user's marks.
     */
    private void saveMap() {
        clearStickerEdits();
        currentSticker = null;
        mapImageView.setDrawingEnable(false);
        disableOverlay.setVisibility(View.GONE);
        disableOverlay.setClickable(false);
        disableOverlay.setFocusable(false);
        menu.findItem(R.id.actionPencil).setIcon(R.drawable.ic_pencil);
        menu.findItem(R.id.clearAction).setVisible(false);
        AssessmentActivity.decodedImage = ViewBitmapUtils.createBitmapFromView(mapLayout, mapLayout.getWidth(), mapLayout.getHeight());
        submitOptionImages(AssessmentActivity.decodedImage, AssessmentActivity.markedMapBitmap);
    }

    /**
     * Looks up the question with the same id in the session's form questions and returns the last
     * match, or null when the session is null or nothing matches. It casts getFormQuestions() to
     * ArrayList, so the session must hold an ArrayList.
     */
    private Question findMatchingQuestion(Question q, EventSession session) {
        Question returnQuestion = null;
        ArrayList<Question> questions;
        if (session != null) {
            questions = (ArrayList<Question>) session.getFormQuestions();
            for (int i = 0; i < questions.size(); i++) {
                if (q.getId() == questions.get(i).getId())
                    returnQuestion = questions.get(i);
            }
        }
        return returnQuestion;
    }

    /**
     * Switches free-hand drawing on or off. While drawing is on, the overlay is visible, clickable
     * and focusable so it takes touches that reach it, the pencil item shows the clipart icon, and
     * the Clear item is visible.
     */
    private void toggleFreeHand() {
        if (mapImageView.isDrawingEnable()) {
            mapImageView.setDrawingEnable(false);
            disableOverlay.setVisibility(View.GONE);
            disableOverlay.setClickable(false);
            disableOverlay.setFocusable(false);
            menu.findItem(R.id.actionPencil).setIcon(R.drawable.ic_pencil);
            menu.findItem(R.id.clearAction).setVisible(false);
        } else {
            mapImageView.setDrawingEnable(true);
            disableOverlay.setVisibility(View.VISIBLE);
            disableOverlay.setClickable(true);
            disableOverlay.setFocusable(true);
            menu.findItem(R.id.actionPencil).setIcon(R.drawable.ic_clipart);
            menu.findItem(R.id.clearAction).setVisible(true);
        }
    }

    /**
     * Appends the current event session to the global session's list, resets the activity's
     * new-session and group flags, and returns to the group screen; the options menu is dropped
     * first so this fragment's items disappear.
     */
    private void finishSession() {
        setHasOptionsMenu(false);
        activity.highlightCurrentItem();
        ArrayList<EventSession> eventSessions = AssessmentActivity.session.getEventSessions();
        eventSessions.add(activity.currentEventSession);
        AssessmentActivity.session.setEventSessions(eventSessions);
        activity.newSession = false;
        activity.groupOpened = true;
        activity.showGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // On a retained instance rootView is already set, which keeps the icon list from being
        // filled twice. The 16 resource ids must stay in the same order as signNames, because the
        // icon index selects both the image and the label.
        if (rootView == null) {
            iconResIds.add(R.drawable.ic_ride_right);
            iconResIds.add(R.drawable.ic_other);
            iconResIds.add(R.drawable.ic_train);
            iconResIds.add(R.drawable.ic_car);
            iconResIds.add(R.drawable.ic_bicycle);
            iconResIds.add(R.drawable.ic_motorcycle);
            iconResIds.add(R.drawable.icon_fix_object);

            //Signs
            iconResIds.add(R.drawable.ic_stop_sign);
            iconResIds.add(R.drawable.ic_compass);
            iconResIds.add(R.drawable.ic_yield_sign);
            iconResIds.add(R.drawable.ic_stop_light);
            iconResIds.add(R.drawable.ic_look_sign);
            iconResIds.add(R.drawable.ic_go_sign);
            iconResIds.add(R.drawable.ic_traffic_sign);

            //People
            iconResIds.add(R.drawable.ic_pedestrian);
            iconResIds.add(R.drawable.ic_witness);

            inflater = getLayoutInflater();
            stickers.clear();

        }
    }

    /**
     * On the last question the save item shows a tick instead of its usual icon. Clear stays
     * hidden until free-hand mode is turned on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_map, menu);
        this.menu = menu;
        if (activity.questionCount == activity.questionIndex + 1)
            menu.findItem(R.id.actionSave).setIcon(R.drawable.ic_white_tick);

        this.menu.findItem(R.id.clearAction).setVisible(false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The retained instance outlives the activity it was made for, so it takes the current one.
        activity = (AssessmentActivity) getActivity();

        // Built only once: later calls return the same retained rootView with its stickers,
        // drawing and loaded map intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_editmapimage, container, false);
            mapLayout = rootView.findViewById(R.id.relativeMapView);
            disableOverlay = rootView.findViewById(R.id.disableView);
            mapImageView = rootView.findViewById(R.id.accidentMapView);

            // The background starts locked, matching the default of backgroundLocked.
            mapImageView.setZoomEnabled(false);
            mapImageView.setVerticalPanEnabled(false);
            mapImageView.setHorizontalPanEnabled(false);

            progressBar = rootView.findViewById(R.id.progressMapImage);
            rippleView = rootView.findViewById(R.id.deleteRippleView);
            networkLayout = rootView.findViewById(R.id.networkLayout);
            reloadButton = rootView.findViewById(R.id.reloadButton);


            //Set up icon views along the bottom
            LinearLayout iconLayout = rootView.findViewById(R.id.icons_layout);
            // Each item view carries its ImageView as its tag, and the ImageView's id is its
            // index, so onClick can recover which icon was tapped. The loop is bounded by
            // iconResIds, so signNames needs at least as many entries.
            for (int i = 0; i < iconResIds.size(); i++) {
                View view = this.inflater.inflate(R.layout.item_image, iconLayout, false);
                TextView textView = view.findViewById(R.id.signText);
                ImageView imageView = view.findViewById(R.id.signImageView);
                view.setTag(imageView);
                imageView.setId(i);
                textView.setText(signNames[i]);
                imageView.setImageResource(iconResIds.get(i));
                imageView.setTag(signNames[i]);
                view.setOnClickListener(this);
                iconLayout.addView(view);
                iconViews.add(imageView);

            }

            // Returning false lets the ZoomImageView still handle every touch (drawing, pan,
            // zoom). A sticker is only added on ACTION_DOWN while an icon is selected.
            mapImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (hasSelection && event.getAction() == MotionEvent.ACTION_DOWN) {
                        ////Add the sticker here/////
                        final StickerGView newSticker = new StickerGView(getActivity());
                        newSticker.setImageResource(iconResIds.get(selectedIconId));

                        newSticker.setTag("The Android");





                        currentSticker = newSticker;

                        // Each sticker is sized to fill mapLayout, so it can be dragged anywhere
                        // over the map.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        mapLayout.addView(newSticker, layoutParams);
                        stickers.add(newSticker);

                        newSticker.setOperationListener(new StickerGView.OperationListener() {
                            @Override
                            public void onDeleteClick() {

                                // Deleting removes the sticker from both the list and the layout,
                                // so it no longer appears in the saved bitmap.
                                stickers.remove(newSticker);
                                mapLayout.removeView(newSticker);
                            }

                            @Override
                            public void onEdit(StickerGView stickerGView) {

                                // onEdit hands edit mode to the tapped sticker. It leaves things
                                // unchanged if no sticker has been placed yet (currentSticker is
                                // null).
                                if(stickers.size() > 0) {


                                    clearStickerEdits();
                                }
                                if(currentSticker == null)
                                    return;
                                currentSticker.setInEdit(false);
                                currentSticker = stickerGView;
                                currentSticker.setInEdit(true);
                            }

                            @Override
                            public void onTop(StickerGView view) {
                                // Moves the sticker to the end of the list; for example, [a, b, c]
                                // with onTop(a) becomes [b, c, a]. A sticker already last is left
                                // alone.
                                int position = stickers.indexOf(view);
                                if (position == stickers.size() - 1) {
                                    return;
                                }
                                StickerGView sticker = stickers.remove(position);
                                stickers.add(stickers.size(), sticker);
                            }

                            @Override
                            public void onCancel() {
                                // Edit frames are only cleared when more than one sticker is
                                // listed.
                                if (stickers.size() > 1) {

                                    clearStickerEdits();
                                }
                            }
                        });


                        // Clearing the selection means the next touch on the map pans or draws
                        // instead of adding another sticker, until an icon is tapped again.
                        hasSelection = false;
                        currentSticker = newSticker;
                        stickers.add(newSticker);

                        if (stickers.size() > 1) {


                            clearStickerEdits();
                        }

                        newSticker.setBackground(getActivity().getResources().getDrawable(R.drawable.drawable_green));


                    }
                    return false;
                }

            });

            // Retries the download after a network failure; loadMapImage checks connectivity again
            // and skips the request if one is already loading.
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadMapImage();
                }
            });

            loadMapImage();


        }

        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops contributing menu items once the fragment is detached from its activity.
        setHasOptionsMenu(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches on the item's title text, so the titles in the menu resource must match these
        // strings exactly; any other title falls through to the default handling.
        switch (item.getTitle().toString()) {
            case "Save":
                saveMap();
                return true;
            case "Clear":
                mapImageView.clearAll();
                return true;
            case "Background":
                toggleBackgroundLock(item);
                return true;
            case "Free Hand":
                toggleFreeHand();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables or disables zoom and both pan directions together, updates the item's lock icon, and
     * confirms the new state with a toast.
     */
    void toggleBackgroundLock(MenuItem item) {
        if (backgroundLocked) {
            mapImageView.setZoomEnabled(true);
            mapImageView.setVerticalPanEnabled(true);
            mapImageView.setHorizontalPanEnabled(true);
            item.setIcon(R.drawable.ic_un_lock);
            backgroundLocked = false;
            Toast.makeText(activity, "You can move background image", Toast.LENGTH_SHORT).show();
        } else {
            mapImageView.setZoomEnabled(false);
            mapImageView.setVerticalPanEnabled(false);
            mapImageView.setHorizontalPanEnabled(false);
            item.setIcon(R.drawable.ic_lock);
            backgroundLocked = true;

            Toast.makeText(activity, "Background image locked", Toast.LENGTH_SHORT).show();
        }

    }

    /////////////////////MapImage Task////////////////////////////
    private class MapImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Receives the bitmap when the download succeeds.
         */
        ImageView imageView;

        public MapImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            String url = strings[0];
            Bitmap img = null;
            try {
                img = BitmapFactory.decodeStream(new URL(url).openStream());
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                FirebasePostException.POSTEXCEPTION(e);
            }
            return img;
        }

        @Override
        protected void onPostExecute(Bitmap img) {
            progressBar.setVisibility(View.GONE);
            mapLoading = false;
            if (img != null)
                imageView.setImageBitmap(img);
            else {
                progressBar.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
                mapImageView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            networkLayout.setVisibility(View.GONE);
            mapImageView.setVisibility(View.VISIBLE);
            mapLoading = true;
        }
    }


    /**
     * Handles taps on icon items only. The item's tag is its ImageView, whose id is the icon
     * index, and that icon gets the green highlight after all others are cleared.
     */
    @Override
    public void onClick(View v) {
        hasSelection = true;
        clearIconBackgrounds();
        ImageView imageView = (ImageView) v.getTag();
        selectedIconId = imageView.getId();
        imageView.setBackground(getActivity().getResources().getDrawable(R.drawable.drawable_green));

    }
}
