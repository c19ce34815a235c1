/*
 * Runs as a foreground service that requests high-accuracy location fixes and pushes each one to
 * Firebase as a new child under the company and user path. The location callback feeds
 * sendLocation. Every start schedules a delayed check job. onDestroy then either asks for a
 * restart through a broadcast or cancels that job, depending on the liveTracking preference.
 */
package com.pelnerel.accident.LiveTracking;

import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.FirebaseDatabase;
import com.pelnerel.accident.ApplicationClass;
import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.CommonClass;
import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

import app.notification.NotificationChannels;

/**
 * Live tracking: a foreground service that sends each location fix as a LocationModel to
 * firebase_path/company/user_locations_table/user in Firebase. While the "liveTracking"
 * preference is on, TrackerJobService checks it every 30 minutes and a stop restarts it.
 */
public class TrackerService extends Service {
    /**
     * Id of the ongoing notification passed to startForeground.
     */
    static final int NOTIFICATION_ID = 7001;
    /**
     * A fixed job id, so that schedule replaces any pending check and onDestroy can cancel it.
     */
    static final int CHECK_JOB_ID = 7002;

    private FusedLocationProviderClient locationClient;
    /**
     * Runs on the main looper given in onCreate. Only the newest fix of each batch is sent, and
     * earlier fixes in the same result are dropped.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            sendLocation(result.getLastLocation());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // startForeground must come early in onCreate, because a service launched with
        // startForegroundService that does not call it within a few seconds is stopped by the
        // system. The low-priority channel keeps this ongoing notification quiet.
        startForeground(NOTIFICATION_ID, NotificationChannels.buildAccidentNotificationLowPriority(getString(R.string.liveTrackingTitle),
                getString(R.string.liveTrackingText), "", this, notificationManager).setSmallIcon(android.R.drawable.ic_menu_mylocation).build());
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        LocationRequest locationRequest = new LocationRequest();
        // Asks for a fix about every 60 000 ms, which is one minute. Fixes that other apps trigger
        // are accepted as often as every 30 000 ms.
        locationRequest.setInterval(60000);
        locationRequest.setFastestInterval(30000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Every start schedules the check again under the same id, which replaces any pending one.
        // The minimum latency is 30 × 60 × 1000 = 1 800 000 ms, or thirty minutes, and without a
        // periodic setting the job runs once per scheduling.
        jobScheduler.schedule(new JobInfo.Builder(CHECK_JOB_ID, new ComponentName(this, TrackerJobService.class))
                .setMinimumLatency(30 * 60 * 1000L).build());
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    void sendLocation(Location location) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The device id is used as the last path segment when no supervisorId is stored.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String userId = preferences.getString("supervisorId", "");
            // The company segment is the second-to-last slash-separated part of WebSiteURL, so
            // "a/b/c" gives b. split drops trailing empty parts, so "a/b/" gives a. An empty URL
            // leaves one part, the index becomes -1 and the lookup throws, which the catch below
            // reports.
            String[] part = preferences.getString("WebSiteURL", "").split("/");
            LocationModel locationModel = new LocationModel();
            locationModel.setDevice_Id(deviceId);
            locationModel.setUserId(userId);
            locationModel.setLatitude(location.getLatitude());
            locationModel.setLongitude(location.getLongitude());
            locationModel.setTime(location.getTime());
            locationModel.setSpeed(location.getSpeed());
            locationModel.setInternet(CommonClass.checkInternet(this));
            // Uses the application's Firebase instance when one has been set, and otherwise the
            // default one.
            FirebaseDatabase database = ApplicationClass.database != null ? ApplicationClass.database : FirebaseDatabase.getInstance();
            database.getReference(getString(R.string.firebase_path) + "/" + part[part.length - 2] + "/" + getString(R.string.user_locations_table)
                    + "/" + (userId.isEmpty() ? deviceId : userId)).push().setValue(locationModel);
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }

    @Override
    public void onDestroy() {
        // Updates are removed first, so the callback cannot fire once the service is gone.
        locationClient.removeLocationUpdates(locationCallback);
        // With liveTracking still on, a stop is treated as unwanted and a restart is requested.
        // With it off, the pending check job is cancelled so nothing brings the service back.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("liveTracking", false)) {
            sendBroadcast(new Intent(this, CheckStopServiceReciever.class));
        } else {
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(CHECK_JOB_ID);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
