/*
 * Job run by JobScheduler that, on each run, asks a new TrackerServiceManager to check whether
 * tracking must restart, then reports the job as finished.
 */
package com.pelnerel.accident.LiveTracking;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class TrackerJobService extends JobService {
   TrackerServiceManager manager;
    public TrackerJobService() {
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.e("WillCheckAfter 30 min","isAvailable");


        manager = new TrackerServiceManager(getApplicationContext());
        manager.checkTrackingRestartAgain();

        // The check is done above, so the job is finished on return.
        return false;
    }

    /**
     * Returning true asks the scheduler to reschedule the job if the system stops it before it
     * finishes.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
