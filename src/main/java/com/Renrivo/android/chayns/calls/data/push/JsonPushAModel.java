package com.Renrivo.android.chayns.calls.data.push;

/** Maps a button of the push (-1 = tapping the notification) to an action type. */
public class JsonPushAModel {

    /**
     * There are no setters, so these are filled only by deserialization and are 0 when absent.
     */
    private int buttonId;
    private int actionType;

    public int getButtonId() {
        return buttonId;
    }

    public int getActionType() {
        return actionType;
    }
}
