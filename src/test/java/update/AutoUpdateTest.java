package update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.Preferences;
import com.pelnerel.accident.R;
import com.pelnerel.accident.autoupdate.AutoReciever;
import com.pelnerel.accident.autoupdate.AutoUpdateService;
import com.pelnerel.accident.autoupdate.UpdateJob;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import launcher.PreferencesTest;
import s3.S3StandIn;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {
    Application app;
    SharedPreferences preferences;
    File newForm, versions, vehicles;
    String serverVersions;

    @Before
    public void start() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        newForm = new File(StandIns.data, "forms/ACME/NEW-OPS.xml");
        versions = new File(StandIns.data, "appversions.txt");
        vehicles = new File(StandIns.data, "vehicles.txt");
        // The server's original versions text, kept so the @After step can write it back and so
        // tests can derive edited copies from it.
        serverVersions = read(versions);
    }

    @After
    public void restoreServerData() throws Exception {
        // Each restore step does nothing when its test left the file alone. delete and renameTo
        // just return false when their source is missing.
        newForm.delete();
        Files.write(versions.toPath(), serverVersions.getBytes(StandardCharsets.UTF_8));
        new File(StandIns.data, "vehicles.gone").renameTo(vehicles);
    }

    @Test
    public void alarmAtTheChosenTimeStoresNewFormsRemovesInactiveOnesAndListsThem() throws Exception {
        // Logging in through the UI starts AutoUpdateService. Its intent is taken from the
        // started-service queue and run, so the database holds the server's forms before the
        // changes below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(main, "ACME", "S100", "alpha100");
        runUpdateService(startedService(AutoUpdateService.class));
        AccidentDbHelper db = AppDatabase.getInstance().getDbHelper();
        // The second active form is deactivated here. The final isEmpty check shows that an update
        // run removes inactive forms.
        AccidentAssessmentForm retired = db.getActiveFormsList().get(1);
        db.deactivateForm(retired);
        // The new form is a copy of ACC-OPS with a new id and "New " put in front of its title,
        // which the titles check below expects to read "New Collision Assessment".
        Files.write(newForm.toPath(), read(new File(StandIns.data, "forms/ACME/ACC-OPS.xml")).replace(">ACC-OPS<", ">NEW-OPS<")
                .replace("<Title>", "<Title>New ").getBytes(StandardCharsets.UTF_8));

        // Opens Preferences straight at GeneralFragment through EXTRA_SHOW_FRAGMENT. That fragment
        // is the first one in the fragment manager.
        PreferenceFragment general = (PreferenceFragment) Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.GeneralFragment.class.getName())).setup().get()
                .getFragmentManager().getFragments().get(0);
        // The click listener is called directly. It shows the time picker, which is then set to
        // 6:30 and confirmed.
        general.findPreference("setTimeKey").getOnPreferenceClickListener().onPreferenceClick(general.findPreference("setTimeKey"));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The intent the update alarm would fire is taken from the alarm's PendingIntent and
        // broadcast to a registered AutoReciever, so its pending result can be inspected.
        Intent fired = shadowOf(PreferencesTest.updateAlarm().operation).getSavedIntent();
        AutoReciever receiver = new AutoReciever();
        app.registerReceiver(receiver, new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        app.sendBroadcast(fired);
        // After 3 s the receiver's asynchronous result is still open. After 5 s in total it has
        // finished and job 17017 is pending, so the job is scheduled within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowBroadcastPendingResult delivery = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        assertFalse(delivery.getFuture().isDone());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(17017));
        assertTrue(delivery.getFuture().isDone());
        // The job is run by hand with null parameters. It starts the service again, and that run
        // must pick up the new form.
        Robolectric.buildService(UpdateJob.class).create().get().onStartJob(null);
        runUpdateService(startedService(AutoUpdateService.class));

        // The adapter's items print as form titles, so the list on the already open MainActivity
        // shows whether it was refreshed.
        ListAdapter list = ((ListView) main.findViewById(R.id.formList)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(String.valueOf(list.getItem(i)));
        }
        assertTrue(titles.toString(), titles.contains("New Collision Assessment"));
        assertTrue(db.getInactiveForms().isEmpty());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // No app update is offered when the versions are unchanged, so only the summary
        // notification 8 exists.
        assertNull(shadowOf(notifications).getNotification(56));
        assertEquals("Forms are updated.No App update is available.",
                shadowOf(notifications).getNotification(8).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newerAppOnTheServerPostsTheUpdateNotificationThatOpensMainActivity() throws Exception {
        // Raising the server version from 929 to 930 and storing an APK at the matching S3 key
        // makes an app update available.
        Files.write(versions.toPath(), serverVersions.replace("|929", "|930").getBytes(StandardCharsets.UTF_8));
        StandIns.s3.blobStore().putBlob("trackitmanager", StandIns.s3.blobStore().blobBuilder("AppManagement/AccidentApp/930/Accident.apk")
                .payload("app 930".getBytes(StandardCharsets.UTF_8)).build());
        signIn();
        runUpdateService(new Intent(app, AutoUpdateService.class));

        Notification update = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(56);
        // The update notification opens MainActivity with KEY_DOWNLOADED_PATH naming the
        // downloaded file, whose content must match the blob. Launching that intent then starts an
        // activity with the APK MIME type.
        Intent open = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("app 930", read(new File(open.getStringExtra("KEY_DOWNLOADED_PATH"))));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
    }

    @Test
    public void failedStepIsReportedAndTheOthersStillRun() throws Exception {
        // Hiding vehicles.txt makes only the vehicle step fail. @After renames the file back.
        assertTrue(vehicles.renameTo(new File(StandIns.data, "vehicles.gone")));
        signIn();
        // A non-zero last-update time is set so the test can see that a failed step resets it to
        // 0, while forms, routes and users still update.
        preferences.edit().putLong("KEY_LAST_UPDATE_TIME", 5L).commit();
        runUpdateService(new Intent(app, AutoUpdateService.class));

        assertEquals(2, AppDatabase.getInstance().getDbHelper().getActiveFormsList().size());
        assertFalse(preferences.getBoolean("KEY_SERVICE_VEHICLE_UPDATE", true));
        assertTrue(preferences.getBoolean("KEY_SERVICE_ROUTE_UPDATE", false));
        assertTrue(preferences.getBoolean("KEY_SERVICE_USER_UPDATE", false));
        assertEquals(0L, preferences.getLong("KEY_LAST_UPDATE_TIME", 5L));
        assertEquals("Error :\nVehicle data not updated.", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8)
                .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void siteAddressOutsideTheFleetPortalFailsOnlyTheAppCheck() throws Exception {
        signIn();
        // A site address outside the fleet portal fails only the app-update check. The forms step
        // still stores both forms.
        preferences.edit().putString("WebSiteURL", "http://portal.example/ACME/Website").commit();
        runUpdateService(new Intent(app, AutoUpdateService.class));

        assertEquals(2, AppDatabase.getInstance().getDbHelper().getActiveFormsList().size());
        assertEquals("Error :Getting issue while check app update.", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(8)
                .extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Signs in without the UI by writing the service address, service credentials, site address,
     * supervisor id and S3 keys straight into the preferences.
     */
    void signIn() {
        preferences.edit().putString("WebServiceURL", StandIns.web.serviceUrl("ACME")).putString("WebServiceUsername", "acme-service")
                .putString("WebServicePassword", "acme-ws-2024").putString("WebSiteURL", "http://www.fleetportal.example/ACME/Website")
                .putString("supervisorId", "S100").putString("awsKey", S3StandIn.IDENTITY).putString("secretKey", S3StandIn.CREDENTIAL)
                .commit();
    }

    /**
     * Drains the started-service queue until it finds an intent for the given class. Intents for
     * other services are consumed and dropped. The one-element array is the holder the lambda
     * needs to hand the intent out.
     */
    Intent startedService(Class<?> service) throws InterruptedException {
        Intent[] found = new Intent[1];
        StandIns.await(() -> {
            // found[0] is checked before polling, so once a match is found no further intent is
            // taken off the queue.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                found[0] = i.getComponent().getClassName().equals(service.getName()) ? i : null;
            }
            return found[0] != null;
        });
        assertNotNull(service + " not started", found[0]);
        return found[0];
    }

    void runUpdateService(Intent intent) throws InterruptedException {
        // Each call builds a new service instance and starts it with flags 0 and start id 1. The
        // test then waits for the static running flag to clear and idles 4 s so posted
        // notifications and UI updates land.
        Robolectric.buildService(AutoUpdateService.class, intent).create().startCommand(0, 1);
        StandIns.await(() -> !AutoUpdateService.getRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
