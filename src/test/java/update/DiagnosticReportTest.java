package update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerel.accident.Preferences;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.storage.AppDatabase;
import s3.S3StandIn;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticReportTest {

    @Test
    public void reportOfASavedAssessmentReachesS3AsAZip() throws Exception {
        StandIns.start();
        // The upload reads the site address and the S3 keys from these preferences.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("WebSiteURL", "http://www.fleetportal.example/ACME/Website")
                .putString("awsKey", S3StandIn.IDENTITY).putString("secretKey", S3StandIn.CREDENTIAL).commit();
        AssessmentSession session = new AssessmentSession();
        session.setFormName("Diagnosed");
        session.setAssessmentStatus("COMPLETED");
        session.setStartTime("03/02/2025 04:05:06 PM");
        // The session row is saved before saveData runs. The object path it returns is then
        // written back with updateSession.
        AppDatabase.getInstance().getDao().saveSession(session);
        session.setObject_path(SaveAssessmentObjectToMemory.saveData(RuntimeEnvironment.getApplication(), session, "diagnosed", false));
        AppDatabase.getInstance().getDao().updateSession(session);

        Preferences preferences = Robolectric.buildActivity(Preferences.class, new Intent(RuntimeEnvironment.getApplication(), Preferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.DiagnosticPrefernceFragment.class.getName())).setup().get();
        PreferenceFragment diagnostic = (PreferenceFragment) preferences.getFragmentManager().getFragments().get(0);
        diagnostic.findPreference("selectAssessment").getOnPreferenceClickListener().onPreferenceClick(diagnostic.findPreference("selectAssessment"));
        // Runs the pending fragment transaction so the selection dialog is attached and can be
        // found by its tag.
        preferences.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) preferences.getFragmentManager().findFragmentByTag("AssessmentSelectionDialog");
        RecyclerView sessions = dialog.getView().findViewById(R.id.sessionList);
        // RecyclerView creates view holders only after measure and layout. Without these calls
        // findViewHolderForAdapterPosition would return null.
        sessions.measure(0, 0);
        sessions.layout(0, 0, 480, 800);
        sessions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.submitTextView).performClick();

        List<String> entries = new ArrayList<>();
        // Each poll lists the bucket again and appends to the same list. Polls that find no zip
        // add nothing, so when the wait ends the list holds the entries of the first matching zip.
        StandIns.await(() -> !zipEntries(entries).isEmpty());
        String name = "Report_" + session.getId() + "_Diagnosed";
        assertTrue(entries.toString(), entries.contains(name + "_notes.txt"));
        assertTrue(entries.toString(), entries.contains(name + ".data"));
        assertTrue(entries.toString(), entries.contains(name + "_AccidentDB.sqlite"));
    }

    /**
     * Adds the entry names of every blob under ACME whose name ends in "_Diagnosed_Assessment.zip"
     * and returns the same list. IOException is rethrown as AssertionError because the await
     * lambda cannot throw checked exceptions.
     */
    static List<String> zipEntries(List<String> entries) {
        for (StorageMetadata report : StandIns.s3.blobStore().list("accidentfailedassessments", ListContainerOptions.Builder.inDirectory("ACME"))) {
            if (report.getName().endsWith("_Diagnosed_Assessment.zip")) {
                try (InputStream in = StandIns.s3.blobStore().getBlob("accidentfailedassessments", report.getName()).getPayload().openStream();
                     ZipInputStream zip = new ZipInputStream(in)) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        entries.add(e.getName());
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return entries;
    }
}
