package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;
import android.webkit.WebView;

/** The action-bar caption button that a tapp's web content defined, per tapp id. */
public class ActionBarWebButtonManager {

    private static final ActionBarWebButtonManager INSTANCE = new ActionBarWebButtonManager();

    private final SparseArray<WebButtonDataHolder> items = new SparseArray<>();

    private ActionBarWebButtonManager() {
    }

    public static ActionBarWebButtonManager getInstance() {
        return INSTANCE;
    }

    /**
     * One button per tapp id; a second put for the same id replaces the first.
     */
    public void putItem(int tappId, WebButtonDataHolder holder) {
        items.put(tappId, holder);
    }

    public void removeItem(int tappId) {
        items.remove(tappId);
    }

    /** One caption button: its label, the page's JS method it calls and the web view it belongs to. */
    public class WebButtonDataHolder {
        public String strButtonText;
        public String strMethodeName;
        public WebView webView;
    }
}
