/*
 * On each broadcast, builds a fresh TrackerServiceManager and asks it to check whether tracking
 * must be restarted.
 */
package com.pelnerel.accident.LiveTracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckStopServiceReciever extends BroadcastReceiver {
    TrackerServiceManager manager;

    @Override
    public void onReceive(Context context, Intent intent) {
        manager = new TrackerServiceManager(context);
        manager.checkTrackingRestartAgain();
    }
}
