/*
 * Stand-in for Play services location's SettingsClient: the settings are satisfied when, for each
 * request, one of the providers its priority uses is enabled. Otherwise it fails with
 * SETTINGS_CHANGE_UNAVAILABLE, as the stand-in cannot offer to turn location on.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static String[] providers(int priority) {
        return priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean usable = true;
        for (LocationRequest locationRequest : request.requests) {
            usable &= anyEnabled(providers(locationRequest.priority));
        }
        if (!usable) {
            // Always a plain ApiException, never a ResolvableApiException, so a caller's
            // resolution branch never runs; the real client uses RESOLUTION_REQUIRED when the user
            // can turn location on.
            return Tasks.forException(new ApiException(new Status(
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "Location is off")));
        }
        boolean present = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                || manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        return Tasks.forResult(new LocationSettingsResponse(new LocationSettingsStates(present,
                anyEnabled(providers(LocationRequest.PRIORITY_HIGH_ACCURACY)))));
    }

    private boolean anyEnabled(String[] providers) {
        for (String provider : providers) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }
}
