package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Registers the page's tapp-action callback (type TAPP or none) or another action callback (MAIL). */
public class SetActionCallbackCall extends BaseCall {

    public static final int ACTION = 4;

    public enum ActionTypes {
        TAPP,
        MAIL
    }

    /**
     * Null both when absent and when the page sends a name that matches no constant.
     */
    private ActionTypes type;

    public ActionTypes getType() {
        return type;
    }
}
