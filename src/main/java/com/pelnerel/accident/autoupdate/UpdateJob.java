/*
 * Job scheduled by AutoReciever under ID 17017 that starts the update once the system runs it.
 * onStartJob checks internet access. If it is available, AutoUpdateService is restarted, as a
 * foreground service on API 26+. If not, notification 805 reports the failure. Both paths call
 * jobFinished without asking for a retry.
 */
package com.pelnerel.accident.autoupdate;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pelnerel.accident.R;
import com.pelnerel.accident.softobiz.utilities.CommonClass;

import app.notification.NotificationChannels;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class UpdateJob extends JobService {
    public void showUpdateFailedNotification(JobParameters jobParameters, String message) {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = NotificationChannels.buildAccidentNotification("App Auto Update", "Please check your network settings.", message, getApplicationContext(), notificationManager);
        builder.setOngoing(false);
        notificationManager.notify(805, builder.build());
        // Passing false means no reschedule, so the backoff set in AutoReciever is not used on
        // this path.
        jobFinished(jobParameters, false);
    }

    public void startUpdateService(JobParameters jobParameters) {
        Intent intent = new Intent(getApplicationContext(), AutoUpdateService.class);

        // Stopping first means a running instance of AutoUpdateService is ended before the new
        // start request is sent.
        stopService(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a background start needs startForegroundService. The started service
            // must then call startForeground within the system's time limit.
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        jobFinished(jobParameters, false);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (CommonClass.checkInternet(getApplicationContext())) {
            startUpdateService(jobParameters);
        } else {
            showUpdateFailedNotification(jobParameters, getString(R.string.updateFailed));
        }
        // Returns false because all work has been handed off synchronously, and jobFinished has
        // already been called on both paths.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a job that is stopped early is not rescheduled.
        return false;
    }
}
