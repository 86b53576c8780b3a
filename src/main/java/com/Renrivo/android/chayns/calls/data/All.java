package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.BaseCall;

/** Handles page calls: ChaynsCalls and every factory that answers calls. */
public interface All {

    /** @return true when the call was handled */
    boolean handle(BaseCall call);
}
