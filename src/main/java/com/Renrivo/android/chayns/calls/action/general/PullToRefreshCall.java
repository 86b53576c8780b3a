package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Switches pull-to-refresh of the page's view on or off. */
public class PullToRefreshCall extends BaseCall {

    public static final int ACTION = 11;

    /**
     * Absent means false, so a call without this flag switches pull-to-refresh off.
     */
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }
}
