package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Network calls: the page's connectivity listener (NETWORK_LISTENER). */
public class ChaynsNetworkFactory implements All {

    private final IChaynsWebView webView;

    public ChaynsNetworkFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        // Only NETWORK_LISTENER registrations are taken; every other call is left unhandled.
        if (!(call instanceof RegisterCallbackCall)
                || ((RegisterCallbackCall) call).getType() != ChaynsWebViewCallback.NETWORK_LISTENER) {
            return false;
        }
        ((RegisterCallbackCall) call).register(webView);
        return true;
    }
}
