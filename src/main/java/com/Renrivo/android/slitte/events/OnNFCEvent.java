package com.Renrivo.android.slitte.events;

/** Switches NFC reading on or off. */
public class OnNFCEvent {

    private final boolean enable;

    /**
     * True switches reading on, false switches it off.
     */
    public OnNFCEvent(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
