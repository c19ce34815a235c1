/*
 * Watches location provider changes while live tracking is on and records each GPS on/off
 * transition in Firebase. onReceive loads login and supervisor details from the default
 * preferences and compares the GPS provider state with the process-wide GPS_STATUS. On a change it
 * calls setGpsStatus, which builds a path from the saved website URL and the user or device id,
 * then pushes a GpsStatus entry. When GPS goes off and the app is in the foreground, a dialog is
 * also shown. setGpsStatus and getUserOrDeviceId read fields that onReceive fills, so onReceive
 * must run first.
 */
package com.pelnerel.accident.LiveTracking;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import java.util.Calendar;
import java.util.List;

public class GpsStatusReceiver extends BroadcastReceiver {

    /**
     * Static, so it is shared by every receiver instance in the process and kept between
     * broadcasts; it starts true, so after process start a broadcast with GPS still on writes
     * nothing, while GPS turned off gives false and one write.
     */
    static public boolean GPS_STATUS = true;
    private final CommonClass mCommonFunctions = new CommonClass();
    private String mUserId = "", mUserName = "";
    private FirebaseDatabase mDatabase;
    private String isUserLogin;
    private SharedPreferences mPreferences;

    /**
     * Picks the Firebase key for the entry: the supervisor id when logged in, else the last login
     * id saved in preferences, else the device's ANDROID_ID. When logged in with no saved
     * supervisorId, the key is the empty string.
     */
    private String getUserOrDeviceId(Context context) {

        String lastUserId = mPreferences.getString("last_User_Login", "");

        if (isUserLogin.equalsIgnoreCase("true")) {
            return mUserId;

        } else if (lastUserId.length() > 0) {
            return lastUserId;

        } else {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    private boolean isAppOnForeground(Context context) {
        // Checks whether this app's process is currently in the foreground.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = null;
        if (activityManager != null) {
            appProcesses = activityManager.getRunningAppProcesses();
        }
        // A null list, whether from a missing ActivityManager or from the system, counts as
        // background.
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lazily creates the default instance with disk persistence, so writes made offline are kept
     * and sent later; the Firebase library only allows enabling persistence before the instance is
     * otherwise used.
     */
    public FirebaseDatabase getDatabase() {

        if (mDatabase == null) {
            mDatabase = FirebaseDatabase.getInstance();
            mDatabase.setPersistenceEnabled(true);
        }
        return mDatabase;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        try {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            isUserLogin = "" + mPreferences.getBoolean("login", false);
            mUserId = mPreferences.getString("supervisorId", "");

            if (isUserLogin.equalsIgnoreCase("false")) {
                mUserName = "";
            } else {
                mUserName = mPreferences.getString("supervisorName", "");
            }

            if (mPreferences.getBoolean("liveTracking", false)) {
                if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                    // Only a state that differs from the stored one passes, so repeated broadcasts
                    // with the same GPS state write nothing.
                    if (locationManager != null && GPS_STATUS != locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        GPS_STATUS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                        if (GPS_STATUS) {
                            Log.e("Status Changed", "GPS Enabled");
                            setGpsStatus(true, context);
                        } else {
                            Log.e("Status Changed", "GPS Disabled");
                            setGpsStatus(false, context);

                            // Errors from showing the dialog are reported here without reaching
                            // the outer catch.
                            if (isAppOnForeground(context)) {
                                //app is on foreground so take action and show dialog
                                try {
                                    mCommonFunctions.showGPSDialog(context); //Show gps dialog
                                } catch (Exception ex) {
                                    FirebasePostException.POSTEXCEPTION(ex);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            FirebasePostException.POSTEXCEPTION(ex);
        }
    }

    public void setGpsStatus(boolean gpsStatus, Context context) {
        try {
            // Prefers the app-wide database instance and falls back to this receiver's own lazily
            // created one only when that is null.
            mDatabase = ApplicationClass.database;
            if (mDatabase == null) {
                mDatabase = getDatabase();
            }

            String webUrl = mPreferences.getString("WebSiteURL", "");
            // The website name is the second-to-last segment: "x/shop/api" splits into three parts
            // and gives "shop". String.split drops trailing empty parts, so "x/shop/" gives "x".
            // An empty URL yields one part, so index -1 throws and the catch reports it with
            // nothing written.
            String[] part = webUrl.split("/");
            String webSiteName = part[part.length - 2];

            String firebasePath = context.getString(R.string.firebase_path) + "/" + webSiteName;
            String gpsFirebasePath = firebasePath + "/" + context.getString(R.string.all_user_gps_status_table)
                    + "/" + getUserOrDeviceId(context);
            // The time is the current epoch milliseconds as a string; getLocationMode may throw
            // SettingNotFoundException, which also ends the call with no write.
            GpsStatus gpsStatusModel = new GpsStatus("" + Calendar.getInstance().getTimeInMillis(),
                    getLocationMode(context), gpsStatus);
            if (gpsFirebasePath.trim().length() > 0) {
                DatabaseReference gpsDatabaseRef = mDatabase.getReference(gpsFirebasePath);
                gpsDatabaseRef.keepSynced(true);
                // push() adds a child under a generated key, so each change appends a new entry
                // instead of replacing the last; keepSynced keeps this path cached locally.
                gpsDatabaseRef.push().setValue(gpsStatusModel).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.e("GPS status", "Updated on Firebase");
                    }
                });

            }
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }

    }

    /**
     * Maps the secure LOCATION_MODE setting to its constant name; any value outside the four known
     * modes falls back to high accuracy, the same as the model's default.
     */
    public String getLocationMode(Context context) throws Settings.SettingNotFoundException {
        int location_mode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                android.provider.Settings.Secure.LOCATION_MODE);
        if (location_mode == android.provider.Settings.Secure.LOCATION_MODE_OFF) {
            // all location services are disabled.
            return "LOCATION_MODE_OFF";
        } else if (location_mode == android.provider.Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
            //use GPS only
            return "LOCATION_MODE_SENSORS_ONLY";
        } else if (location_mode == android.provider.Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
            //use mobile network and can't use gps
            return "LOCATION_MODE_BATTERY_SAVING";
        } else if (location_mode == android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            return "LOCATION_MODE_HIGH_ACCURACY";
        } else {
            return "LOCATION_MODE_HIGH_ACCURACY";

        }
    }


}
