package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.ChaynsLocationWebView;

/** Screen recording of the current site web view (one for the app). */
public class ChaynsScreenRecordingFactory {

    private static final ChaynsScreenRecordingFactory INSTANCE = new ChaynsScreenRecordingFactory();

    private ChaynsLocationWebView currentChaynsLocationWebview;

    private ChaynsScreenRecordingFactory() {
    }

    public static ChaynsScreenRecordingFactory getInstance() {
        return INSTANCE;
    }

    public void setCurrentChaynsLocationWebview(ChaynsLocationWebView webView) {
        currentChaynsLocationWebview = webView;
    }
}
