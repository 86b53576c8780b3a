package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Console errors of the page that contain "text" are answered to the page. */
public class AddErrorListenerCall extends BaseCall {

    public static final int ACTION = 7;

    /**
     * Null when the page sends no text.
     */
    private String text;

    public String getText() {
        return text;
    }

    public static class AddErrorListenerCallResponse {

        /**
         * Gson sends these fields under their names, so renaming one changes the JSON the page
         * receives.
         */
        private final int lineNumber;
        private final int column;
        private final String sourceId;
        private final String message;

        public AddErrorListenerCallResponse(int lineNumber, int column, String sourceId, String message) {
            this.lineNumber = lineNumber;
            this.column = column;
            this.sourceId = sourceId;
            this.message = message;
        }
    }
}
