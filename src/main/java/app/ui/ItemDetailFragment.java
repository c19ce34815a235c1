/*
 * Builds the screen for one item of an assessment, either a report for a category group or a
 * single question with its options. onCreate reads the group index ("item_id") and the question
 * index ("fragmentid") from the arguments and takes the shared session and the host
 * AssessmentActivity. onCreateView shows the report when the activity flags a freshly opened group
 * or has no running event session. Otherwise it puts the question text on a left panel, coloured
 * by whether the question is mandatory and already answered, and hands the options to
 * AssessmentFormBuilder.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.form.AssessmentFormBuilder;
import app.storage.CategoryStore;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.CategoryGroup;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A fragment representing a single Accident detail screen.
 */
public class ItemDetailFragment extends Fragment {

    private int itemId;
    private int fragmentId;
    private LinearLayout detailLayout;
    private LinearLayout leftLayout, rightLayout;
    private AssessmentSession session;
    private View rootView;
    private AssessmentActivity activity;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle; a missing key leaves the index at 0.
        if (getArguments().containsKey("item_id")) {
            itemId = getArguments().getInt("item_id");
        }

        if (getArguments().containsKey("fragmentid")) {
            fragmentId = getArguments().getInt("fragmentid");
        }
        // The session is a static field of AssessmentActivity, so every fragment shares the same
        // object.
        session = AssessmentActivity.session;
        // The cast requires the host to be an AssessmentActivity; the branch choice below reads
        // its fields.
        activity = (AssessmentActivity) getActivity();
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);
        Log.e("onCreate View ", "true");
        leftLayout = rootView.findViewById(R.id.left);
        rightLayout = rootView.findViewById(R.id.right);
        detailLayout = rootView.findViewById(R.id.item_detail);

        // Show the group report when a group was just opened or no event session is running
        if (activity.groupOpened == true || activity.currentEventSession == null) {
            rootView = inflater.inflate(R.layout.reporting_fragment, container, false);
            // Clearing the flag means only the first view built after a group opens shows the
            // report; later ones take the question branch once an event session exists.
            activity.groupOpened = false;
            // Any failure while building the report is printed, and the report layout is still
            // returned.
            try {
                CategoryGroup categoryGroup = CategoryStore.categoryGroups.get(itemId);
                if (categoryGroup != null) {
                    new AssessmentFormBuilder().populateReport(getActivity(), categoryGroup, rootView, inflater);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            CategoryGroup categoryGroup = CategoryStore.categoryGroups.get(itemId);
            ArrayList<Question> questions = new CategoryStore().getQuestions(categoryGroup);
            ArrayList<Option> options;
            TextView tvQuestion;

            // With no parent the inflated TextView gets no layout params from a parent, and it is
            // added to leftLayout below.
            tvQuestion = (TextView) inflater.inflate(R.layout.question_layout, null);
            tvQuestion.setText(questions.get(fragmentId).getText());

            // This is the event session's own collection, passed on to renderQuestions; the
            // ArrayList copy is only searched.
            Collection<Question> formQuestions = activity.currentEventSession.getFormQuestions();
            ArrayList<Question> collectedQuestions = new ArrayList<>(formQuestions);
            Question question = new Question();
            question.setQuestionId(questions.get(fragmentId).getQuestionId());

            // The note's literal backslash-n pairs become real line breaks; for example a stored
            // "a\nb" shows as two lines.
            question.setNote(questions.get(fragmentId).getNote().replace("\\n", "\n"));
            question.setText(questions.get(fragmentId).getText());
            question.setId(questions.get(fragmentId).getId());
            question.setMandatory(questions.get(fragmentId).getMandatory());
            question.setMformOption(null);
            question.setType(questions.get(fragmentId).getType());
            // The copy starts with no options and marked not attempted, whatever the stored
            // question holds.
            question.setAttempted("false");

            activity.currentEventSession.setCategoryGroup(categoryGroup);

            // Mandatory questions keep the mandatory background until the collected question with
            // the same id is attempted.
            int collectedIndex = -1;
            // The loop keeps the last match, so if one id appears twice the later entry decides
            // the colour.
            for (int i = 0; i < collectedQuestions.size(); i++) {
                if (collectedQuestions.get(i).getId() == question.getId()) {
                    collectedIndex = i;
                }
            }
            // Case-insensitive text check: "TRUE" and "true" both count as mandatory. A mandatory
            // question gets the mandatory background unless a collected entry with its id has
            // attempted "true"; for example with no collected entry it stays mandatory.
            if (questions.get(fragmentId).getMandatory().equalsIgnoreCase("True")) {

                if (collectedIndex >= 0) {

                    if (collectedQuestions.get(collectedIndex).getAttempted().equalsIgnoreCase("true")) {
                        leftLayout.setBackgroundResource(R.drawable.non_mandatory_background);
                        // The same 10-pixel padding is applied in every branch.
                        leftLayout.setPadding(10, 10, 10, 10);
                        leftLayout.addView(tvQuestion);
                    } else {
                        leftLayout.setBackgroundResource(R.drawable.mandatory_background);
                        leftLayout.setPadding(10, 10, 10, 10);
                        leftLayout.addView(tvQuestion);
                    }

                } else {

                    leftLayout.setBackgroundResource(R.drawable.mandatory_background);
                    leftLayout.setPadding(10, 10, 10, 10);
                    leftLayout.addView(tvQuestion);
                }
            } else {

                leftLayout.setBackgroundResource(R.drawable.non_mandatory_background);
                leftLayout.setPadding(10, 10, 10, 10);
                leftLayout.addView(tvQuestion);
            }
            // Options are rendered only when the store returns a list; with null only the question
            // text shows.
            options = new CategoryStore().getOptions(questions.get(fragmentId));

            if (options != null) {
                new AssessmentFormBuilder().renderQuestions(rootView, options, getActivity(), inflater, container, session, question, formQuestions);
            }
        }

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem is used without a null check, so the host's menu must contain the clear item;
        // it is hidden on this screen.
        MenuItem clearItem;
        clearItem = menu.findItem(R.id.clear);
        clearItem.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }
}
