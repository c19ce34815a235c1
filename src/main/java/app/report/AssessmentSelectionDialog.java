/*
 * Lists every saved assessment session in a vertical RecyclerView driven by SessionAdapter, and
 * returns the inflated list itself as the dialog's view. It extends the framework DialogFragment,
 * not the androidx one.
 */
package app.report;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;

import java.util.ArrayList;

import app.storage.AppDatabase;

/**
 * The Diagnostic screen's list of saved assessments; a row's button reports that assessment
 * through ReportTask.
 */
public class AssessmentSelectionDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.selectAssessmentTitle);
        // The layout's root view must be a RecyclerView for this cast to hold.
        RecyclerView sessionList = (RecyclerView) inflater.inflate(R.layout.dialog_assessment_selection, container, false);
        sessionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // All sessions are read at once, on the calling thread, and copied into an ArrayList. The
        // list does not change when sessions are added or removed later.
        sessionList.setAdapter(new SessionAdapter(getActivity(),
                new ArrayList<AssessmentSession>(AppDatabase.getInstance().assessmentSessionDao().getAllSessions())));
        return sessionList;
    }
}
