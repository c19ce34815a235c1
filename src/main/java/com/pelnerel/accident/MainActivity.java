/*
 * Drives the launch screen. onCreate sets up the form list, the update receiver and the S3 manager
 * thread, and offers a downloaded app for install. On every resume and every stopped-service
 * broadcast, refreshUserInfo rebuilds the menu and the form list from the login preferences and
 * the database, or shows a login dialog. Tapping a form loads it into CategoryStore, puts a new
 * AssessmentSession in the static currentSession and opens PreAssessment.
 */
package com.pelnerel.accident;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnerel.accident.amazon_s3.AWSManager;
import com.pelnerel.accident.autoupdate.AutoUpdateService;
import com.pelnerel.accident.softobiz.AsynNdServices.GetPersonDetailsOnly;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.model.AccidentAssessmentForm;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.Constant;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.serialization.SoapObject;

import app.login.LoginDialogFragment;
import app.storage.AccidentDbHelper;
import app.storage.AppDatabase;
import app.storage.CategoryStore;
import util.AlarmScheduler;

/**
 * The launcher: the login when no one is logged in, else the forms the user may fill. Holds the
 * session being filled in and the small-screen flag.
 */
public class MainActivity extends AppCompatActivity implements LoginFragment.FragmentInteractionListener {

    /**
     * Points at the most recently created activity, so other classes can reach its public methods.
     */
    public static MainActivity instance;
    /**
     * openForm replaces currentSession with the session that is about to be filled in.
     */
    public static AssessmentSession currentSession, selectedSession;
    /**
     * True when either of CommonClass's two screen-size checks passes. It is recomputed in every
     * onCreate.
     */
    public static boolean isSmallScreen;

    private SharedPreferences preferences;
    /**
     * Kept in the same order as formAdapter's titles, so a clicked position indexes this list
     * directly.
     */
    private List<AccidentAssessmentForm> forms = new ArrayList<>();
    private ArrayAdapter<String> formAdapter;
    private TextView userInfo;
    private AWSManager awsManager;
    /**
     * Registered in onCreate and unregistered in onDestroy. A local broadcast reaches only
     * receivers in this process.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUserInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        isSmallScreen = CommonClass.isScreenSizeLowerThanOrEq(1, this) || CommonClass.isScreenSizeLowerThanOrEq(2, this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.activity_main);
        userInfo = findViewById(R.id.userInfo);
        ListView formList = findViewById(R.id.formList);
        // The empty view shows whenever the adapter holds no titles, for example when logged out
        // or when no form matches the user.
        formList.setEmptyView(findViewById(R.id.formsEmpty));
        formAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        formList.setAdapter(formAdapter);
        formList.setOnItemClickListener((parent, view, position, id) -> openForm(forms.get(position)));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter(AlarmScheduler.ACTION_SERVICE_STOPPED));
        // The no-argument Handler binds to the main looper, since onCreate runs on the main
        // thread. The manager runs on its own thread, and releaseAwsResources in onDestroy pairs
        // with this start.
        awsManager = new AWSManager(this, new Handler());
        new Thread(awsManager).start();

        // Present only when the activity is launched with a downloaded app file path, and the
        // installer is then asked to open that file.
        String downloadedApp = getIntent().getStringExtra("KEY_DOWNLOADED_PATH");
        if (downloadedApp != null) {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The file is shared through a content URI whose authority must match the provider
            // declared for the app. The read grant lets the package installer open it.
            install.setDataAndType(FileProvider.getUriForFile(this, "com.pelnerel.accident.provider", new File(downloadedApp)),
                    "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so a login or logout done in a dialog or another
        // screen shows at once.
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        awsManager.releaseAwsResources();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean loggedIn = isLoggedIn();
        menu.findItem(R.id.action_login).setVisible(!loggedIn);
        menu.findItem(R.id.action_manage).setVisible(loggedIn)
                .setTitle("Manage Assessments (" + AppDatabase.getInstance().getAccidentDbHelper().countActiveSessions() + ")");
        menu.findItem(R.id.action_update_people).setVisible(loggedIn);
        menu.findItem(R.id.action_logout).setVisible(loggedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_login) {
            showLogin();
        } else if (id == R.id.action_manage) {
            startActivity(new Intent(this, ManageAssessment.class));
        } else if (id == R.id.action_update_people) {
            // Sends the stored supervisorId, which is empty when none is stored.
            new GetPersonDetailsOnly(this, preferences.getString("supervisorId", "")).execute();
        } else if (id == R.id.action_preferences) {
            startActivity(new Intent(this, Preferences.class));
        } else if (id == R.id.action_logout) {
            new CommonClass(this).confirmDialog(this, "Are you sure you want to log out?", "");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private boolean isLoggedIn() {
        // Needs both the login flag and a session that is still valid for the stored loginTime. If
        // either check fails, the user counts as logged out.
        return preferences.getBoolean("login", false) && new CommonClass(this).checkLoginSession(preferences.getString("loginTime", ""));
    }

    /**
     * The login with the stored web-service settings when there are any, else the login with a
     * company code.
     */
    private void showLogin() {
        FragmentManager fragments = getSupportFragmentManager();
        // Does nothing when the fragment state is already saved, because showing a dialog then
        // throws. It also does nothing when either login dialog is already up, since
        // refreshUserInfo runs on every resume and would otherwise stack dialogs.
        if (fragments.isStateSaved() || fragments.findFragmentByTag("login") != null || fragments.findFragmentByTag("firstDialog") != null) {
            return;
        }
        // An empty WebServiceURL means no web-service settings are stored yet.
        if (preferences.getString("WebServiceURL", "").isEmpty()) {
            new LoginDialogFragment().show(fragments, "firstDialog");
        } else {
            new LoginFragment().show(fragments, "login");
        }
    }

