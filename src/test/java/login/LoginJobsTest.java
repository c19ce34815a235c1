/*
 * Drives the login screens of MainActivity end to end under Robolectric and checks what each path
 * leaves in the default shared preferences, the local database, Firebase Auth and the realtime
 * database. Each test starts with no Firebase user, may seed preferences with configure(), builds
 * the activity, then finds the login dialog fragment by tag with dialog() and fills it through
 * type(), askForPassword(), loginWith() or failWith(). The helpers poll with StandIns.await
 * because the login steps finish asynchronously after a click. The tag shows which screen
 * appeared: "firstDialog" asks for a company code, and "login" appears when service settings are
 * stored.
 */
package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.MainActivity;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.AsynNdServices.CameFrom;
import com.pelnerel.accident.softobiz.AsynNdServices.CheckforVehicleData;
import com.pelnerel.accident.softobiz.AsynNdServices.GetPersonsData;
import com.pelnerel.accident.softobiz.model.VehicleDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.assessment.ui.LabelItem;
import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import testsupport.StandIns;

/** Logging in (company code, stored company, configured service), Firebase sign-in, log out and the data sync. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Default shared preferences of the test application; tests seed them before the activity is
     * built and read the app's stored login state from them afterwards.
     */
    SharedPreferences prefs;

    /**
     * Runs before every test; signing out here means no Firebase user carries over, so checks on
     * getCurrentUser reflect only what the test itself did.
     */
    @Before
    public void start() throws Exception {
        StandIns.start();
        FirebaseAuth.getInstance().signOut();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The web-service settings a QR code carries for company ACME, with data updated just now. */
    void configure(String companyName) {
        // commit() writes synchronously, so the values are in place before the activity that reads
        // them is built. A current KEY_LAST_UPDATE_TIME marks the data as just updated, and the
        // stored companyName is the argument, which may be empty (see loginWithoutStoredCompany).
        prefs.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).putString("WebSiteURL", "http://www.fleetportal.example/ACME/Website")
                .putString("WebServiceURL", StandIns.web.serviceUrl("ACME"))
                .putString("WebServiceUsername", "acme-service").putString("WebServicePassword", "acme-ws-2024")
                .putString("companyName", companyName).commit();
    }

    /**
     * Blocks until a fragment with this tag is attached, then returns its view.
     */
    static View dialog(MainActivity activity, String tag) throws InterruptedException {
        StandIns.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Sets the text of one EditText found by resource id; no key events are sent.
     */
    static void type(View dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /** Clicks Login, then waits for the password field the first click asks for. */
    static void askForPassword(View dialog) throws InterruptedException {
        dialog.findViewById(R.id.login).performClick();
        StandIns.await(() -> dialog.findViewById(R.id.lyt_password).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_password).getVisibility());
    }

    /**
     * Types the password, clicks Login and waits until the app stores login=true; the default
     * false means the wait ends only on a real write.
     */
    void loginWith(View dialog, String password) throws InterruptedException {
        type(dialog, R.id.password, password);
        dialog.findViewById(R.id.login).performClick();
        StandIns.await(() -> prefs.getBoolean("login", false));
    }

    /**
     * Counterpart of loginWith for a refused password: waits for the exact toast text, then
     * confirms login is still false.
     */
    void failWith(View dialog, String password, String message) throws InterruptedException {
        type(dialog, R.id.password, password);
        dialog.findViewById(R.id.login).performClick();
        StandIns.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("login", false));
    }

    /**
     * Turns search results into their label strings in order so whole result lists compare with
     * assertEquals; for example persons matching "D6" give "D601,Derek Miles" then "D602,Nina
     * Patel".
     */
    static List<String> labels(LabelItem[] items) {
        List<String> labels = new ArrayList<>();
        for (LabelItem item : items) labels.add(item.getLabel());
        return labels;
    }

    @Test
    public void companyCodeLoginStoresTheServiceSignsInAndSyncsTheServersData() throws Exception {
        // setup() takes the activity through create, start and resume, so its login dialog is
        // showing when StandIns.login runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(activity, "ACME", "S100", "alpha100");
        // After a company-code login, the service URL, username and password stored are the same
        // values configure() writes for ACME.
        assertEquals(StandIns.web.serviceUrl("ACME"), prefs.getString("WebServiceURL", ""));
        assertEquals("acme-service", prefs.getString("WebServiceUsername", ""));
        assertEquals("acme-ws-2024", prefs.getString("WebServicePassword", ""));
        assertEquals("S100", prefs.getString("supervisorId", ""));
        assertEquals("Sarah Stone", prefs.getString("supervisorName", ""));
        assertEquals("ACME", prefs.getString("companyName", ""));
        assertEquals("True", prefs.getString("isAssessor", ""));

        // Preferences start empty, so any positive KEY_LAST_UPDATE_TIME shows the data sync ran
        // during this test; the database checks below rely on this wait.
        StandIns.await(() -> prefs.getLong("KEY_LAST_UPDATE_TIME", 0) > 0);
        AccidentDbHelper db = AppDatabase.getInstance().getAccidentDbHelper();
        assertEquals(List.of("D601,Derek Miles", "D602,Nina Patel"), labels(db.searchPersons("D6")));
        assertEquals(List.of("Bus 1001,Bus", "Bus 1002,Bus"), labels(db.searchVehicles("Bus")));
        assertEquals(List.of("22,Harbor Loop"), labels(db.searchRoutes("Harbor")));
        List<String> groups = new ArrayList<>();
        db.getEmbedRecommendItems().forEach(item -> groups.add(item.getType() + ":" + item.getName()));
        // containsAll rather than equals, so other recommend items may exist beside the two
        // manager groups.
        assertTrue(groups.containsAll(List.of("Group:Maintenance Managers", "Group:Operations Managers")));
        // getNextStartedService returns the earliest service start the shadow recorded, so the
        // auto-update service must be the first one started.
        assertEquals("com.pelnerel.accident.autoupdate.AutoUpdateService", shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void wrongPasswordWithCompanyCodeIsRefusedAndStoresNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, the activity shows the company-code dialog.
        View dialog = dialog(activity, "firstDialog");
        type(dialog, R.id.et_company, "ACME");
        type(dialog, R.id.username, "S100");
        askForPassword(dialog);
        // A refused password stores neither the service settings nor the supervisor, as the two
        // asserts below show.
        failWith(dialog, "alpha101", "Credentials are not valid. Please try again!");
        assertEquals("", prefs.getString("WebServiceURL", ""));
        assertEquals("", prefs.getString("supervisorId", ""));
    }

    @Test
    public void companyCodeLoginWithThePortalUnreachableSaysSo() throws Exception {
        // Port 1 on the loopback address has nothing listening, so the portal request fails to
        // connect and the company code cannot be looked up.
        System.setProperty("accident.fleetportal.url", "http://127.0.0.1:1/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = dialog(activity, "firstDialog");
        type(dialog, R.id.et_company, "ACME");
        type(dialog, R.id.username, "S100");
        // Only one click: the failure comes before any password field is asked for.
        dialog.findViewById(R.id.login).performClick();
        String message = "Unable to connect Fleet Portal. Please ensure Company Name is correct!!";
        StandIns.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("login", false));
    }

    @Test
    public void firstLoginWithCompanyCodeAsksForTheName() throws Exception {
        // Only the update time is stored, so no service is configured and the company-code dialog
        // still appears.
        prefs.edit().putLong("KEY_LAST_UPDATE_TIME", System.currentTimeMillis()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = dialog(activity, "firstDialog");
        type(dialog, R.id.et_company, "ACME");
        type(dialog, R.id.username, "D400");
        dialog.findViewById(R.id.login).performClick();
        // For D400 the first click shows first and last name fields instead of a password field;
        // the name typed becomes supervisorName and the user is stored as not an assessor.
        StandIns.await(() -> dialog.findViewById(R.id.lyt_FName).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_LName).getVisibility());
        type(dialog, R.id.firstName, "Dale");
        type(dialog, R.id.lastName, "Fox");
        dialog.findViewById(R.id.login).performClick();
        StandIns.await(() -> prefs.getBoolean("login", false));
        assertEquals("Dale Fox", prefs.getString("supervisorName", ""));
        assertEquals("False", prefs.getString("isAssessor", ""));
    }

    @Test
    public void storedCompanyLoginChecksTheServiceAndDateThenLogsIn() throws Exception {
        configure("ACME");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = dialog(activity, "login");
        // With companyName stored, the company field is hidden and only the username is asked for.
        assertEquals(View.GONE, dialog.findViewById(R.id.lyt_company).getVisibility());
        type(dialog, R.id.username, "S200");
        askForPassword(dialog);
        // The refused attempt must store no supervisor; the same dialog then accepts the right
        // password on the next click.
        failWith(dialog, "bravo201", "Credentials are not valid. Please try again!");
        assertEquals("", prefs.getString("supervisorId", ""));
        loginWith(dialog, "bravo200");
        assertEquals("S200", prefs.getString("supervisorId", ""));
        assertEquals("Sam Reed", prefs.getString("supervisorName", ""));
        // departments holds S200's department list as a comma-separated string.
        assertEquals("OPERATIONS", prefs.getString("departments", ""));
    }

    @Test
    public void invalidStoredServiceSendsTheUserBackToTheCompanyCode() throws Exception {
        configure("ACME");
        // Overwrites only the service password after configure(), so the stored settings fail the
        // service check.
        prefs.edit().putString("WebServicePassword", "expired").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = dialog(activity, "login");
        type(dialog, R.id.username, "S200");
        dialog.findViewById(R.id.login).performClick();
        // The app replaces the login dialog with the company-code dialog, so the test waits for
        // that tag rather than for the toast.
        StandIns.await(() -> activity.getSupportFragmentManager().findFragmentByTag("firstDialog") != null);
        assertEquals("Invalid Web services details, Please re-login with Company Name", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("firstDialog"));
        assertFalse(prefs.getBoolean("login", false));
    }

    @Test
    public void deviceDateOtherThanTheServersIsRefused() throws Exception {
        configure("ACME");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = dialog(activity, "login");
        type(dialog, R.id.username, "S200");
        TimeZone zone = TimeZone.getDefault();
        try {
            // The device reads today in a zone a day behind the one the server's clock is read in.
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            // Every AsyncTask background body runs with the default zone at UTC+14 and then puts
            // UTC-12 back, so background work reads a different date from the activity's main
            // thread.
            ShadowPausedAsyncTask.overrideExecutor(work -> {
                TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
                work.run();
                TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
            });
            dialog.findViewById(R.id.login).performClick();
            // Waits until the app starts some activity; the asserts below show it is the date
            // settings screen.
            StandIns.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally so a failed wait does not leave later tests in a shifted default
            // zone.
            TimeZone.setDefault(zone);
        }
        assertEquals("Please reset your device date and then try for form updates!", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The password field never appeared: the date check stops the login before asking for it.
        assertEquals(View.GONE, dialog.findViewById(R.id.lyt_password).getVisibility());
        assertFalse(prefs.getBoolean("login", false));
    }

    /** Logs in on LoginFragment when the stored settings carry no company, after one refused password. */
    void loginWithoutStoredCompany(String company, String pno, String refused, String message, String password) throws Exception {
        configure("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View dialog = dialog(activity, "login");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lyt_company).getVisibility());
        type(dialog, R.id.et_company, company);
        type(dialog, R.id.username, pno);
        askForPassword(dialog);
        failWith(dialog, refused, message);
        loginWith(dialog, password);
    }

    @Test
    public void configuredServiceWithoutCompanyLogsInThroughTheService() throws Exception {
        // An empty company sends the login through the stored service, whose refusal reads
        // "Invalid Credentials, Please Try Again"; companyName is then filled in as ACME, and
        // newLoggedPId is stored apart from supervisorId.
        loginWithoutStoredCompany("", "S200", "bravo201", "Invalid Credentials, Please Try Again", "bravo200");
        assertEquals("ACME", prefs.getString("companyName", ""));
        assertEquals("S200", prefs.getString("supervisorId", ""));
        assertEquals("5200", prefs.getString("newLoggedPId", ""));
        assertEquals("Sam Reed", prefs.getString("supervisorName", ""));
    }

    @Test
    public void companyCodeTypedWithoutStoredCompanyLogsInWithThatCompany() throws Exception {
        // Typing ACME takes the company-code route instead, so the refusal uses that route's
        // wording.
        loginWithoutStoredCompany("ACME", "S100", "alpha101", "Credentials are not valid. Please try again!", "alpha100");
        assertEquals("ACME", prefs.getString("companyName", ""));
        assertEquals("S100", prefs.getString("supervisorId", ""));
        assertEquals("5100", prefs.getString("newLoggedPId", ""));
        assertEquals("OPERATIONS,MAINTENANCE", prefs.getString("departments", ""));
    }

    @Test
    public void tokenSignInNeedsTheServiceSettings() throws Exception {
        // One-element array so the lambda can record the callback's result; null means the
        // callback has not run.
        Boolean[] signedIn = {null};
        // No service settings are stored yet; the wait is on the task's status rather than on
        // signedIn, and the only check is that no Firebase user exists afterwards.
        AsyncTask<Void, Integer, String> task = new ApplicationClass.TokenLoginTask(RuntimeEnvironment.getApplication(), result -> signedIn[0] = result).execute();
        StandIns.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // With the settings stored, the same task signs in and reports TRUE.
        configure("ACME");
        new ApplicationClass.TokenLoginTask(RuntimeEnvironment.getApplication(), result -> signedIn[0] = result).execute();
        StandIns.await(() -> signedIn[0] != null);
        assertEquals(Boolean.TRUE, signedIn[0]);
        // The uid is split on dots and its second segment decoded as URL-safe Base64, the layout
        // of a JWT payload; the claims text must name company ACME and serves as the assertion
        // message otherwise.
        String claims = new String(Base64.decode(FirebaseAuth.getInstance().getCurrentUser().getUid().split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"company\":\"ACME\""));
    }

    @Test
    public void logOutClearsTheUserAndSignsOut() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(activity, "ACME", "S100", "alpha100");
        // Waits for both the Firebase user and the data sync, so logout runs after everything the
        // login started.
        StandIns.await(() -> FirebaseAuth.getInstance().getCurrentUser() != null && prefs.getLong("KEY_LAST_UPDATE_TIME", 0) > 0);
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        // Confirms the logout dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.await(() -> activity.getSupportFragmentManager().findFragmentByTag("login") != null);
        // Each default is the opposite of the expected value (true for login, null for the
        // strings), so the asserts pass only if logout actually wrote false, "" and "False".
        assertFalse(prefs.getBoolean("login", true));
        assertEquals("", prefs.getString("supervisorId", null));
        assertEquals("False", prefs.getString("isAssessor", null));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        String device = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The realtime database marks this device, keyed by its ANDROID_ID under the company's
        // companyUsers, as logged out.
        assertEquals(false, ApplicationClass.database.getReference("accident/ACME/companyUsers/" + device + "/login").getValue());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
    }

    @Test
    public void aSecondUserOfTheCompanyKeepsTheFirstUsersTrackingRecords() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.login(activity, "ACME", "S100", "alpha100");
        // push() adds a child with a generated key under S100's locations: a tracking record
        // written before the second user logs in.
        DatabaseReference location = ApplicationClass.database.getReference("accident/ACME/userLocations/S100").push();
        location.setValue("40.5,-74.25");
        shadowOf(activity).clickMenuItem(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View dialog = dialog(activity, "login");
        type(dialog, R.id.username, "S200");
        askForPassword(dialog);
        loginWith(dialog, "bravo200");
        // Waits until S200's allUsers record exists, showing the second login has written; S100's
        // record and location must still be there afterwards.
        StandIns.await(() -> ApplicationClass.database.getReference("accident/ACME/allUsers/S200/p_No").getValue() != null);
        assertEquals("40.5,-74.25", location.getValue());
        assertEquals("S100", ApplicationClass.database.getReference("accident/ACME/allUsers/S100/p_No").getValue());
        assertEquals("ACME", ApplicationClass.database.getReference("accident/ACME/companyId").getValue());
    }

    @Test
    public void updatePeopleFromTheMenuFillsPeopleAndManagerGroups() throws Exception {
        configure("ACME");
        // Starts already logged in as S200, so the menu can be used at once; hh is the 12-hour
        // field, aaa the AM/PM marker, and Locale.US fixes the marker text.
        prefs.edit().putBoolean("login", true).putString("supervisorId", "S200")
                .putString("loginTime", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa", Locale.US).format(new Date())).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccidentDbHelper db = AppDatabase.getInstance().getAccidentDbHelper();
        // An empty search term returns nothing, so the people below can only come from the menu
        // action.
        assertEquals(0, db.searchPersons("").length);
        shadowOf(activity).clickMenuItem(R.id.action_update_people);
        // The latest dialog after the click is the progress dialog; its closing marks the end of
        // the update.
        Dialog progress = ShadowDialog.getLatestDialog();
        StandIns.await(() -> !progress.isShowing());
        assertEquals(List.of("M700,Mark Owens", "M701,Lena Hart"), labels(db.searchPersons("M7")));
        // Four recommend items in all after the people update.
        assertEquals(4, db.getEmbedRecommendItems().size());
    }

    @Test
    public void syncStepsWithTheDataServiceUnreachableCloseTheProgressAndKeepTheStoredVehicles() throws Exception {
        configure("ACME");
        // Only the service URL is made unreachable; the rest of configure() stays.
        prefs.edit().putString("WebServiceURL", "http://127.0.0.1:1/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test shows its own ProgressDialog and hands it to each task, so its closing shows a
        // task ended even though its request failed.
        ProgressDialog progress = new ProgressDialog(activity);
        progress.show();
        new GetPersonsData(activity, "S100", progress, null, CameFrom.Login).execute();
        StandIns.await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());

        VehicleDataModel bus = new VehicleDataModel();
        bus.setVehicleName("Bus 1001");
        bus.setVehicleType("Bus");
        // One vehicle is stored first so the test can see that a failed vehicle check leaves it in
        // place.
        AppDatabase.getInstance().getDao().replaceVehicles(new ArrayList<>(List.of(bus)));
        new CheckforVehicleData(activity, progress, null, CameFrom.Login).execute();
        StandIns.await(() -> !progress.isShowing());
        assertFalse(progress.isShowing());
        assertEquals(List.of("Bus 1001,Bus"), labels(AppDatabase.getInstance().getAccidentDbHelper().searchVehicles("Bus")));
        // VehicleUpdateTime stays unset, so the failed check records no update time.
        assertEquals("", prefs.getString("VehicleUpdateTime", ""));
    }
}
