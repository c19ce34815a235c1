/*
 * Stand-in for Firebase's FirebaseApp (Firebase is not served here). Plain: it only records that
 * the app was initialised, so that the project's code runs.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    /**
     * Never returns null, unlike the real one without default options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
