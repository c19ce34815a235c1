/*
 * Builds its content from the DialogSelection on the tapped frame. The selection's mitem picks a
 * group from CategoryStore's static list, and its index picks the question in that group. The
 * question's options are tagged with its type, and AssessmentFormBuilder renders them into the
 * inflated layout. The host is marked as editing a report before rendering, and onStart widens the
 * window.
 */
package app.form;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.DialogSelection;
import com.pelnerel.accident.softobiz.model.Option;
import com.pelnerel.accident.softobiz.model.Question;

import java.util.ArrayList;

import app.storage.CategoryStore;

/**
 * Edit dialog for one saved answer of the group report. The tapped report frame carries the
 * DialogSelection that names the group, the question and the event session it belongs to.
 */
@SuppressLint("ValidFragment")
public class ReportDialog extends DialogFragment {

    private final DialogSelection selection;

    public ReportDialog(LinearLayout frame) {
        // The frame's tag must hold a DialogSelection, or the cast throws. The tag is read once,
        // when the dialog is constructed.
        selection = (DialogSelection) frame.getTag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_item_detail, container, false);
        // Both indexes are used as given. A selection whose group or question is not in the
        // currently loaded form throws IndexOutOfBoundsException.
        Question question = new CategoryStore().getQuestions(CategoryStore.categoryGroups.get(selection.getMitem())).get(selection.getIndex());
        ArrayList<Option> options = new CategoryStore().getOptions(question);
        // Each option carries the question's type into renderDialogContent.
        for (Option option : options) {
            option.setType(question.getType());
        }
        getDialog().setTitle(question.getText());
        ((AssessmentActivity) getActivity()).editingReport = true;
        new AssessmentFormBuilder().renderDialogContent(this, view, options, getActivity(), inflater, container,
                selection.getSession(), selection.getEventSession(), selection);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart because the dialog's window is laid out by then. This makes the dialog
        // span the screen width while its height follows the content.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
