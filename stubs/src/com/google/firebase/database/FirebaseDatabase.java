/*
 * Stand-in for the Firebase Realtime Database (a remote service, not rebuilt here). Plain: one
 * in-memory tree per process; values written through DatabaseReference are kept at their path,
 * where the stand-in's own getValue() reads them back.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final Map<String, Object> values = new TreeMap<>();
    private long pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Empty body, so nothing is kept on disk, unlike Firebase, which persists data locally when
     * enabled.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    synchronized String nextPushKey() {
        return String.format("-%019d", ++pushCount);
    }
}
