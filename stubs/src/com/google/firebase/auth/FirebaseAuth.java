/*
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here). Plain: a sign-in
 * with a non-empty custom token succeeds at once and makes that token's holder the current user;
 * an empty token fails. Tasks come from the real play-services-tasks.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("empty custom token"));
        }
        // The trimmed token becomes the uid; real sign-in takes the uid from the verified token.
        final FirebaseUser user = new FirebaseUser(token.trim());
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public void signOut() {
        currentUser = null;
    }
}
