/*
 * Lets the user place, resize, rotate and delete seat-marker stickers on top of an image, then
 * returns a JPEG snapshot of the result to the caller. The background image comes from
 * AssessmentActivity.imageStream. Tapping an icon in the strip arms addNewSign, and the next touch
 * on the image creates a sticker of that icon type. The two seek bars act on whichever sticker is
 * in selectedSticker. Save captures the canvas layout and finishes with RESULT_OK. Both Save and
 * Cancel set SeatImageFragment.seatEdited for the calling screen.
 */
package com.pelnerel.accident;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnerel.accident.softobiz.utilities.VerticalSeekBar;
import com.pelnerel.accident.softobiz.utilities.ZoomImageView;
import com.pelnerel.accident.softobiz.utilities.stickerimage.StickerGView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import app.ui.SeatImageFragment;

public class MarkSeatActivity extends AppCompatActivity {
    private ZoomImageView paintView;
    private RelativeLayout canvasLayout;
    private RelativeLayout mapLayout;
    /**
     * Drawable resources for the icon strip, indexed in step with iconLabels and with the ids
     * given to the strip's image views.
     */
    private final ArrayList<Integer> iconIds = new ArrayList<>();
    private final String iconLabels[] = new String[]{"Location 1", "Location 2"};
    private final ArrayList<View> iconViews = new ArrayList<>();
    /**
     * The sticker the rotation and size bars act on; null until the first sticker is placed.
     */
    private StickerGView selectedSticker = null;
    private VerticalSeekBar rotationSeekBar, sizeSeekBar;
    private byte[] imgByte = null;
    /**
     * Set by an icon click and cleared once a sticker is placed, so each icon click places at most
     * one sticker.
     */
    private Boolean addNewSign = false;
    /**
     * Index into iconIds of the icon the next placed sticker will show.
     */
    private int selectedIconPosition = 0;
    /**
     * Sticker views on mapLayout, used to clear their edit state and to reorder them.
     */
    private final ArrayList<StickerGView> stickers = new ArrayList<>();
    private String detailType;
    private int tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_paint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        paintView = findViewById(R.id.img_Paint);
        canvasLayout = findViewById(R.id.lyt_Main);
        mapLayout = findViewById(R.id.relativeMapView);
        rotationSeekBar = findViewById(R.id.angleSeekBar);
        sizeSeekBar = findViewById(R.id.sizeSeekBar);
        Intent intent = getIntent();
        detailType = intent.getStringExtra("detailType");
        // Drawing is turned off, so touches on the image only place stickers.
        paintView.setDrawingEnable(false);
        iconIds.add(R.drawable.ic_seat_add);
        iconIds.add(R.drawable.ic_red_cancel);
        LinearLayout layout = findViewById(R.id.icons_layout);

