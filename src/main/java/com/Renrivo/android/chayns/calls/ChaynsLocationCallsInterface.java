package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Site page calls: registered on its web view as "chaynsLocationCalls"; pages call chaynsLocationCalls.jsonCall('{"action":n,"value":{...}}'). */
public class ChaynsLocationCallsInterface extends GeneralCallsInterface {

    /**
     * Pages reach this object only through this name, so changing it breaks every page that calls
     * it.
     */
    public static final String NAME = "chaynsLocationCalls";

    public ChaynsLocationCallsInterface(ChaynsCalls calls, IChaynsWebView webView) {
        super(calls, webView, NAME);
    }
}
