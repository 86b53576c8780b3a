package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Handles no call yet. */
public class ChaynsAudioFactory {

    /**
     * The web view is not kept; this factory holds no state.
     */
    public ChaynsAudioFactory(IChaynsWebView webView) {
    }
}
