package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Logs the user out; pages that follow ACCESS_TOKEN_CHANGE learn of it. */
public class LogoutCall extends BaseCall {

    /**
     * This call has no fields, but it must still carry an object value (even {}) to parse.
     */
    public static final int ACTION = 12;
}
