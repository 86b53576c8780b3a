package com.Renrivo.android.slitte.events;

/** A runtime permission request finished. */
public class OnRequestPermissionsChangedEvent {

    private final boolean success;

    /**
     * One flag for the whole request; no per-permission result is kept.
     */
    public OnRequestPermissionsChangedEvent(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
