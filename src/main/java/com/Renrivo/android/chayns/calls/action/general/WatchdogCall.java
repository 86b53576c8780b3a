package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Sets the page's watchdog; an ongoing one keeps its callback across a web view reset. */
public class WatchdogCall extends BaseCall {

    public static final int ACTION = 6;

    /**
     * Null when the page sends no options, so check it before reading isOngoing.
     */
    private WatchDogOptions options;

    public WatchDogOptions getOptions() {
        return options;
    }

    public static class WatchDogOptions {

        private boolean ongoing;

        public boolean isOngoing() {
            return ongoing;
        }
    }
}
