package com.Renrivo.android.slitte.events;

/** A picture was chosen and uploaded; its URL goes to the page. */
public class OnChoosePictureEvent {

    private final String url;

    /**
     * Immutable; the URL is stored as given, without checks.
     */
    public OnChoosePictureEvent(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
