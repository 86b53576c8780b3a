package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.slitte.web.ChaynsLocationWebView;

/** Screen recording of the current site web view (one for the app); the app records nothing yet. */
public class ChaynsScreenRecordingFactory {

    /**
     * Created eagerly; the app has only this one instance.
     */
    private static final ChaynsScreenRecordingFactory INSTANCE = new ChaynsScreenRecordingFactory();

    private ChaynsScreenRecordingFactory() {
    }

    public static ChaynsScreenRecordingFactory getInstance() {
        return INSTANCE;
    }

    /** Nothing records, so the web view is not kept. */
    public void setCurrentChaynsLocationWebview(ChaynsLocationWebView webView) {
    }
}
