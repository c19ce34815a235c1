/*
 * Makes the owning SubmitService run its pending work when connectivity comes back, and tells it
 * to drop its internet check when a network is lost. There are two paths. On API 21+, a
 * NetworkCallback registered in the constructor calls checkPossibility from onAvailable and
 * removeInternetCheck from onLost. When onReceive gets a broadcast, it calls checkPossibility only
 * if both CommonClass connectivity checks pass. The other callback methods only log.
 */
package com.pelnerel.accident.amazon_s3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.pelnerel.accident.softobiz.utilities.CommonClass;

public class InternetConnectionReciever extends BroadcastReceiver {
    SubmitService mSubmitService;
    ConnectivityManager mConnectivityManager;
    CommonClass mCommonClass;
    /**
     * Holds the callback instance that was registered, so the same object can later be passed to
     * unregisterNetworkCallback.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback;

    /**
     * Needs a SubmitService because it is used three ways: as the Context for CommonClass, as the
     * source of the ConnectivityManager, and as the target of every resume and removal call.
     */
    public InternetConnectionReciever(SubmitService submitService) {
        this.mSubmitService = submitService;
        mCommonClass = new CommonClass(submitService);
        mConnectivityManager = (ConnectivityManager) submitService.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Below API 21 no callback is registered, so only broadcasts delivered to onReceive can
        // trigger checkPossibility.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request is built with no settings added, so the callback follows whichever
            // networks the builder's defaults match.
            NetworkRequest request = builder.build();
            mConnectivityManager.registerNetworkCallback(request,
                    mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onLosing(Network network, int maxMsToLive) {
                            super.onLosing(network, maxMsToLive);
                            Log.e("onLosing", "onLosing" + network.toString() + " " + maxMsToLive);
                        }

                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            // Unlike onReceive, this path resumes work as soon as any matching
                            // network appears, without the CommonClass reachability checks.
                            checkPossibility();
                            Log.e("onAvailable", "onAvailable");
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            super.onCapabilitiesChanged(network, networkCapabilities);
                            Log.e("onCapabilitiesChanged", "onCapabilitiesChanged" + network.toString() +
                                    " " + networkCapabilities.getLinkDownstreamBandwidthKbps()
                                    + " " + networkCapabilities.getLinkUpstreamBandwidthKbps());
                        }

                        @Override
                        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                            super.onLinkPropertiesChanged(network, linkProperties);
                            Log.e("onCapabilitiesChanged", "onCapabilitiesChanged" + network.toString() +
                                    " " + linkProperties.getLinkAddresses() +
                                    " " + linkProperties.getDnsServers());

                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            // A lost network only removes the service's internet check. It does
                            // not cancel work that has already started.
                            mSubmitService.removeInternetCheck();
                            Log.e("onLost", "onLosing" + network.toString());
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            Log.e("onUnavailable", "onUnavailable");
                        }
                    });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("internet>", intent.getAction());
        // Both checks must be true. Because of short-circuit evaluation, isOnline is not called
        // when checkInternetConnection returns false.
        if (mCommonClass.checkInternetConnection() && mCommonClass.isOnline()) {
            checkPossibility();
        }
    }

    /**
     * The single resume entry point shared by the network callback and the broadcast path. It
     * delegates entirely to the service.
     */
    public void checkPossibility() {
        mSubmitService.executePendingTask();
    }
}
