package com.Renrivo.android.chayns.calls;

import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;

/** General page calls: registered on its web view as "chaynsCalls"; pages call chaynsCalls.jsonCall('{"action":n,"value":{...}}'). */
public class GeneralCallsInterface {

    public static final String NAME = "chaynsCalls";

    private final All calls;

    public GeneralCallsInterface(All calls, ICallsWebview webView) {
        this(calls, webView, NAME);
    }

    protected GeneralCallsInterface(All calls, ICallsWebview webView, String name) {
        this.calls = calls;
        // Registers during construction, so each instance is reachable from the page as soon as it
        // exists.
        webView.addJavascriptInterface(this, name);
    }

    @JavascriptInterface
    public void jsonCall(String json) {
        BaseCall call = ChaynsCalls.parse(json);
        if (call != null) {
            calls.handle(call);
        }
    }
}
