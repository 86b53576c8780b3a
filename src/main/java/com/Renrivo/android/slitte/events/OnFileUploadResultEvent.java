package com.Renrivo.android.slitte.events;

/** The upload of a file the page's file chooser picked finished. */
public class OnFileUploadResultEvent {

    private final Object response;

    /**
     * The response type is left open as Object, so receivers must check it before casting.
     */
    public OnFileUploadResultEvent(Object response) {
        this.response = response;
    }

    public Object getResponse() {
        return response;
    }
}
