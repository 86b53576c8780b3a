package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;

/** The remote-lock backend's answer for one lock: base64 keys and the lock's device type. */
public class RemoteLockAuthResponse {

    private String unlockKey;
    private String newUnlockKey;
    private String authKey;
    /**
     * An int, so a response without a device type reads as 0 rather than null.
     */
    private int deviceType;

    public String getUnlockKey() {
        return unlockKey;
    }

    public String getNewUnlockKey() {
        return newUnlockKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return "RemoteLockAuthResponse{unlockKey=" + unlockKey + ", newUnlockKey=" + newUnlockKey
                + ", authKey=" + authKey + ", deviceType=" + deviceType + "}";
    }

    /**
     * Receives either the parsed response, with the isMultiDeviceSearch flag passed back alongside
     * it, or a BleLockException on failure.
     */
    public interface Callback {

        void onResponseReceived(boolean isMultiDeviceSearch, RemoteLockAuthResponse response);

        void onError(BleLockActionCall.BleLockActionResult.BleLockException bleLockException);
    }
}
