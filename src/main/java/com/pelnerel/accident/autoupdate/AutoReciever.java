/*
 * Handles a scheduled wake-up that starts the app's automatic update. onReceive loads preferences,
 * creates a Handler, shows an indeterminate progress notification, takes a two-minute screen wake
 * lock and calls goAsync. After 4000 ms it runs dismissNotificationAndRelease, which cancels the
 * notification, posts runUpdate and releases the lock. runUpdate clears the stored update markers,
 * reschedules the next alarm from the saved time, and then either starts the update (UpdateJob on
 * API 21+, AutoUpdateService before that) or shows a failure notification when offline. All fields
 * are set in onReceive, so the other methods depend on it having run first.
 */
package com.pelnerel.accident.autoupdate;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.CommonClass;

import app.notification.NotificationChannels;
import util.AlarmScheduler;

public class AutoReciever extends WakefulBroadcastReceiver {
    /**
     * The progress notification posted in onReceive and cancelled in dismissNotificationAndRelease
     * use this ID. The Integer is unboxed when passed to notify and cancel.
     */
    public static final Integer NOTIFICATION_ID = 12865;
    SharedPreferences preferences;
    Handler handler;
    Runnable updateRunnable;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences updatePreferences;

    /**
     * postUpdate only queues runUpdate on the handler, so the wake lock is released before
     * runUpdate actually runs. The null check covers the case where PowerManager was unavailable
     * and no lock was made.
     */
    private void dismissNotificationAndRelease(Context context) {
        notificationManager.cancel(NOTIFICATION_ID.intValue());
        postUpdate(context);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Notification ID used only by showUpdateFailed. It is separate from NOTIFICATION_ID, so the
     * failure message does not replace the progress notification.
     */
    int failureNotificationId = 5;

    private void runUpdate(final Context context) {

        // Resets KEY_LAST_UPDATE_TIME to 0 and clears the four KEY_SERVICE_*_UPDATE flags before
        // any update is started. Each edit is applied on its own.
        updatePreferences.edit().putLong("KEY_LAST_UPDATE_TIME", 0L).apply();

        updatePreferences.edit().putBoolean("KEY_SERVICE_FORM_UPDATE", false).apply();
        updatePreferences.edit().putBoolean("KEY_SERVICE_VEHICLE_UPDATE", false).apply();
        updatePreferences.edit().putBoolean("KEY_SERVICE_ROUTE_UPDATE", false).apply();
        updatePreferences.edit().putBoolean("KEY_SERVICE_USER_UPDATE", false).apply();

        // Reschedule the alarm from the stored time; the last argument is 1 for PM and 0 for AM
        if (preferences.getString("KEY_AM_PM", "PM").equals("PM")) {
            // With nothing stored, the defaults give hour 11, minute 55 and "PM", so the alarm is
            // set to 11, 55, 1. Stored values of 7, 30 and "AM" give 7, 30, 0.
            AlarmScheduler.getInstance(context).setAlarm(preferences.getInt("KEY_HOUR", 11), preferences.getInt("KEY_MINUTE", 55), 1);
        } else {
            AlarmScheduler.getInstance(context).setAlarm(preferences.getInt("KEY_HOUR", 11), preferences.getInt("KEY_MINUTE", 55), 0);
        }

        // The alarm has already been rescheduled at this point, so an offline run still sets up
        // the next attempt and only shows the failure notification.
        if (CommonClass.checkInternet(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ComponentName componentName = new ComponentName(context, UpdateJob.class);
                // Uses the fixed job ID 17017. Cancelling it first means any earlier pending
                // update job is replaced rather than run twice.
                JobInfo.Builder builder = new JobInfo.Builder(17017, componentName);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                // If UpdateJob asks to be rescheduled, retries back off linearly starting at
                // 120000 ms (2 minutes).
                builder.setBackoffCriteria(120000L, JobInfo.BACKOFF_POLICY_LINEAR);
                // Not persisted, so a pending job does not survive a device reboot.
                builder.setPersisted(false);
                builder.setMinimumLatency(1000L);
                // The job is eligible after 1 s and runs by 3 s at the latest, even if the network
                // constraint is still unmet at that point.
                builder.setOverrideDeadline(3000L);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.cancel(17017);
                    jobScheduler.schedule(builder.build());
                }
            } else {
                // Before API 21 there is no JobScheduler, so AutoUpdateService is stopped and
                // started again directly from here.
                Intent intent = new Intent(context, AutoUpdateService.class);
                context.stopService(intent);
                context.startService(intent);
            }
        } else {
            showUpdateFailed(context, context.getString(R.string.updateFailed));
        }
    }

    public void showUpdateFailed(Context context, String message) {
        // Looks up its own NotificationManager instead of using the field, so it only needs a
        // Context.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = NotificationChannels.buildAccidentNotification("App update failed.", "Internet error", message, context, notificationManager);
        builder.setSmallIcon(android.R.drawable.ic_delete);
        builder.setOngoing(false);
        notificationManager.notify(failureNotificationId, builder.build());
    }

    /**
     * handler must already be set by onReceive. The runnable is kept in updateRunnable and runs on
     * the handler's thread.
     */
    public void postUpdate(final Context context) {
        updateRunnable = () -> runUpdate(context);
        handler.post(updateRunnable);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The Handler binds to the current thread's Looper. For a manifest receiver that is the
        // main thread, so runUpdate and finish both run there.
        handler = new Handler();
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        updatePreferences = PreferenceManager.getDefaultSharedPreferences(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = NotificationChannels.buildAccidentNotification("Check App Updates", "Downloading...", "", context, notificationManager);
        notificationBuilder.setSmallIcon(android.R.drawable.ic_popup_reminder);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        notificationBuilder.setVibrate(null);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_EMAIL);
        notificationBuilder.setContentTitle("Update.. ");
        notificationBuilder.setSubText("service");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // A maximum of 100 with indeterminate set to true shows an animated bar with no real
        // percentage.
        notificationBuilder.setProgress(100, 0, true);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        if (powerManager != null) {
            // The screen-dim lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. The 120000 ms
            // timeout frees it after 2 minutes even if dismissNotificationAndRelease never runs.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
            wakeLock.acquire(120000L);
        }

        // 4000 ms after onReceive, the progress notification goes and the update is posted; the
        // broadcast stays pending until that update has run, so the process is kept for it.
        final PendingResult pendingResult = goAsync();
        new Handler().postDelayed(() -> {
            dismissNotificationAndRelease(context);
            // finish is posted to the same handler right after runUpdate was queued. The queue
            // runs in order, so finish runs once runUpdate has returned.
            handler.post(pendingResult::finish);
        }, 4000);
    }
}
