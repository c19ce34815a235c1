/*
 * Sets up process-wide services when the app starts, restarts live tracking when the app returns
 * to the foreground, and signs the user into Firebase Auth with a custom token fetched over SOAP
 * when no Firebase user exists. onCreate runs its setup in a fixed order: preferences are read
 * first because logUserToCrashlytics needs them, then the local database, notification channels
 * and auto-delete worker, then Firebase and the crash handler. The crash handler and the static
 * updateAssessmentStatus both work on AssessmentActivity.session, so a crash saves whatever
 * session is open before the process dies.
 */
package com.pelnerel.accident;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnerel.accident.LiveTracking.GpsStatusReceiver;
import com.pelnerel.accident.LiveTracking.TrackerService;
import com.pelnerel.accident.softobiz.AsynNdServices.SoapHandler;
import com.pelnerel.accident.softobiz.AsynNdServices.autodeleteservice.AutoDeleteManager;
import com.pelnerel.accident.softobiz.model.AssessmentSession;
import com.pelnerel.accident.softobiz.utilities.AsyncCallback;
import com.pelnerel.accident.softobiz.utilities.ConnectivityReceiver;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;
import com.pelnerel.accident.softobiz.utilities.SaveAssessmentObjectToMemory;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import app.notification.NotificationChannels;
import app.storage.AppDatabase;

public class ApplicationClass extends MultiDexApplication implements ConnectivityReceiver.ConnectivityReceiverListener, Application.ActivityLifecycleCallbacks {
    /**
     * Static copies set in onCreate so that code without a Context can reach the application
     * context and version code. They keep their defaults (null and 0) until onCreate runs.
     */
    public static Context appContext;
    public static int appVersionCode;
    private static ApplicationClass instance;
    AutoDeleteManager autoDeleteManager;
    /**
     * Shared Realtime Database instance, created once per process in onCreate with offline
     * persistence turned on.
     */
    public static FirebaseDatabase database;
    private SharedPreferences preferences;
    private GpsStatusReceiver gpsStatusReceiver;


    ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Captured when the object is constructed, before onCreate installs the replacement handler,
     * so it holds the previous default handler. Passing crashes on to it keeps the new handler
     * from calling itself.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();


    /**
     * Runs on any uncaught exception. It marks the open session "COMPLETED" and saves it, posts
     * the exception, then hands the crash to the previous handler so normal crash handling still
     * happens.
     */
    private void handleUncaughtException(Thread thread, Throwable e) {
        updateAssessmentStatus(getApplicationContext(), "COMPLETED");
        FirebasePostException.POSTEXCEPTION(e);
        if (defaultHandler != null) defaultHandler.uncaughtException(thread, e);
    }

    /**
     * Does nothing when no session is open. A session with no object_path is saved under a new id,
     * the current time in whole seconds (12345678 ms gives "12345"). Otherwise it is saved again
     * under its existing path, with the last flag set to true. Either way the returned path
     * becomes the session's object_path, and the session is then stored through the DAO.
     */
    public static void updateAssessmentStatus(Context context, String status){
        if (AssessmentActivity.session != null) {
            AssessmentActivity.session.setAssessmentStatus(status);
            if (AssessmentActivity.session.getObject_path() == null) {
                String saveId = Long.toString(System.currentTimeMillis() / 1000);
                AssessmentActivity.session.setObject_path(SaveAssessmentObjectToMemory.saveData(context, AssessmentActivity.session, saveId, false));
            } else {
                AssessmentActivity.session.setObject_path(SaveAssessmentObjectToMemory.saveData(context, AssessmentActivity.session, AssessmentActivity.session.getObject_path(), true));
            }

            AppDatabase.getInstance().assessmentSessionDao().saveSession(AssessmentActivity.session);
        }
    }

