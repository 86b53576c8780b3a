package com.Renrivo.android.slitte.events;

import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;

/** A login finished. */
public class OnLoggedInEvent {

    private final TobitLoginCall.STATES loginState;

    /**
     * LoginManager.login posts SUCCESS, FAILED or ALREADY_LOGGED_IN.
     */
    public OnLoggedInEvent(TobitLoginCall.STATES loginState) {
        this.loginState = loginState;
    }

    public TobitLoginCall.STATES getLoginState() {
        return loginState;
    }
}
