package com.Renrivo.android.slitte.data.model;

import com.google.gson.JsonElement;

/** Actions of a chayns code (CC). */
public class BeaconAction {

    public static class CCAction {

        /** The result of a chayns-code action from the scanner, delivered to a QR callback as it came. */
        public static class CCActionResultWrapper {

            /**
             * Kept as raw JSON, so a result of any shape passes through.
             */
            private final JsonElement result;

            public CCActionResultWrapper(JsonElement result) {
                this.result = result;
            }
        }
    }
}
