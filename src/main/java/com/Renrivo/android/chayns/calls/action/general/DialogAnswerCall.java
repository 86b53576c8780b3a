package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.google.gson.JsonObject;

/** The answer of the dialog page shown by WebDialog. */
public class DialogAnswerCall extends BaseCall {

    public static final int ACTION = 9;

    /**
     * Kept as raw JSON for the handler to read. Null when the answer carries no result.
     */
    private JsonObject result;

    public JsonObject getResult() {
        return result;
    }
}
