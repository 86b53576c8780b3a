package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Handles no call yet. */
public class ChaynsFTLFactory {

    /**
     * Not an All handler, so it takes no call; the web view is not kept.
     */
    public ChaynsFTLFactory(IChaynsWebView webView) {
    }
}
