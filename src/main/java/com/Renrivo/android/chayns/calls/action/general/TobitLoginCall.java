package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Starts the login; the page gets a TobitLoginResponse when it finished. */
public class TobitLoginCall extends BaseCall {

    public static final int ACTION = 5;

    /**
     * Sent to the page by constant name inside TobitLoginResponse.
     */
    public enum STATES {
        SUCCESS,
        ALREADY_LOGGED_IN,
        FAILED
    }
}
