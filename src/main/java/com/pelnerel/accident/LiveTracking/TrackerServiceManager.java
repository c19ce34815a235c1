/*
 * Restarts the tracker only while the liveTracking preference is on, so switching it off ends the
 * cycle of restarts and checks.
 */
package com.pelnerel.accident.LiveTracking;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Starts TrackerService again while the "liveTracking" preference is on; the service's restart
 * broadcast (CheckStopServiceReciever) and its check job (TrackerJobService) come here.
 */
public class TrackerServiceManager {
    private final Context context;

    public TrackerServiceManager(Context context) {
        this.context = context;
    }

    public void checkTrackingRestartAgain() {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("liveTracking", false)) {
            Intent intent = new Intent(context, TrackerService.class);
            // From Android 8 a service started from the background needs startForegroundService,
            // which obliges TrackerService to call startForeground soon after. Earlier versions
            // use a plain start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }
}
