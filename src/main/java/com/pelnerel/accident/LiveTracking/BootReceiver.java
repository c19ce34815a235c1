/*
 * Restarts the live-tracking TrackerService after a reboot when the liveTracking preference is
 * set. onReceive reads the default preferences and checks that the broadcast is BOOT_COMPLETED. It
 * then starts the service in the way the platform level allows. Any other action is only logged,
 * and any exception is posted through FirebasePostException.
 */
package com.pelnerel.accident.LiveTracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelnerel.accident.softobiz.utilities.FirebasePostException;

public class BootReceiver extends BroadcastReceiver {

    SharedPreferences mSharedPreferences;
    Context mContext;

    @Override
    public void onReceive(Context context, final Intent intent) {
        try {
            mContext = context;
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // BOOT_COMPLETED starts tracking once per reboot, after the user has unlocked the
            // device and the preferences can be read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                //Device is rebooted
                if (mSharedPreferences.getBoolean("liveTracking", false)) {
                    Log.e("BootReciever", "LocationTop Service Start");
                    // From Android O a background app must use startForegroundService, and the
                    // service then has to call startForeground shortly after it starts.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        mContext.startForegroundService(new Intent(mContext, TrackerService.class));
                    } else {
                        mContext.startService(new Intent(mContext, TrackerService.class));
                    }
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                    Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                // Below N the same preference check applies, and startService is enough because
                // these levels come before O.
                if (mSharedPreferences.getBoolean("liveTracking", false)) {
                    //Device is rebooted
                    Log.e("BootReciever", "LocationTop Service Start");
                    mContext.startService(new Intent(mContext, TrackerService.class));
                }
            }

            Log.e("BootGet", "Boot>>" + intent.getAction());
        } catch (Exception e) {
            FirebasePostException.POSTEXCEPTION(e);
        }
    }
}