    /**
     * Shows the login, or the user and the forms they may fill: assessors those of their
     * departments, other users those enabled for the employee portal.
     */
    public void refreshUserInfo() {
        invalidateOptionsMenu();
        // Starting from an empty list means a logged-out user sees no forms.
        forms = new ArrayList<>();
        if (isLoggedIn()) {
            AccidentDbHelper db = AppDatabase.getInstance().getAccidentDbHelper();
            String departments = preferences.getString("departments", "");
            // Only an isAssessor value equal to "True", in any letter case, counts as an assessor.
            // The default "False" and any other value take the portal branch.
            if (!preferences.getString("isAssessor", "False").equalsIgnoreCase("True")) {
                forms = db.getPortalEnabledForms();
            } else {
                // An assessor with no stored departments gets every active form.
                forms = departments.isEmpty() ? db.getActiveForms() : db.findFormsByDepartments(departments);
            }
            userInfo.setText(preferences.getString("supervisorName", "") + " (" + preferences.getString("companyName", "") + ")");
        } else {
            userInfo.setText("");
            showLogin();
        }
        // The adapter is refilled from forms in the same order, which keeps list positions aligned
        // with that list.
        formAdapter.clear();
        for (AccidentAssessmentForm form : forms) {
            formAdapter.add(form.getTitle());
        }
    }

    private void openForm(AccidentAssessmentForm form) {
        // Loads the form's groups into CategoryStore's static lists before PreAssessment starts.
        // When no form has this id, load returns null and the previously loaded form stays.
        new CategoryStore(form.getmId()).load();
        AssessmentSession session = new AssessmentSession();
        session.setFormId(form.getmId());
        session.setFormName(form.getTitle());
        session.setSupervisor_id(preferences.getString("supervisorId", ""));
        session.setSupervisor_name(preferences.getString("supervisorName", ""));
        // Locale.US keeps the digits and names in a fixed form whatever the device language is.
        session.setStartTime(new SimpleDateFormat(Constant.DATE_TIME_FORMAT, Locale.US).format(new Date()));
        currentSession = session;
        startActivity(new Intent(this, PreAssessment.class).putExtra("FormName", form.getTitle()));
    }

    /**
     * Starts the auto-update service, which checks for a new app, then updates the forms and the
     * people, vehicles and routes; the list is refreshed when it stops.
     */
    public void updateForms() {
        Intent intent = new Intent(this, AutoUpdateService.class);
        // Stopping first ends any running update, so a fresh one begins. ContextCompat calls
        // startForegroundService or startService depending on the Android version.
        stopService(intent);
        ContextCompat.startForegroundService(this, intent);
    }

    public void fetchAwsKey() {
        new AwsKeyTask().execute();
    }

    public void onUserLoggedOut() {
        // Signs out of Firebase and then redraws. Whether the login appears depends on the stored
        // login preferences that isLoggedIn reads.
        FirebaseAuth.getInstance().signOut();
        refreshUserInfo();
    }

    /**
     * Asks the web service for the S3 keys and stores them as awsKey and secretKey.
     */
    private class AwsKeyTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... voids) {
            // Runs on a worker thread and passes no parameters to the SOAP call.
            return new SoapHandler(MainActivity.this).callSoapMethodAWSUpdate("http://soapservice.example/GetAwsKey", "GetAwsKey", null);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread. Only a SoapObject that carries awsKey updates the stored
            // keys, and any other result, including null, leaves them as they were.
            if (result instanceof SoapObject && ((SoapObject) result).hasProperty("awsKey")) {
                preferences.edit().putString("awsKey", ((SoapObject) result).getPropertyAsString("awsKey"))
                        .putString("secretKey", ((SoapObject) result).getPropertyAsString("secretKey")).apply();
            }
        }
    }
}
