package com.Renrivo.android.chayns.calls;

import android.webkit.JavascriptInterface;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Payment page calls: registered on its web view as "chaynsPaymentCalls"; pages call chaynsPaymentCalls.jsonCall('{"action":n,"value":{...}}'). */
public class PaymentCallsInterface {

    public static final String NAME = "chaynsPaymentCalls";

    private final ChaynsCalls calls;

    public PaymentCallsInterface(ChaynsCalls calls, IChaynsWebView webView) {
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
