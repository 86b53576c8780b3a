package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Payment page calls: registered on its web view as "chaynsPaymentCalls"; pages call chaynsPaymentCalls.jsonCall('{"action":n,"value":{...}}'). */
public class PaymentCallsInterface extends GeneralCallsInterface {

    /**
     * Pages reach this object only through this name, so it must stay in sync with their scripts.
     */
    public static final String NAME = "chaynsPaymentCalls";

    public PaymentCallsInterface(ChaynsCalls calls, IChaynsWebView webView) {
        super(calls, webView, NAME);
    }
}