        for (int i = 0; i < iconIds.size(); i++) {
            View itemView = getLayoutInflater().inflate(R.layout.item_image, layout, false);
            final TextView txt = itemView.findViewById(R.id.signText);
            final ImageView imgView = itemView.findViewById(R.id.signImageView);
            // The item view holds its ImageView as its tag, so the click handler can find it from
            // the clicked row.
            itemView.setTag(imgView);
            // The view id doubles as the icon index, which the click handler reads back into
            // selectedIconPosition.
            imgView.setId(i);
            txt.setText(iconLabels[i]);
            imgView.setImageResource(iconIds.get(i));
            imgView.setTag(iconLabels[i]);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    addNewSign = true;
                    clearIconHighlights();
                    ImageView selectedSign = (ImageView) view.getTag();
                    // Maps the clicked row back to its icon, e.g. the second row gives 1, so the
                    // next sticker uses ic_red_cancel.
                    selectedIconPosition = selectedSign.getId();
                    selectedSign.setBackground(getResources().getDrawable(R.drawable.drawable_green));
                }
            });
            layout.addView(itemView);
            iconViews.add(imgView);
        }
        // The image to mark is handed over through a static stream on AssessmentActivity, not
        // through the intent.
        if (AssessmentActivity.imageStream != null)
            imgByte = AssessmentActivity.imageStream.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length, options);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        paintView.setBackground(new BitmapDrawable(getResources(), bitmap));
        // The caller's tag, default 0, is sent back unchanged with the saved image so the caller
        // can match the result.
        tag  = intent.getIntExtra("tag", 0);
        // Progress is passed straight to setRotation as the angle, both while dragging and when
        // the drag ends.
        rotationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress,
                                          final boolean fromUser) {
                if (selectedSticker == null)
                    return;
                else
                    selectedSticker.setRotation(progress);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                int angle = seekBar.getProgress();
                if (selectedSticker == null)
                    return;
                else
                    selectedSticker.setRotation(angle);
            }
        });

        // Maps bar progress to a square size: above 17 gives 85, below 6 gives 30, exactly 12
        // gives WRAP_CONTENT (the icon's own size), and any other value gives progress times 5.
        // For example, 10 gives 50 by 50 and 20 gives 85 by 85.
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (selectedSticker == null)
                    return;
                else {
                    if (progress > 17) {
                        selectedSticker.getLayoutParams().height = 85;
                        selectedSticker.getLayoutParams().width = 85;
                        selectedSticker.requestLayout();
                    } else if (progress < 6) {
                        selectedSticker.getLayoutParams().height = 30;
                        selectedSticker.getLayoutParams().width = 30;
                        selectedSticker.requestLayout();
                    } else if (progress == 12) {
                        selectedSticker.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        selectedSticker.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                        selectedSticker.requestLayout();
                    } else {
                        selectedSticker.getLayoutParams().height = (progress * 5);
                        selectedSticker.getLayoutParams().width = (progress * 5);
                        selectedSticker.requestLayout();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A touch creates a sticker only after an icon click has armed addNewSign. The listener
        // returns false, so the zoom view still handles every touch itself.
        paintView.setOnTouchListener((view, event) -> {
            if (addNewSign) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    final StickerGView sticker = new StickerGView(MarkSeatActivity.this);
                    sticker.setImageResource(iconIds.get(selectedIconPosition));
                    sticker.setTag("The Android");
                    selectedSticker = sticker;
                    // The sticker fills mapLayout; where the icon sits inside it is left to
                    // StickerGView.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mapLayout.addView(sticker, params);
                    stickers.add(sticker);

                    sticker.setOperationListener(new StickerGView.OperationListener() {
                        @Override
                        public void onCancel() {
                            // Edit state is cleared only when the list holds more than one entry.
                            if (stickers.size() > 1) {
                                clearStickerEdits();
                            }
                        }

                        @Override
                        public void onDeleteClick() {
                            stickers.remove(sticker);
                            mapLayout.removeView(sticker);
                        }

                        @Override
                        public void onEdit(final StickerGView sticker) {
                            if (stickers.size() > 0) {
                                clearStickerEdits();
                            }
                            if (selectedSticker == null)
                                return;

                            selectedSticker.setInEdit(false);
                            selectedSticker = sticker;
                            selectedSticker.setInEdit(true);
                        }

                        @Override
                        public void onTop(final StickerGView sticker) {
                            final int position = stickers.indexOf(sticker);
                            if (position == stickers.size() - 1) {
                                return;
                            }
                            final StickerGView child = stickers.remove(position);
                            stickers.add(stickers.size(), child);

                        }
                    });

                    addNewSign = false;
                    selectedSticker = sticker;
                    stickers.add(sticker);
                    // With more than one entry, the edit state of all stickers is cleared after
                    // placing a new one.
                    if (stickers.size() > 1) {
                        clearStickerEdits();
                    }
                    sticker.setBackground(getResources().getDrawable(R.drawable.drawable_green));
                    // Resets the bars for the new sticker: 12 is the WRAP_CONTENT size case, and 0
                    // means no rotation.
                    sizeSeekBar.setProgress(12);
                    rotationSeekBar.setProgress(0);

                }
            }
            return false;
        });
    }

    /**
     * Removes the green highlight from every icon in the strip before the clicked one is
     * highlighted.
     */
    private void clearIconHighlights() {
        for (int i = 0; i < iconViews.size(); i++) {
            iconViews.get(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void clearStickerEdits() {
        for (int i = 0; i < stickers.size(); i++) {
            StickerGView sticker = stickers.get(i);
            sticker.setInEdit(false);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the seat image as unedited after a back press, the same as Cancel.
        SeatImageFragment.seatEdited = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.itemClear:
                paintView.clearAll();
                return true;
            case R.id.itemSave:
                // Save flags the seat as edited, takes a snapshot and returns it to the caller
                // with the tag and detailType it was opened with.
                SeatImageFragment.seatEdited = true;
                Intent intent = new Intent();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // All stickers leave edit mode before the capture, so the snapshot shows none in
                // the edit state.
                clearStickerEdits();
                Bitmap bitmap = captureBitmap(paintView);
                if (bitmap != null) {
                    // The result is JPEG at quality 70, stored in the imageData extra; if no
                    // bitmap is captured, imageData is an empty array.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, byteArrayOutputStream);
                    intent.putExtra("tag", tag);
                    intent.putExtra("detailType", detailType);
                    intent.putExtra("imageData", byteArrayOutputStream.toByteArray());
                } else {
                    intent.putExtra("tag", tag);
                    intent.putExtra("detailType", detailType);
                    intent.putExtra("imageData", byteArrayOutputStream.toByteArray());
                }
                setResult(Activity.RESULT_OK, intent);
                finish();

                return true;
            case R.id.itemCancel:
                SeatImageFragment.seatEdited = false;
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Save and Cancel always appear as action buttons; Clear stays hidden.
        menu.findItem(R.id.itemSave).setVisible(true).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.itemClear).setVisible(false).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.itemCancel).setVisible(true).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.ink_input_menu, menu);
        return true;
    }

    public Bitmap getDrawingBitmap(View paintView) {
        // Captures the second child (index 1) of canvasLayout through the view drawing cache. The
        // paintView argument is not read here.
        View drawnView = canvasLayout.getChildAt(1);
        drawnView.setDrawingCacheEnabled(true);
        return drawnView.getDrawingCache();
    }

    public Bitmap captureBitmap(View paintView) {
        Bitmap bm = getDrawingBitmap(paintView);
        // The captured bitmap also replaces the image shown in the zoom view.
        this.paintView.setImageBitmap(bm);
        return bm;
    }
}
