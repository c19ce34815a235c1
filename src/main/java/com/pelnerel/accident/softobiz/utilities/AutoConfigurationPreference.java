package com.pelnerel.accident.softobiz.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.pelnerel.accident.AutoConfigurationActivity;

public class AutoConfigurationPreference  extends Preference {

    // Check if an App is installed or not.
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getContext().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }



    /**
     * Called when this Preference is clicked.
     * Opens the auto configuration screen if a QR code scanner is installed,
     * otherwise asks the user to install one.
     */
    @Override
    protected void onClick() {
        // The scanner package must be installed before the configuration screen opens; otherwise
        // only a toast is shown.
        if (appInstalledOrNot("com.google.zxing.client.android")) {
            Intent intent = new Intent(getContext(), AutoConfigurationActivity.class);
            getContext().startActivity(intent);
        }
        else {
            Toast.makeText(getContext(), "Please download and install QR Code scanning software!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This two-argument constructor is the one used when the preference is inflated from
     * preference XML.
     */
    public AutoConfigurationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
