/*
 * Shows one row per entry of CategoryStore.categoryGroups, so a row's index is also its group's
 * index there. Each row shows the group's mandatory-question count, how many event sessions in
 * AssessmentActivity.session already use that group, and a not-applicable checkbox. Clicking a row
 * may first ask for confirmation, then selectCategory starts a fresh EventSession on the host and
 * reports the position through ItemSelectionListener. The host must implement that listener and
 * must also be an AssessmentActivity, because its fields are cast and written directly. The
 * count-update methods use the adapter, so they may only run after onActivityCreated has built it.
 */
package com.pelnerel.accident;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.CategoryModel;
import com.pelnerel.accident.softobiz.model.EventSession;
import com.pelnerel.accident.softobiz.model.Question;

import app.storage.CategoryStore;

import java.util.ArrayList;

/**
 * A list fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link ItemSelectionListener}
 * interface.
 */
public class ItemListFragment extends ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private ItemSelectionListener callbacks = noOpCallbacks;

    /**
     * The current activated item position.
     */
    private int activatedPosition = ListView.INVALID_POSITION;

    /**
     * Built in onActivityCreated; refreshMandatoryCount, decrementMandatoryCount and
     * incrementAttemptCount call notifyDataSetChanged on it, so they need it to exist.
     */
    private CategoryAdapter adapter;

    /**
     * Kept index-aligned with CategoryStore.categoryGroups: row i is built from group i, and the
     * checkbox listener looks groups up by the same position.
     */
    private ArrayList<CategoryModel> categories = new ArrayList<CategoryModel>();

    /**
     * Stops a second onActivityCreated on the same instance from appending a duplicate set of
     * rows; the existing list is reused instead.
     */
    private boolean categoriesLoaded = false;


    /**
     * Starts at 0 and is advanced by selectCategory; it is not restored from saved state.
     */
    private int lastSessionId;


    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    interface ItemSelectionListener {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);

        /**
         * Called with the row position when that row's not-applicable box becomes checked;
         * unchecking does not notify the host.
         */
        public void onItemNotApplicable(Integer id);
    }

    /**
     * A dummy implementation of the {@link ItemSelectionListener} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static ItemSelectionListener noOpCallbacks = new ItemSelectionListener() {
        @Override
        public void onItemSelected(String id) {
        }

        public void onItemNotApplicable(Integer id) {
        }
    };


    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setChoiceModeEnabled(boolean activateOnItemClick) {
        // Uses getListView, so it needs the fragment's view to have been created.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }


    public void setActivatedPosition(int position) {
        // Clearing unchecks the previously activated row; any other value checks the new row, and
        // single-choice mode unchecks the old one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(activatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        activatedPosition = position;
    }

    /**
     * Cached in the row view's tag, so a reused row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView attemptCountView;
        TextView mandatoryCountView;
        CheckBox notApplicableBox;
    }

    private class CategoryAdapter extends BaseAdapter {

        ArrayList<CategoryModel> categories;
        Context context;
        CategoryGroup selectedGroup;

        private CategoryAdapter(Context context, ArrayList<CategoryModel> objects) {
            this.context = context;
            this.categories = objects;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so ListView only ever hands back a recycled row that
         * was built for the same position; with 5 rows there are 5 types.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // ListView rejects a view type count below 1, so an empty list still reports one type.
            return getCount() > 0 ? getCount() : 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.custom_list_view, parent,
                        false);
                holder = new ViewHolder();
                holder.titleView = convertView
                        .findViewById(R.id.form_details);
                holder.attemptCountView = convertView
                        .findViewById(R.id.number);
                holder.mandatoryCountView = convertView.findViewById(R.id.mandatory);
                holder.notApplicableBox = convertView.findViewById(R.id.checkboxNA);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CategoryModel category = categories.get(position);
            // The listener is attached before setChecked below, so restoring a checked state on a
            // freshly inflated row also runs it, including the host callback.
            holder.notApplicableBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // The flag is written to the shared CategoryStore group as well as this row's
                    // model, so other code reading the store sees the change.
                    selectedGroup = CategoryStore.categoryGroups.get(position);
                    if (isChecked) {
                        CategoryStore.categoryGroups.get(position).setNotApplicable(true);
                        selectedGroup.setNotApplicable(true);
                        category.setNotApplicable(true);

                        callbacks.onItemNotApplicable(position);
                    } else {
                        CategoryStore.categoryGroups.get(position).setNotApplicable(false);
                        selectedGroup.setNotApplicable(false);
                        category.setNotApplicable(false);
                    }
                }
            });

            if (category.isNotApplicable()) {
                holder.notApplicableBox.setChecked(category.isNotApplicable());
            } else {
                holder.notApplicableBox.setChecked(false);
            }

            // A row that still has mandatory questions cannot be marked not applicable: the box is
            // hidden and the model flag is cleared, although the CategoryStore group keeps its
            // flag.
            if (category.getMandatorycount() > 0) {
                holder.mandatoryCountView.setText(String.valueOf(category.getMandatorycount()));
                holder.notApplicableBox.setVisibility(View.GONE);
                category.setNotApplicable(false);
            } else {
                holder.mandatoryCountView.setText("");
            }

            holder.titleView.setText(String.valueOf(category.getQuestion()));

            // A zero count leaves the text untouched; since rows are only reused for their own
            // position, this keeps the layout's default text.
            if (category.getNoOfAttempt() != 0) {
                holder.attemptCountView.setText(String.valueOf(category.getNoOfAttempt()));
            }
            // The selected row, set by selectCategory, is drawn green and all other rows are drawn
            // white.
            if (category.isSelected()) {
                convertView.setBackgroundColor(Color.parseColor("#02a54b"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
            // Attempted rows also lose the checkbox, so only untouched groups with no mandatory
            // questions can be marked not applicable.
            if (category.getNoOfAttempt() > 0 || category.getMandatorycount() > 0) {
                holder.notApplicableBox.setVisibility(View.GONE);
                category.setNotApplicable(false);
            }

            return convertView;
        }
    }

    public ItemListFragment() {
    }

    /**
     * Counts the event sessions whose category group id equals this group's id, skipping null
     * entries; a null session list gives 0. For example, sessions on groups 3, 5 and 3 give 2 for
     * group 3.
     */
    public int countAttemptsForGroup(CategoryGroup categoryGroup, AssessmentSession session) {
        ArrayList<EventSession> sessions = session.getEventSessions();
        int attempts = 0;
        if (sessions != null) {
            for (int i = 0; i < sessions.size(); i++) {
                EventSession eventSession = sessions.get(i);
                if (eventSession != null) {
                    if (categoryGroup.getId() == eventSession.getCategoryGroup().getId()) {
                        attempts++;
                    }
                }
            }
        }
        return attempts;
    }

    /**
     * Drops the static map editor fragment and gives the host a fresh EventSession flagged as new
     * before reporting the position as a string.
     */
    public void selectCategory(View view, int position) {
        if (AssessmentActivity.mapEditorFragment != null) {
            AssessmentActivity.mapEditorFragment = null;
        }
        ((AssessmentActivity) getActivity()).newSession = true;
        ((AssessmentActivity) getActivity()).currentEventSession = new EventSession();
        ((AssessmentActivity) getActivity()).currentEventSession.setId((lastSessionId + 1));
        // The id is set to lastSessionId + 1, and lastSessionId then becomes that id + 1, so ids
        // advance by two: the first is 1, then 3, then 5.
        lastSessionId = ((AssessmentActivity) getActivity()).currentEventSession.getId() + 1;
        // Exactly one row ends up selected, and the adapter paints it green on its next redraw.
        for (int i = 0; i < categories.size(); i++) {
            CategoryModel category = categories.get(i);
            category.setIsSelected(false);
            if (i == position) {
                category.setIsSelected(true);
            }
        }
        callbacks.onItemSelected(String.valueOf(position));
    }

    /**
     * Recounts the mandatory questions of the group at position, counting questions whose
     * mandatory value equals "True" ignoring case. Every row with at least one attempt has its
     * count zeroed. The recount is then written to the row at position after that loop, so it
     * applies even if that row has attempts. A negative position yields an empty question list and
     * skips the final update and redraw.
     */
    public void refreshMandatoryCount(int position) {

        CategoryStore categoryStore = new CategoryStore();
        ArrayList<Question> questions = position >= 0 ? categoryStore.getQuestions(CategoryStore.categoryGroups.get(position)) : new ArrayList<Question>();
        int mandatoryCount = 0;
        for (int i = 0; i < questions.size(); i++) {

            if (questions.get(i).getMandatory().equalsIgnoreCase("True")) {
                mandatoryCount = mandatoryCount + 1;
            }
        }
        for (int i = 0; i < categories.size(); i++) {
            CategoryModel category = categories.get(i);

            if (category.getNoOfAttempt()> 0) {

                category.setMandatorycount(0);
                categories.set(i, category);



            }


        }
        if (position >= 0) {

            CategoryModel category = categories.get(position);

                category.setMandatorycount(mandatoryCount);
            categories.set(position, category);
            // notifyDataSetChanged makes getView run again, which reapplies the count text and
            // checkbox visibility.
            getListView().invalidate();
            adapter.notifyDataSetChanged();


        }

    }

    /**
     * Subtracts one from the row's mandatory count with no lower bound and redraws; a negative
     * position is ignored.
     */
    public void decrementMandatoryCount(int position) {
        if (position >= 0) {
            CategoryModel category = categories.get(position);
            category.setMandatorycount(category.getMandatorycount() - 1);
            categories.set(position, category);
            getListView().invalidate();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adds one attempt to the row and redraws; once the count is above zero, getView hides that
     * row's not-applicable box.
     */
    public void incrementAttemptCount(int position) {
        if (position >= 0) {
            CategoryModel category = categories.get(position);
            category.setNoOfAttempt(category.getNoOfAttempt() + 1);
            categories.set(position, category);
            getListView().invalidate();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only the Yes button goes on to selectCategory; Cancel dismisses the dialog and leaves the
     * current selection and event session as they are.
     */
    public void showConfirmDialog(String message, final View view, final int position) {


        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog));
        builder.setMessage(message);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                selectCategory(view, position);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds one CategoryModel per category group in store order, seeding its title, id,
        // not-applicable flag, mandatory count and attempt count from the static session.
        if (!categoriesLoaded) {
            for (int i = 0; i < CategoryStore.categoryGroups.size(); i++) {
                CategoryModel categoryModel = new CategoryModel();
                CategoryStore categoryStore = new CategoryStore();
                ArrayList<Question> questions = categoryStore.getQuestions(CategoryStore.categoryGroups.get(i));
                int mandatoryCount = 0;
                for (int j = 0; j < questions.size(); j++) {

                    if (questions.get(j).getMandatory().equalsIgnoreCase("True")) {
                        mandatoryCount = mandatoryCount + 1;
                    }
                }
                Log.e("count", mandatoryCount + "");
                categoryModel.setMandatorycount(mandatoryCount);
                categoryModel.setQuestion(CategoryStore.categoryGroups.get(i).getTitle());
                categoryModel.setCategoryId(CategoryStore.categoryGroups.get(i).getCategoryGroupId());
                categoryModel.setNoOfAttempt(countAttemptsForGroup(CategoryStore.categoryGroups.get(i), AssessmentActivity.session));
                categoryModel.setIsSelected(false);
                categoryModel.setNotApplicable(CategoryStore.categoryGroups.get(i).isNotApplicable());
                // A group that has been attempted shows no mandatory count; for example, 4
                // mandatory questions and 1 attempt give a count of 0.
                if (categoryModel.getNoOfAttempt() > 0) {

                    categoryModel.setMandatorycount(0);

                } else {
                    categoryModel.setMandatorycount(mandatoryCount);

                }


                categories.add(categoryModel);
            }
            categoriesLoaded = true;
        }

        // A new adapter is made on every call but wraps the same categories list, so row state
        // built earlier survives.
        adapter = new CategoryAdapter(getActivity(), categories);

        setListAdapter(adapter);

    }

    /**
     * Fails fast if the host does not implement the listener, instead of failing later on the
     * first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof ItemSelectionListener)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        callbacks = (ItemSelectionListener) activity;
    }

    @Override
    public void onDetach() {
        // Restoring the no-op listener lets checkbox and click callbacks that run after detach do
        // nothing.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        callbacks = noOpCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, final View view, final int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.item_detail_container) instanceof
                EditMapImageFragment) {
            if (categories.get(position).isNotApplicable()) {

            } else {
                showConfirmDialog("If you move to a different question you could lose data. Do you want to continue ?", view, position);
            }
        } else {
            if (categories.get(position).isNotApplicable()) {

            } else {
                // Without a confirmation step, selection goes straight through when there is no
                // current event session or it has no form questions. It also goes straight through
                // when the session is already stored in the session list; otherwise the user is
                // asked first.
                if (((AssessmentActivity) getActivity()).currentEventSession != null) {
                    if (((AssessmentActivity) getActivity()).currentEventSession.getFormQuestions().size() > 0) {
                        ArrayList<EventSession> sessions = AssessmentActivity.session.getEventSessions();
                        if (sessions != null) {
                            if (sessions.contains(((AssessmentActivity) getActivity()).currentEventSession)) {
                                selectCategory(view, position);
                            } else {
                                showConfirmDialog("If you move to a different question you could lose data. Do you want to continue ?", view, position);
                            }
                        } else {
                            showConfirmDialog("If you move to a different question you could lose data. Do you want to continue ?", view, position);
                        }

                    } else {
                        selectCategory(view, position);
                    }
                } else {
                    selectCategory(view, position);
                }
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An invalid position is not written, so nothing is restored for it in onViewCreated.
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, activatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(
                    STATE_ACTIVATED_POSITION));
        }
    }

}
