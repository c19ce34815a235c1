/*
 * Stand-in for Firebase's Query: a reference with a limit on the children it reads.
 */
package com.google.firebase.database;

public class Query {
    final FirebaseDatabase database;
    final String path;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public void keepSynced(boolean keepSynced) {
    }

    /**
     * Ignores the limit, unlike Firebase's new, limited Query.
     */
    public Query limitToLast(int limit) {
        return this;
    }
}
