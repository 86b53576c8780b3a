package com.Renrivo.android.slitte.events;

/** A push message arrived; its JSON is forwarded to the pages. */
public class OnPushArrivedEvent {

    private final String pushMessage;

    /**
     * Holds the push as raw JSON text; this event does not parse it.
     */
    public OnPushArrivedEvent(String pushMessage) {
        this.pushMessage = pushMessage;
    }

    public String getPushMessage() {
        return pushMessage;
    }
}
