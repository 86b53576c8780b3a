package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;

/** Login result handed to the page's LOGIN callback. */
public class TobitLoginResponse {

    /**
     * Gson sends the state by constant name and leaves out a null webToken.
     */
    private final TobitLoginCall.STATES state;
    private final String webToken;

    public TobitLoginResponse(TobitLoginCall.STATES state, String webToken) {
        this.state = state;
        this.webToken = webToken;
    }
}
