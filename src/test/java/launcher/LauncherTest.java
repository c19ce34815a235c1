/*
 * Robolectric tests of the launcher activity: the login prompts, which forms are listed for which
 * role and departments, opening a form, the menu, installing a downloaded package, and the
 * screen-size flag. Forms come either from a real login followed by the AutoUpdateService that
 * login started, or from downloadForms running that service directly with stored web-service
 * settings. loggedIn writes the login preferences and builds a fresh MainActivity, which reads
 * them during setup to choose between the login screen and the form list.
 */
package launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.pelnerel.accident.LoginFragment;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.ManageAssessment;
import com.pelnerel.accident.PreAssessment;
import com.pelnerel.accident.Preferences;
import com.pelnerel.accident.R;
import com.pelnerel.accident.autoupdate.AutoUpdateService;
import com.pelnerel.accident.softobiz.utilities.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.login.LoginDialogFragment;
import app.storage.AppDatabase;
import testsupport.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Both fields are set anew before each test and are used by the helpers below.
     */
    Application app;
    SharedPreferences prefs;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Reads the adapter items in list order through String.valueOf, so a null item shows up as the
     * text null.
     */
    static List<String> titles(MainActivity main) {
        ListView list = main.findViewById(R.id.formList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return titles;
    }

    /** Runs the update service that the login started, as the system would. */
    void runStartedUpdate() throws InterruptedException {
        // The one-element array lets the lambda pass out the intent it found. Each poll removes
        // the next started service from the queue, so services started before AutoUpdateService
        // are consumed and skipped.
        Intent[] update = new Intent[1];
        StandIns.await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            update[0] = started != null && started.getComponent().getClassName().equals(AutoUpdateService.class.getName()) ? started : null;
            return update[0] != null;
        });
        // The service is built from the login's own intent and given start id 1. The wait lasts
        // until getRunning reports that it has finished.
        Robolectric.buildService(AutoUpdateService.class, update[0]).create().startCommand(0, 1);
        StandIns.await(() -> !AutoUpdateService.getRunning());
    }

    /** Downloads the stand-in's forms with the web-service settings a login stores. */
    void downloadForms() throws InterruptedException {
        // The web-service settings a login would store are written directly. No login takes place,
        // so only the service's download runs.
        prefs.edit().putString("WebServiceURL", StandIns.web.serviceUrl("ACME")).putString("WebServiceUsername", "acme-service")
                .putString("WebServicePassword", "acme-ws-2024").putString("supervisorId", "S100").commit();
        Robolectric.buildService(AutoUpdateService.class).create().startCommand(0, 1);
        StandIns.await(() -> !AutoUpdateService.getRunning());
    }

    /** The launcher as a login at that time, with that role and those departments, leaves it. */
    MainActivity loggedIn(String isAssessor, String departments, long loginAgo) {
        // loginAgo moves the login time back by that many milliseconds. The time is written in a
        // 12-hour pattern with an AM/PM marker in the US locale.
        prefs.edit().putBoolean("login", true).putString("isAssessor", isAssessor).putString("departments", departments)
                .putString("loginTime", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US).format(new Date(System.currentTimeMillis() - loginAgo)))
                .commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void withNoOneLoggedInTheLauncherShowsTheLogin() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("firstDialog") instanceof LoginDialogFragment);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(Constant.CHANNEL_ID));

        downloadForms();
        // 10 * 3600 * 1000 ms is ten hours, which counts as expired. The launcher shows the login
        // fragment and lists no forms, even though forms were downloaded.
        MainActivity expired = loggedIn("True", "OPERATIONS", 10 * 3600 * 1000L);
        assertTrue(expired.getSupportFragmentManager().findFragmentByTag("login") instanceof LoginFragment);
        assertEquals(List.of(), titles(expired));
    }

    @Test
    public void aLoginListsTheUsersFormsAndOpensOneInPreAssessment() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(main, "ACME", "S100", "alpha100");
        runStartedUpdate();
        assertEquals(List.of("Collision Assessment", "Workplace Injury Report"), titles(main));

        // Row 1 is the second title. Clicking it starts PreAssessment with that title as FormName
        // and also sets it on the shared session.
        shadowOf((ListView) main.findViewById(R.id.formList)).performItemClick(1);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PreAssessment.class.getName(), opened.getComponent().getClassName());
        assertEquals("Workplace Injury Report", opened.getStringExtra("FormName"));
        assertEquals("Workplace Injury Report", MainActivity.currentSession.getFormName());
    }

    @Test
    public void assessorsSeeTheirDepartmentsFormsAndOthersThePortalForms() throws Exception {
        downloadForms();
        // An assessor with OPERATIONS gets only that department's form. An assessor with no
        // departments gets both forms. A non-assessor gets only the injury report.
        assertEquals(List.of("Collision Assessment"), titles(loggedIn("True", "OPERATIONS", 0)));
        assertEquals(List.of("Collision Assessment", "Workplace Injury Report"), titles(loggedIn("True", "", 0)));
        assertEquals(List.of("Workplace Injury Report"), titles(loggedIn("False", "OPERATIONS", 0)));
    }

    @Test
    public void aFormWithoutADepartmentIsLeftOutOfTheDepartmentsForms() throws Exception {
        // The form file under StandIns.data is edited in place, so the service downloads that form
        // without its department attribute. The finally block writes the original text back even
        // if the download throws, so other tests see the file unchanged.
        Path form = new File(StandIns.data, "forms/ACME/INJ-MNT.xml").toPath();
        String xml = Files.readString(form);
        Files.writeString(form, xml.replace(" department=\"MAINTENANCE\"", ""));
        try {
            downloadForms();
        } finally {
            Files.writeString(form, xml);
        }
        // MAINTENANCE is among the departments, yet the form stripped of its department is still
        // not listed.
        assertEquals(List.of("Collision Assessment"), titles(loggedIn("True", "OPERATIONS,MAINTENANCE", 0)));
    }

    @Test
    public void theMenuOpensManageAndPreferencesUpdatesPeopleAndLogsOutToTheLogin() throws Exception {
        downloadForms();
        MainActivity main = loggedIn("True", "OPERATIONS", 0);
        shadowOf(main).clickMenuItem(R.id.action_manage);
        assertEquals(ManageAssessment.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_preferences);
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The person table is emptied first, so finding S100 afterwards shows the update-people
        // item filled it again.
        AppDatabase.getInstance().getDao().replacePersons(new ArrayList<>());
        shadowOf(main).clickMenuItem(R.id.action_update_people);
        StandIns.await(() -> AppDatabase.getInstance().getDao().findPersonByPno("S100") != null);
        assertNotNull(AppDatabase.getInstance().getDao().findPersonByPno("S100"));

        // Logout asks for confirmation. Confirming clears the login flag, brings back the login
        // fragment and empties the list.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.await(() -> main.getSupportFragmentManager().findFragmentByTag("login") != null);
        // With a default of true, a missing key would also fail this check, so the flag must
        // actually be stored as false.
        assertFalse(prefs.getBoolean("login", true));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("login") instanceof LoginFragment);
        assertEquals(List.of(), titles(main));
    }

    @Test
    public void theDownloadedAppIsOfferedForInstall() throws Exception {
        // A one-byte file in the app's external files dir is passed in the KEY_DOWNLOADED_PATH
        // extra, which makes setup start a view intent for a package archive. Reading the intent's
        // URI through the content resolver checks that it leads to the same byte.
        File apk = new File(app.getExternalFilesDir(null), "Accident.apk");
        Files.write(apk.toPath(), new byte[]{1});
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("KEY_DOWNLOADED_PATH", apk.getPath())).setup().get();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(new byte[]{1}, app.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void tabletsGetTheLargeTextAndPhonesTheSmall() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The default qualifiers give a small screen. After setting xlarge, the next build clears
        // the static flag.
        assertTrue(MainActivity.isSmallScreen);
        RuntimeEnvironment.setQualifiers("xlarge");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(MainActivity.isSmallScreen);
    }
}
