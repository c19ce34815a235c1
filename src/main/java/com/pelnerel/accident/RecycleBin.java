/*
 * Shows sessions that the database helper returns as submitted, lets the user pick one, and
 * restores or permanently deletes it after confirmation. The list is read once in onCreate, and
 * only if AppDatabase reports ready. After that, the in-memory list and the adapter are edited
 * alongside each database call. The current choice is kept in the static selectedPosition and
 * mirrored into MainActivity.selectedSession. Each change to the list calls invalidateOptionsMenu,
 * so the menu group can be hidden once the list is empty.
 */
package com.pelnerel.accident;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import app.assessment.ui.AssessmentListAdapter;
import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;

import java.util.ArrayList;

public class RecycleBin extends AppCompatActivity {
    private ArrayList<AssessmentSession> assessments = new ArrayList<>();
    private AssessmentListAdapter adapter;
    /**
     * Static, so the selection outlives this screen. onCreate reuses it, kept below the list size,
     * to preselect MainActivity.selectedSession.
     */
    public static int selectedPosition;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_bin);

        // Large screens are locked to landscape and small screens to portrait.
        if (!MainActivity.isSmallScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        AccidentDbHelper dbHelper = AppDatabase.getInstance().getDbHelper();
        if (AppDatabase.getInstance().isReady()) {
            // If the database is not ready, the list stays empty and the empty message is shown.
            assessments = (ArrayList<AssessmentSession>) dbHelper.getSubmittedSessions();
        }
        TextView emptyView = findViewById(R.id.tv_noAssessments);
        final ListView listView = findViewById(R.id.listView_assessments);
        adapter = new AssessmentListAdapter(null, null, this, assessments, dbHelper, true);
        if (adapter.getCount() > 0) {
            listView.setAdapter(adapter);
            // Clamps a stale static position to the last row. For example, a saved 5 with 3 rows
            // becomes 2. This runs only when the list has rows, so the value never drops below 0
            // here.
            selectedPosition = Math.min(selectedPosition, adapter.getCount() - 1);
            MainActivity.selectedSession = (AssessmentSession)adapter.getItem(selectedPosition);
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setText("Empty Recycle bin ");
            emptyView.setVisibility(View.VISIBLE);

        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                // Refreshes the rows after the selection moves, then publishes the chosen session
                // to MainActivity.
                adapter.notifyDataSetChanged();
                MainActivity.selectedSession = (AssessmentSession)adapter.getItem(selectedPosition);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recycle_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Restore and Delete both act on the entry at selectedPosition. Any exception, such as an
        // index past the end of the list, is reported through FirebasePostException, not thrown.
        // Every case then falls through to the superclass result.
        switch (item.getItemId()) {
            case R.id.action_restore:
                try {
                    if (assessments != null) {
                        final String formName = assessments.get(selectedPosition).getFormName();
                        confirmRestore(formName, selectedPosition);
                    }
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                break;
            case R.id.action_delete:
                try {
                    if (assessments != null) {
                        final String formName = assessments.get(selectedPosition).getFormName();
                        confirmDelete(formName, selectedPosition);
                    }
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
                break;

            case R.id.action_close:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The restore/delete group is shown only while the bin has entries, and
        // invalidateOptionsMenu after each removal makes this run again.
        if (assessments.size() > 0)
            menu.setGroupVisible(R.id.recycleGroup, true);
        else
            menu.setGroupVisible(R.id.recycleGroup, false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Asks for confirmation before restoring. The position is fixed when the dialog is built, so
     * the Restore button acts on the entry chosen when the menu item was pressed.
     */
    public void confirmRestore(String formName, int position) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog));

        builder.setMessage("Are you sure to restore " + formName + "?");

        builder.setPositiveButton("Restore",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The list entry is updated and removed, and the database write uses
                        // MainActivity.selectedSession, which is set to that same entry here.
                        MainActivity.selectedSession = assessments.get(position);
                        // The status is set to COMPLETED before removal, because the removed entry
                        // is what gets written below.
                        assessments.get(position).setAssessmentStatus("COMPLETED");
                        assessments.remove(position);
                        adapter.notifyDataSetChanged();
                        invalidateOptionsMenu();
                        MainActivity.selectedSession.setAssessmentStatus("COMPLETED");
                        AppDatabase.getInstance().getDbHelper().updateSession(MainActivity.selectedSession);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }

    /**
     * Asks for confirmation before deleting. The database row is deleted first, while the entry
     * can still be read at that position, and then the entry is dropped from the list.
     */
    public void confirmDelete(String formName, int position) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog));

        builder.setMessage("Are you sure to delete " + formName + " permanently?");

        builder.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppDatabase.getInstance().getDbHelper().deleteSession(assessments.get(position));
                        assessments.remove(position);
                        adapter.notifyDataSetChanged();
                        invalidateOptionsMenu();
                        dialog.dismiss();
                        // The selection resets to the first row, since the old position may now
                        // point to a different entry or past the end.
                        selectedPosition = 0;
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }
}
