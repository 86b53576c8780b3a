package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Registers the page for colour-mode changes (DESIGN_SETTING_CHANGE) instead of a reload. */
public class DesignSettingsChanged extends BaseCall {

    public static final int ACTION = 8;

    public static class DesignSettingsResponse {

        private final int colorMode;

        /**
         * Answered to the page as a JSON object with the single key colorMode.
         */
        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }
    }
}
