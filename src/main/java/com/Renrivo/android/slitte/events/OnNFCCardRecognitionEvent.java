package com.Renrivo.android.slitte.events;

/** An NFC card appeared or disappeared; the event itself is handed to the page. */
public class OnNFCCardRecognitionEvent {

    private final boolean isConnected;

    /**
     * True when a card appeared, false when it disappeared.
     */
    public OnNFCCardRecognitionEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }
}
