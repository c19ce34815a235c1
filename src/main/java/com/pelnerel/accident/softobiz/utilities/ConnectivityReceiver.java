/*
 * Turns each connectivity broadcast into an internet check that runs off the main thread and
 * reports the result to one static listener. The receiver starts a NetworkCheckTask whose
 * background step treats only a connected or connecting Wi-Fi network as a candidate and confirms
 * it with a ping. The task's result step then calls the listener on the main thread.
 */
package com.pelnerel.accident.softobiz.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static and single, so whoever set it last receives every result; while it is null, results
     * are dropped.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        new NetworkCheckTask(context).execute();

    }

    class NetworkCheckTask extends AsyncTask<Void, Void, Boolean> {

        private final Context appContext;

        public NetworkCheckTask(Context context) {
            this.appContext = context;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isOnline = false;

            // Check if device is connected to a Wi-Fi network
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Mobile and other network types skip the ping and report false.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                // Ping test to confirm internet access
                isOnline = CommonClass.verifyInternet();
            }

            return isOnline;
        }

        @Override
        protected void onPostExecute(Boolean isOnline) {
            super.onPostExecute(isOnline);
            // onPostExecute runs on the main thread, so the listener can update UI directly.
            if (connectivityReceiverListener != null) {
                connectivityReceiverListener.onNetworkConnectionChanged(isOnline);
            }
        }
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
