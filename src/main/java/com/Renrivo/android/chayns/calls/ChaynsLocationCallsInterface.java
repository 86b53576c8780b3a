package com.Renrivo.android.chayns.calls;

import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Site page calls: registered on its web view as "chaynsLocationCalls"; pages call chaynsLocationCalls.jsonCall('{"action":n,"value":{...}}'). */
public class ChaynsLocationCallsInterface {

    public static final String NAME = "chaynsLocationCalls";

    private final ChaynsCalls calls;

    public ChaynsLocationCallsInterface(ChaynsCalls calls, IChaynsWebView webView) {
        this.calls = calls;
        webView.addJavascriptInterface(this, NAME);
    }

    @JavascriptInterface
    public void jsonCall(String json) {
        BaseCall call = ChaynsCalls.parse(json);
        if (call != null) {
            calls.handle(call);
        }
    }
}
