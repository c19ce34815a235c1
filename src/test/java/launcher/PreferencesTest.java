/*
 * Robolectric tests of the Preferences screens and the activities they open: update time, backup
 * and restore, QR configuration, scanner download, live tracking and the toolbar. @Before starts
 * StandIns and stores web-service settings that point at it, so calls made from the screens reach
 * those servers. open builds Preferences showing one fragment through EXTRA_SHOW_FRAGMENT. click
 * performs a preference click and idles the main looper, so its dialogs and posted work are in
 * place. The tests then act on the latest dialog and check the alarm manager, the started and
 * stopped services, toasts and the stored preferences.
 */
package launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.pelnerel.accident.AutoConfigurationActivity;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.Preferences;
import com.pelnerel.accident.R;
import com.pelnerel.accident.LiveTracking.TrackerService;
import com.pelnerel.accident.autoupdate.AutoReciever;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.storage.AppDatabase;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    Application app;
    SharedPreferences prefs;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written before every test. Tests that need other values overwrite them, or clear them
        // all.
        prefs.edit().putString("WebServiceURL", StandIns.web.serviceUrl("ACME")).putString("WebServiceUsername", "acme-service")
                .putString("WebServicePassword", "acme-ws-2024").putString("supervisorId", "S100").commit();
    }

    PreferenceFragment open(Class<?> fragment) {
        Preferences preferences = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())).setup().get();
        // The requested fragment is the first one on the framework fragment manager.
        return (PreferenceFragment) preferences.getFragmentManager().getFragments().get(0);
    }

    static void click(PreferenceFragment fragment, String key) {
        // performClick with the preference screen acts like a tap. Idling the main looper then
        // runs what the click posted, such as showing a dialog.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarm that starts the auto-update (the auto-delete alarm may come before it). */
    public static ShadowAlarmManager.ScheduledAlarm updateAlarm() {
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Alarms are told apart by the component of the saved intent inside their PendingIntent.
        // An alarm whose intent has no component would make this throw.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (AutoReciever.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no auto-update alarm");
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingTheUpdateTimeStoresItAndSetsTheAlarm() {
        PreferenceFragment general = open(Preferences.GeneralFragment.class);
        click(general, "setTimeKey");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 19:05 is shown as 7:05PM. The alarm must fire at that hour and minute and lie in the
        // future, so if 19:05 has already passed today it has to fall on a later day.
        picker.updateTime(19, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("7:05PM", general.findPreference("setTimeKey").getSummary().toString());
        ShadowAlarmManager.ScheduledAlarm alarm = updateAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // A freshly opened fragment shows the same summary, so the time was stored, not only set
        // on the first view.
        assertEquals("7:05PM", open(Preferences.GeneralFragment.class).findPreference("setTimeKey").getSummary().toString());
    }

    @Test
    public void backUpThenClearThenRestoreBringsASavedSessionBack() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AssessmentSession saved = new AssessmentSession();
        saved.setFormName("Collision Assessment");
        saved.setAssessmentStatus("COMPLETED");
        AppDatabase.getInstance().getDao().saveSession(saved);
        PreferenceFragment diagnostic = open(Preferences.DiagnosticPrefernceFragment.class);
        click(diagnostic, "backup");

        // System.exit is intercepted by a security manager that allows everything except exit. The
        // app's shutdown becomes a SecurityException the test can catch, and the previous manager
        // is restored in finally.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            click(diagnostic, "delete");
            fail("the app did not close");
        } catch (SecurityException closed) {
            // The delete cleared the preferences, so the service URL stored in @Before is gone.
            assertEquals("", prefs.getString("WebServiceURL", ""));
        } finally {
            System.setSecurityManager(system);
        }
        // The database is opened again after the delete, and the saved session is no longer in it.
        AppDatabase.init(app);
        assertNull(AppDatabase.getInstance().getDao().getSessionById(saved.getId()));

        // Restore brings back the backed-up database. After reopening it, the session is found
        // with its form name again.
        click(open(Preferences.DiagnosticPrefernceFragment.class), "restore");
        AppDatabase.init(app);
        assertEquals("Collision Assessment", AppDatabase.getInstance().getDao().getSessionById(saved.getId()).getFormName());
    }

    /**
     * The passcode's MD5 is written as lowercase hex, and those characters are the DES key
     * material; DESKeySpec uses only their first 8 bytes. The configuration is encrypted with the
     * provider's default DES mode and padding, Base64-encoded, and prefixed with 1|.
     */
    static String qrPayload(String passcode, String configuration) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(passcode.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(hex.toString().getBytes("UTF8"))));
        return "1|" + Base64.getEncoder().encodeToString(cipher.doFinal(configuration.getBytes()));
    }

    static void enterPasscode(String passcode) {
        // The dialog's view is taken to be the EditText itself.
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(passcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aScannedConfigurationIsStoredOnlyWithTheRightPasscode() throws Exception {
        // Preferences are cleared, so the checks below can tell a stored configuration apart from
        // the values written in @Before.
        prefs.edit().clear().commit();
        ActivityController<AutoConfigurationActivity> controller = Robolectric.buildActivity(AutoConfigurationActivity.class).setup();
        Intent scan = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The configuration holds the website URL, service URL, user name and password separated
        // by |, in the order the later assertions read them.
        shadowOf(controller.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT,
                qrPayload("7391", "http://portal.example/ACME/Website|http://portal.example/ACME/WebService/Service.asmx|acme-service|acme-ws-2024")));

        // A wrong passcode shows the toast, stores nothing and keeps the screen open for another
        // try.
        enterPasscode("1111");
        assertEquals("Incorrect Passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("WebServiceURL") || prefs.contains("WebSiteURL") || prefs.contains("WebServiceUsername"));
        assertFalse(controller.get().isFinishing());

        // The right passcode stores all four values and finishes the activity.
        enterPasscode("7391");
        assertEquals("http://portal.example/ACME/Website", prefs.getString("WebSiteURL", ""));
        assertEquals("http://portal.example/ACME/WebService/Service.asmx", prefs.getString("WebServiceURL", ""));
        assertEquals("acme-service", prefs.getString("WebServiceUsername", ""));
        assertEquals("acme-ws-2024", prefs.getString("WebServicePassword", ""));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void scanQrCodeOpensTheConfigurationOnlyWithAScannerInstalled() {
        PreferenceFragment general = open(Preferences.PelnerelPreferenceFragment.class);
        // Without a package of that name installed, the click starts nothing. After
        // installPackage, the same click opens AutoConfigurationActivity.
        click(general, "ScanQRCode");
        assertNull(shadowOf(app).getNextStartedActivity());
        PackageInfo scanner = new PackageInfo();
        scanner.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).installPackage(scanner);
        click(general, "ScanQRCode");
        assertEquals(AutoConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScannerIsDownloadedFromTheSetLinkAndOfferedForInstall() throws Exception {
        // A local HttpServer on a port chosen by the system serves a three-byte body. The
        // accident.scanner.url property points the download at it; finally clears the property and
        // stops the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/scanner.apk", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{4, 3, 1});
            exchange.close();
        });
        server.start();
        System.setProperty("accident.scanner.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/scanner.apk");
        try {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            PreferenceFragment general = open(Preferences.PelnerelPreferenceFragment.class);
            click(general, "DownloadSoftware");
            // The positive button confirms the download. The wait lasts until the fragment's
            // activity has started the install intent, whose URI must give back the served bytes.
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StandIns.await(() -> shadowOf(general.getActivity()).peekNextStartedActivity() != null);
            Intent install = shadowOf(general.getActivity()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(new byte[]{4, 3, 1}, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
        } finally {
            System.clearProperty("accident.scanner.url");
            server.stop(0);
        }
    }

    @Test
    public void liveTrackingGoesOnOnlyWithTheModulePermission() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceFragment general = open(Preferences.GeneralFragment.class);
        SwitchPreference tracking = (SwitchPreference) general.findPreference("liveTracking");
        // With S200 the switch goes back off and no service is started. With S100 TrackerService
        // starts and the preference is stored as on.
        prefs.edit().putString("supervisorId", "S200").commit();
        click(general, "liveTracking");
        StandIns.await(() -> !tracking.isChecked());
        assertFalse(tracking.isChecked());
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("supervisorId", "S100").commit();
        click(general, "liveTracking");
        StandIns.await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(tracking.isChecked() && prefs.getBoolean("liveTracking", false));
    }

    @Test
    public void liveTrackingStaysOffWhenThePermissionCheckCannotReachTheService() throws Exception {
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceFragment general = open(Preferences.GeneralFragment.class);
        // A service URL on the local host where the permission check gets no reply, so it ends in
        // the connection toast and the switch stays off.
        prefs.edit().putString("WebServiceURL", "http://127.0.0.1:9/ACME/WebService/Service.asmx").commit();
        click(general, "liveTracking");
        StandIns.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please check internet connection", ShadowToast.getTextOfLatestToast());
        // The default of true means a missing key would fail as well, so liveTracking must be
        // stored as false.
        assertFalse(((SwitchPreference) general.findPreference("liveTracking")).isChecked() || prefs.getBoolean("liveTracking", true));
    }

    @Test
    public void liveTrackingGoesOffOnlyWithTheTrackingPassword() throws Exception {
        prefs.edit().putBoolean("liveTracking", true).commit();
        PreferenceFragment general = open(Preferences.GeneralFragment.class);
        SwitchPreference tracking = (SwitchPreference) general.findPreference("liveTracking");
        // Services started or stopped while the screen opened are cleared, so later checks see
        // only what verifying does. The empty loop drains the stopped-services queue.
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        click(general, "liveTracking");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_trackingPass)).setText("1234");
        dialog.findViewById(R.id.btn_verify).performClick();
        StandIns.await(() -> tracking.isChecked());
        assertTrue(tracking.isChecked() && prefs.getBoolean("liveTracking", false));
        assertNull(shadowOf(app).getNextStoppedService());

        click(general, "liveTracking");
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.et_trackingPass)).setText("4321");
        dialog.findViewById(R.id.btn_verify).performClick();
        Intent[] stopped = new Intent[1];
        StandIns.await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(TrackerService.class.getName(), stopped[0].getComponent().getClassName());
        assertFalse(tracking.isChecked() || prefs.getBoolean("liveTracking", true));
    }

    @Test
    public void theSectionTitleStaysOnTheToolbarWhenTheScreenIsRecreated() {
        ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class, new Intent(app, Preferences.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, Preferences.DiagnosticPrefernceFragment.class.getName())).setup();
        controller.recreate();
        // The toolbar is the first child of the view three levels above the framework list, so
        // this lookup depends on that nesting.
        Toolbar toolbar = (Toolbar) ((ViewGroup) controller.get().findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
        assertEquals("Diagnostic", String.valueOf(toolbar.getTitle()));
    }

    @Test
    public void homeGoesBackToTheLauncher() {
        Activity preferences = open(Preferences.GeneralFragment.class).getActivity();
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) preferences.findViewById(android.R.id.list).getParent().getParent().getParent()).getChildAt(0);
        // The home button is the toolbar's ImageButton. Clicking every ImageButton found there
        // finishes the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(preferences.isFinishing());
    }
}
