/*
 * End-to-end tests of submission. A session saved by Assessments.saved is submitted from the
 * manage list or the reviewed form screen. The SubmitService controller is started with the intent
 * the screen sent, and the test waits for the stored status. It then reads the zip from the blob
 * store under the key rebuilt from start time and form name. Other tests cover a driver the web
 * service refuses, S3 unreachable until the network returns, clean-up when the service stops, and
 * report recipients or an employee address carried in the XML. Changed server data and the
 * endpoint property are always restored.
 */
package submit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnerel.accident.AssessmentActivity;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.ManageAssessment;
import com.pelnerel.accident.R;
import com.pelnerel.accident.amazon_s3.SubmitService;
import com.pelnerel.accident.recommendationemail.RecommendationEmailActivity;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;

import org.jclouds.blobstore.BlobStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import s3.S3StandIn;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    /**
     * The bucket every test reads uploads from.
     */
    static final String BUCKET = "accident-unprocessed-assessments";

    /**
     * Rebuilds the upload key from the session's start time, re-formatted to yyyyMMdd_hhmmss, and
     * its form name. With hh, 02:07:09 PM becomes 020709, the same as the morning time, because no
     * AM/PM marker is kept. Both formats use Locale.US, so the device locale never changes the
     * key.
     */
    static String key(AssessmentSession session) throws ParseException {
        return "ACME/" + new SimpleDateFormat("yyyyMMdd_hhmmss", Locale.US).format(new SimpleDateFormat(
                "dd/MM/yyyy hh:mm:ss aaa", Locale.US).parse(session.getStartTime())) + "_" + session.getFormName() + "_Assessment.zip";
    }

    static String uploadedXml(BlobStore store, AssessmentSession session) throws IOException, ParseException {
        // Only the first zip entry is read; the XML is expected to be that entry.
        try (ZipInputStream zip = new ZipInputStream(store.getBlob(BUCKET, key(session)).getPayload().openStream())) {
            zip.getNextEntry();
            return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The form screen opened by the manage list's Review. */
    static AssessmentActivity reviewed() {
        ManageAssessment manage = Assessments.selected();
        shadowOf(manage).clickMenuItem(R.id.action_Review);
        // Built from the intent the Review item started, so the form screen opens on the selected
        // session.
        return Robolectric.buildActivity(AssessmentActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
    }

    /** Submits the manage list's row by the assessor's direct submission and waits for the status. */
    static void submitDirectly(AssessmentSession session, String status) throws InterruptedException {
        // The controller is wired before the menu item runs, so the screen's bind reaches it.
        ServiceController<SubmitService> service = Assessments.submitService();
        shadowOf(Assessments.selected()).clickMenuItem(R.id.submit);
        // The confirmation's negative button is the direct-submission answer these tests use.
        Assessments.click("Confirmation...", DialogInterface.BUTTON_NEGATIVE);
        Assessments.started(service);
        Assessments.awaitStatus(session, status);
    }

    /**
     * Presses Submit as an assessor without trainer or reporter privileges who has switched on
     * e-mail reports, and ticks the e-mail report box of the confirmation.
     */
    static void submitAskingForTheReport(Activity screen) throws Exception {
        // Turns e-mail reports on for the user, so the confirmation offers the report box.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("EmailToUserGroups", true).apply();
        // Strips the trainer and reporter roles from the user's line only while Submit is pressed
        // and the dialog is answered; the data is restored afterwards.
        Assessments.withServerData("users.txt", "\\|True\\|trainer,reporter", "|True|", () -> {
            shadowOf(screen).clickMenuItem(R.id.submit);
            // The report box is ticked before the neutral button is clicked, so the click sees the
            // box ticked.
            Assessments.click("Confirmation...", DialogInterface.BUTTON_NEUTRAL, R.id.reportSendCheckBox);
        });
    }

    @Test
    public void submittedFromTheListReachesS3AsZipOfItsXml() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Main St and 5th", "COMPLETED");

        submitDirectly(session, "SUBMITTED");

        assertEquals("SUBMITTED", Assessments.status(session));
        String xml = uploadedXml(StandIns.s3.blobStore(), session);
        // The uploaded XML must name the form and carry the typed answer as Option text.
        assertTrue(xml, xml.contains("<AssessmentFormID>ACC-OPS</AssessmentFormID>"));
        assertTrue(xml, xml.contains(">Main St and 5th</Option>"));
    }

    @Test
    @Config(qualifiers = "ko")
    public void submittedFromTheFormScreenOfAKoreanDevicePassesTheServerDateCheckAndIsZipped() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Hafenstrasse", "COMPLETED");
        ServiceController<SubmitService> service = Assessments.submitService();

        shadowOf(reviewed()).clickMenuItem(R.id.submit);
        Assessments.click("Confirmation...", DialogInterface.BUTTON_NEGATIVE);
        Assessments.started(service);
        Assessments.awaitStatus(session, "SUBMITTED");

        assertTrue(StandIns.s3.blobStore().blobExists(BUCKET, key(session)));
    }

    @Test
    public void refusedByTheWebServiceIsNotUploadedAndShowsItsMessage() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D602", "Depot gate", "COMPLETED");
        ServiceController<SubmitService> service = Assessments.submitService();
        AssessmentActivity form = reviewed();

        // The regex deletes the person's whole line from people.txt, so the web service no longer
        // knows the driver. The entire submit runs inside the edit, since the check happens during
        // submission.
        Assessments.withServerData("people.txt", "ACME\\|6002\\|D602.*\n", "", () -> {
            shadowOf(form).clickMenuItem(R.id.submit);
            Assessments.click("Confirmation...", DialogInterface.BUTTON_NEGATIVE);
            Assessments.started(service);
            Assessments.awaitStatus(session, "ERROR");
        });

        assertFalse(StandIns.s3.blobStore().blobExists(BUCKET, key(session)));
        ListView list = Robolectric.buildActivity(ManageAssessment.class).setup().get().findViewById(R.id.listView_assessments);
        TextView warning = list.getAdapter().getView(0, null, list).findViewById(R.id.warningTextView);
        // The row's warning shows the web service's message for the refused submission.
        assertEquals("Unknown driver 6002", warning.getText().toString());
    }

    @Test
    public void uploadCutOffWhileS3IsUnreachableResumesWhenTheNetworkReturns() throws Exception {
        MainActivity main = Assessments.loggedIn();
        int port;
        // Opening and closing a socket on port 0 yields a port nothing listens on, so the upload
        // cannot connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("accident.s3.endpoint", "http://127.0.0.1:" + port);
        S3StandIn s3 = null;
        try {
            AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D602", "Harbor Rd", "COMPLETED");
            // A failed connection must leave the session PAUSED rather than in ERROR.
            submitDirectly(session, "PAUSED");
            assertEquals("PAUSED", Assessments.status(session));
            // The notification id is the session id; its first action is the resume button.
            Notification notice = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(session.getId());
            assertEquals("Upload Resume", notice.actions[0].title);

            // S3 now starts on the very port the endpoint names, so a retry can reach it.
            s3 = S3StandIn.start(port);
            ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Simulates the network returning by calling onAvailable on every callback the service
            // registered.
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            // Advances the main looper's clock by one second, so retries posted with a delay run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Assessments.awaitStatus(session, "SUBMITTED");

            assertEquals("SUBMITTED", Assessments.status(session));
            assertTrue(uploadedXml(s3.blobStore(), session).contains(">Harbor Rd</Option>"));
        } finally {
            // Points the endpoint back at the shared S3 and stops the extra server, so later tests
            // upload normally.
            System.setProperty("accident.s3.endpoint", StandIns.s3.endpoint());
            if (s3 != null) s3.stop();
        }
    }

    @Test
    public void aStoppedSubmitServiceLeavesNoNetworkCallbackOrResumeReceiverBehind() {
        Context app = RuntimeEnvironment.getApplication();
        // A service created and destroyed at once must unregister everything its creation
        // registered.
        Robolectric.buildService(SubmitService.class).create().destroy();
        assertTrue(shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(SubmitService.KEY_RESUME)).isEmpty());
    }

    @Test
    public void recipientsChosenForTheReportTravelInTheUploadedXml() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Pier 4", "COMPLETED");
        ServiceController<SubmitService> service = Assessments.submitService();
        ManageAssessment manage = Assessments.selected();

        submitAskingForTheReport(manage);
        // Asking for the report opens the recipients screen for a result; the test builds that
        // screen from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        RecommendationEmailActivity recipients = Robolectric.buildActivity(RecommendationEmailActivity.class, request.intent).setup().get();
        RecyclerView grid = recipients.findViewById(R.id.recyclerView);
        // The recipient rows arrive after setup, so the test waits for the grid to have children.
        StandIns.await(() -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            CheckBox box = grid.getChildAt(i).findViewById(R.id.reportSendCheckBox);
            // Ticks only the recipient whose label starts with the given name; other boxes stay as
            // they were.
            if (box.getText().toString().startsWith("Mark Owens")) box.performClick();
        }
        ((EditText) recipients.findViewById(R.id.messageEditText)).setText("Please review");
        recipients.findViewById(R.id.submitButton).performClick();
        // Hands the recipients screen's result back to the manage screen as the system would,
        // which lets the upload start.
        shadowOf(manage).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(recipients).getResultIntent());
        Assessments.started(service);
        Assessments.awaitStatus(session, "SUBMITTED");

        String xml = uploadedXml(StandIns.s3.blobStore(), session);
        // The typed message and the chosen manager's id must appear next to each other in the
        // uploaded XML.
        assertTrue(xml, xml.contains("<Message>Please review</Message><ManagerId>6003</ManagerId>"));
    }

    @Test
    public void reportAskedOnAFormStoredWithoutTheEmployeeFlagsOpensTheRecipients() throws Exception {
        MainActivity main = Assessments.loggedIn();
        AssessmentSession session = Assessments.saved(main, "ACC-OPS", "D601", "Main St and 5th", "COMPLETED");
        // a form row stored before version 15 has no EmployeeEmail
        AccidentDbHelper db = AppDatabase.getInstance().getAccidentDbHelper();
        AccidentAssessmentForm form = db.findFormById(session.getFormId());
        // Clearing the flag on the stored form row makes the form screen read a form without it.
        form.setmEmployeeEmail(null);
        db.getDao(AccidentAssessmentForm.class).update(form);
        AssessmentActivity screen = reviewed();

        submitAskingForTheReport(screen);
        // Only checks that the recipients screen is requested; nothing is uploaded.
        assertEquals(RecommendationEmailActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void assessorAskingForTheReportOnAnEmployeeFormGivesAnAddressAndTheUploadStarts() throws Exception {
        MainActivity main = Assessments.loggedIn();
        // This form asks for an employee address when the report is requested.
        AssessmentSession session = Assessments.saved(main, "INJ-MNT", "D601", "3 days", "COMPLETED");
        ServiceController<SubmitService> service = Assessments.submitService();
        AssessmentActivity form = reviewed();

        submitAskingForTheReport(form);
        ((EditText) shadowOf(Assessments.dialog("copy of the report")).getView()).setText("sarah@home.example");
        Assessments.click("copy of the report", DialogInterface.BUTTON_POSITIVE);
        Assessments.started(service);
        Assessments.awaitStatus(session, "SUBMITTED");

        String xml = uploadedXml(StandIns.s3.blobStore(), session);
        // The typed address must be carried in the EmployeeEmail element of the uploaded XML.
        assertTrue(xml, xml.contains("<EmployeeEmail>sarah@home.example</EmployeeEmail>"));
    }
}
