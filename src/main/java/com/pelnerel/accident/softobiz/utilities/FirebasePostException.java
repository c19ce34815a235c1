/*
 * Sends a handled exception to Crashlytics as a non-fatal report; the app keeps running, and the
 * caller still decides how to recover.
 */
package com.pelnerel.accident.softobiz.utilities;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports a caught exception to Crashlytics, so that failures that the app handles are still seen.
 */
public class FirebasePostException {

    public static void POSTEXCEPTION(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }
}
