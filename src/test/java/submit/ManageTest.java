/*
 * Drives the manage list, the recycle bin and the update screen against sessions saved through
 * Assessments.saved or listed. The tests cover deleting and restoring, deleting a row without an
 * object file, permanent deletion, keeping pre-assessment picks, export to XML, row views reused
 * for other assessments, and the web-portal menu item. Most tests log in first so forms and people
 * exist, then select a row, pick a menu item, and answer the dialog through Assessments.click.
 * Results are checked in the stored status or the saved object file.
 */
package submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.ManageAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.RecycleBin;
import com.pelnerel.accident.UpdatePreAssessment;
import com.pelnerel.accident.amazon_s3.SubmitService;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.model.SupervisorDetails;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.storage.AppDatabase;
import form.PreAssessmentTest;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    /**
     * ManageAssessment and RecycleBin share this list id, so one helper serves both screens.
     */
    static ListView list(android.app.Activity screen) {
        return screen.findViewById(R.id.listView_assessments);
    }

    /**
     * Depth first with the root first, then each child's subtree in order; a plain View gives a
     * one-element list.
     */
    static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    @Test
    public void deletedGoesToTheRecycleBinAndRestoredComesBack() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Main St", "COMPLETED");

        ManageAssessment manage = Assessments.selected();
        // The delete acts on the row Assessments.selected clicked.
        shadowOf(manage).clickMenuItem(R.id.delete);
        Assessments.click("Are you sure to delete Collision Assessment?", DialogInterface.BUTTON_POSITIVE);
        // Once its only row is deleted, the list is hidden rather than left empty on screen.
        assertEquals(View.GONE, list(manage).getVisibility());
        assertEquals("DELETED", Assessments.status(session));

        // A new RecycleBin is built after the delete, so it reads the changed status.
        RecycleBin bin = Robolectric.buildActivity(RecycleBin.class).setup().get();
        assertEquals(1, list(bin).getAdapter().getCount());
        shadowOf(list(bin)).performItemClick(0);
        shadowOf(bin).clickMenuItem(R.id.action_restore);
        Assessments.click("Are you sure to restore Collision Assessment?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("COMPLETED", Assessments.status(session));
        // A freshly built manage list shows the restored row again.
        assertEquals(1, list(Robolectric.buildActivity(ManageAssessment.class).setup().get()).getAdapter().getCount());
    }

    @Test
    public void deletingARowWithoutAStoredFileMarksThatRowAndNoOther() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession kept = Assessments.saved(main, "ACC-OPS", "D601", "Main St", "COMPLETED");
        AssessmentSession bare = Assessments.saved(main, "ACC-OPS", "D602", "Elm St", "COMPLETED");
        // Only the stored row loses its path; the object file written by saved stays on disk.
        bare.setObject_path(null);
        AppDatabase.getInstance().getAccidentDbHelper().updateSession(bare);

        ManageAssessment manage = Assessments.selected();
        shadowOf(manage).clickMenuItem(R.id.delete);
        // The first row's delete is declined, and the final assertion checks that it kept its
        // status.
        Assessments.click("Are you sure to delete", DialogInterface.BUTTON_NEGATIVE);
        // Row 1 is the second saved session, the one without a path.
        shadowOf(list(manage)).performItemClick(1);
        shadowOf(manage).clickMenuItem(R.id.delete);
        Assessments.click("Are you sure to delete", DialogInterface.BUTTON_POSITIVE);
        assertEquals("DELETED", Assessments.status(bare));
        assertEquals("COMPLETED", Assessments.status(kept));
    }

    @Test
    public void deletedPermanentlyLeavesTheRecycleBinAndTheDatabase() throws Exception {
        MainActivity main = Assessments.loggedIn();
        // Saved already as DELETED, so it appears in the bin without going through the manage
        // list.
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Main St", "DELETED");

        RecycleBin bin = Robolectric.buildActivity(RecycleBin.class).setup().get();
        shadowOf(list(bin)).performItemClick(0);
        shadowOf(bin).clickMenuItem(R.id.action_delete);
        // Matches only the end of the question, so the assertion does not depend on the form name
        // in it.
        Assessments.click("permanently?", DialogInterface.BUTTON_POSITIVE);

        assertEquals(0, list(bin).getAdapter().getCount());
        assertNull(AppDatabase.getInstance().getAccidentDbHelper().getSessionById(session.getId()));
    }

    @Test
    public void driverVehicleAndRoutePickedOnTheUpdateScreenAreKept() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Main St", "COMPLETED");
        ManageAssessment manage = Assessments.selected();
        shadowOf(manage).clickMenuItem(R.id.action_update_supervisor);
        // Built from the intent the manage screen started, so the update screen gets the same
        // extras as on a device.
        UpdatePreAssessment update = Robolectric.buildActivity(UpdatePreAssessment.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        ViewGroup form = update.findViewById(R.id.lyt_container);
        // The operator field is set once the form is built, which may happen after setup returns.
        StandIns.await(() -> update.operatorView != null);

        PreAssessmentTest.pick(update.operatorView, "Nina");
        PreAssessmentTest.pick(update.vehicleView, "Bus 1002");
        // The route is picked by typing its number; the saved line value holds the number and name
        // joined by a comma.
        PreAssessmentTest.pick(update.lineView, "22");
        assertEquals("Bus 1002", update.vehicleView.getText().toString());
        for (View v : views(form)) {
            // The update button is found by its label among all views of the form container, then
            // clicked.
            if (v instanceof Button && ((Button) v).getText().toString().equals(update.getString(R.string.updateAssessment))) {
                v.performClick();
            }
        }

        assertTrue(update.isFinishing());
        Map<String, SupervisorDetails> saved = new HashMap<>();
        for (SupervisorDetails details : SaveAssessmentObjectToMemory.loadData(main, session.getObject_path()).getSupervisorDetails()) {
            // Details are keyed by type, so if two share a type, the later one wins.
            saved.put(details.getType(), details);
        }
        // Choosing an operator by name fills the driver's id, person id and full name; vehicle and
        // line keep both their value and their id.
        assertEquals("D602", saved.get("operator_id").getValue());
        assertEquals("6002", saved.get("operator_id").getPid());
        assertEquals("Nina Patel", saved.get("operators_name").getValue());
        assertEquals("Bus 1002", saved.get("vehicle_name").getValue());
        assertEquals("V1002", saved.get("vehicle_name").getPid());
        assertEquals("22,Harbor Loop", saved.get("line").getValue());
        assertEquals("R22", saved.get("line").getPid());
    }

    @Test
    public void exportWritesTheAssessmentAsXml() throws Exception {
        MainActivity main = Assessments.loggedIn();
        Assessments.saved(main, "ACC-OPS", "D601", "Elm St bridge", "COMPLETED");
        ListView rows = list(Robolectric.buildActivity(ManageAssessment.class).setup().get());

        // getView with no view to reuse builds row 0 afresh; clicking its download icon starts the
        // export.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.icon_download).performClick();
        String done = "Please check this location.";
        StandIns.await(() -> ShadowToast.getTextOfLatestToast().startsWith(done));

        // The toast is a fixed phrase followed directly by the file path, so cutting the phrase
        // off leaves the path.
        String path = ShadowToast.getTextOfLatestToast().substring(done.length());
        String xml = new String(Files.readAllBytes(new File(path).toPath()));
        // The answer saved into the first option appears as the text of an Option element in the
        // export.
        assertTrue(xml, xml.contains(">Elm St bridge</Option>"));
    }

    /** A listed assessment, saved with the operator name the pre-assessment gave it (none: no such detail). */
    static AssessmentSession listed(String status, String operator) {
        AssessmentSession session = new AssessmentSession();
        session.setFormName("Collision Assessment");
        session.setAssessmentStatus(status);
        if (operator != null) {
            SupervisorDetails name = new SupervisorDetails();
            name.setType("operators_name");
            name.setValue(operator);
            session.getSupervisorDetails().add(name);
        }
        session.setObject_path(SaveAssessmentObjectToMemory.saveData(RuntimeEnvironment.getApplication(), session, String.valueOf(System.nanoTime()), false));
        AppDatabase.getInstance().getDao().saveSession(session);
        return session;
    }

    @Test
    public void aRowShownAgainForAnotherAssessmentShowsThatOnesDriverAndState() throws Exception {
        // The screen binds to a submit service it thinks is running; one left by an earlier test is stopped.
        Robolectric.buildService(SubmitService.class).create().destroy();
        // Four rows in list order: paused with a driver, error without one, completed without an
        // object file, and completed with a driver.
        listed("PAUSED", "Derek Miles");
        listed("ERROR", null);
        AssessmentSession unsaved = listed("COMPLETED", null);
        unsaved.setObject_path(null);
        AppDatabase.getInstance().getDao().updateSession(unsaved);
        listed("COMPLETED", "Nina Patel");
        ListView rows = list(Robolectric.buildActivity(ManageAssessment.class).setup().get());

        // Each later getView passes this first row back as the view to reuse, so one view is
        // rebound for every assessment. The assertions check that no text or visibility leaks over
        // from the previous assessment.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Driver -Derek Miles", ((TextView) row.findViewById(R.id.tvDriverDetails)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.resumeTextButton).getVisibility());
        rows.getAdapter().getView(1, row, rows);
        // The error row has no operator detail, so the driver text is empty, and the resume button
        // the paused row showed is hidden again.
        assertEquals("", ((TextView) row.findViewById(R.id.tvDriverDetails)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.resumeTextButton).getVisibility());
        rows.getAdapter().getView(2, row, rows);
        // A row without an object file hides the driver text entirely; the next row must make it
        // visible again.
        assertEquals(View.GONE, row.findViewById(R.id.tvDriverDetails).getVisibility());
        rows.getAdapter().getView(3, row, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvDriverDetails).getVisibility());
        assertEquals("Driver -Nina Patel", ((TextView) row.findViewById(R.id.tvDriverDetails)).getText().toString());
    }

    @Test
    public void webPortalOpensTheCompanySite() throws Exception {
        MainActivity main = Assessments.loggedIn();
        ManageAssessment manage = Robolectric.buildActivity(ManageAssessment.class).setup().get();

        shadowOf(manage).clickMenuItem(R.id.action_pelnerel);

        Intent opened = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Compares against whatever the WebSiteURL preference holds after login, with an empty
        // string if unset.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(main).getString("WebSiteURL", ""), opened.getDataString());
    }
}
