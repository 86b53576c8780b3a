// Stand-in for Firebase's FirebaseInstanceId (firebase-iid; no registry serves it).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Hands out one instance token until it is deleted; the next request then makes a new one. */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        final String current = token;
        return new Task<InstanceIdResult>(() -> current, null);
    }

    /**
     * Firebase's version blocks and may throw IOException; this one does neither.
     */
    public synchronized void deleteInstanceId() {
        token = null;
    }
}