    /**
     * Number of activities currently started. Together with changingConfigurations it separates a
     * real move to or from the background from an activity that is only being recreated.
     */
    private int activityCount = 0;
    private boolean changingConfigurations = false;

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Only the first start counts as entering the foreground. On rotation, the stopping
        // activity sets changingConfigurations to true, the count drops to 0 and climbs back to 1,
        // and this check skips the restart.
        if (++activityCount == 1 && !changingConfigurations) {
            // With live tracking on, a TrackerService component in another package is stopped
            // first. A failure there is only printed, so the local TrackerService still starts.
            if (preferences.getBoolean("liveTracking", false)) {
                try {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.pelnerel.trackitassessment", "com.pelnerel.trackitassessment.LiveTracking.TrackerService"));
                    stopService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // App enters foreground
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 (O), the platform expects startForegroundService here, and the
                    // started service must call startForeground soon after.
                    startForegroundService(new Intent(this, TrackerService.class));
                } else {
                    startService(new Intent(this, TrackerService.class));
                }
            }
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Read from the activity being stopped, before the count is decremented, so that the next
        // onActivityStarted knows whether this stop was a recreation.
        changingConfigurations = activity.isChangingConfigurations();
        if (--activityCount == 0 && !changingConfigurations) {
            Log.e("App in Background", "True");

        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);

        // An exception anywhere in this block is posted and skips the rest of the block, including
        // the assignments to instance and appVersionCode. The steps after the block still run.
        try {
            MultiDex.install(this);
            // Updates the security provider in the background. Both outcomes are only logged, so
            // startup never waits on it.
            ProviderInstaller.installIfNeededAsync(this, new ProviderInstaller.ProviderInstallListener() {
                @Override
                public void onProviderInstalled() {
                    Log.e("Install", "");
                }

                @Override
                public void onProviderInstallFailed(int i, @Nullable Intent intent) {
                    Log.e("Install fail", "" + i);
                }
            });
            // Must be assigned before logUserToCrashlytics runs and before any activity starts,
            // because both read it.
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            logUserToCrashlytics();



            AppDatabase.init(this);

            NotificationChannels.createNotificationChannels(getApplicationContext());

            autoDeleteManager = new AutoDeleteManager(getApplicationContext());
            Thread autoDeleteThread = new Thread(autoDeleteManager);
            autoDeleteThread.start();

            instance = this;
            appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
        appContext = getApplicationContext();

        FirebaseApp.initializeApp(this);


        // setPersistenceEnabled must be called before the database instance is used for anything
        // else, so it follows getInstance directly. The null check limits it to one call per
        // process.
        if (database == null) {
            database = FirebaseDatabase.getInstance();
            database.setPersistenceEnabled(true);
        }

        // Installed after Firebase is initialised. It relies on defaultHandler still holding the
        // earlier handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaughtException(t, e));
        // The token login starts only when Firebase Auth has no current user. It uses the
        // one-argument constructor, so no callback runs.
        if (!isUserLoggedIn()) {
            TokenLoginTask loginTask = new TokenLoginTask(appContext);
            loginTask.execute();
        }

        // Points ConnectivityReceiver's static listener at this object. The receivers below are
        // registered on the application and stay registered for the life of the process.
        setConnectivityListener(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        gpsStatusReceiver = new GpsStatusReceiver();
        registerReceiver(gpsStatusReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

    }

    /**
     * Acts only when the "login" preference is true. A missing supervisorId or supervisorName key
     * leaves an empty string. WebSiteURL is reported as companyName, and all three values go into
     * crash reports as custom keys and a log line.
     */
    public void logUserToCrashlytics() {
        boolean userIsLoggedIn = preferences.getBoolean("login", false);
        String userID = "", mUsername = "";
        if (userIsLoggedIn) {
            if (preferences.contains("supervisorId")) {
                userID = preferences.getString("supervisorId", "");
            }
            if (preferences.contains("supervisorName")) {
                mUsername = preferences.getString("supervisorName", "");
            }

            String company = preferences.getString("WebSiteURL", "");

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();


            crashlytics.setCustomKey("companyName", company);
            crashlytics.setCustomKey("mUserId", userID);
            crashlytics.setCustomKey("mUserName", mUsername);

            crashlytics.log("userID->" + userID + "mUsername->" + mUsername);
        }
    }

    public static boolean isUserLoggedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;

    }

    // Registers the listener notified on connectivity changes
    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }

    /**
     * Callback will be called when there is change
     * in network connectivity
     *
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {

    }


    /**
     * Fetches a Firebase custom token over SOAP off the main thread, then signs in with it on the
     * main thread. The optional callback hears only about a successful sign-in.
     */
    public static class TokenLoginTask extends AsyncTask<Void, Integer, String> {

        private String customToken;
        private Context context;
        private AsyncCallback callback;

        public TokenLoginTask(Context context) {
            this.context = context;
        }

        public TokenLoginTask(Context context, AsyncCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Stays null when no WebServiceUsername is stored. It is also null when the SOAP call
            // fails with an I/O or XML parse error, which is posted first.
            String token = null;

            try {
                if (PreferenceManager.getDefaultSharedPreferences(context).getString("WebServiceUsername", "").isEmpty() == false) {
                    SoapHandler soapHandler = new SoapHandler(context);
                    token = soapHandler.callSoapMethod("http://soap-service.example/GetFireBaseCustomToken", "GetFireBaseCustomToken", null);
                }
            } catch (IOException | XmlPullParserException e) {
                token = null;
                FirebasePostException.POSTEXCEPTION(e);
            }
            return token;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null token skips sign-in entirely, so a missing username or a failed call ends
            // here without any log.
            if (result != null) {
                try {
                    customToken = result;
                    try {
                        FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        // The callback runs only on success. A failed sign-in goes
                                        // to the else branch and logs "Firebase Auth Error". So
                                        // does a successful one when no callback was given, as
                                        // with the login started from onCreate.
                                        if (task.isSuccessful() && callback != null) {
                                            callback.getFirebaseResult(task.isSuccessful());
                                            Log.e("Login To Firebase", "Successful Complete with signInWithCustomToken");
                                        } else {
                                            Log.e("Login To Firebase", "Firebase Auth Error");
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        FirebasePostException.POSTEXCEPTION(e);
                    }
                } catch (Exception e) {
                    FirebasePostException.POSTEXCEPTION(e);
                }
            }
        }
    }
}
