// Stand-in for Firebase's InstanceIdResult (firebase-iid; no registry serves it).
package com.google.firebase.iid;

public interface InstanceIdResult {

    /**
     * Firebase's interface also declares getId().
     */
    String getToken();
}
