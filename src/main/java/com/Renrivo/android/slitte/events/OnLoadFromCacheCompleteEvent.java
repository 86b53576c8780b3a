package com.Renrivo.android.slitte.events;

import android.webkit.WebView;

/** A page was served from the cache; it is loaded again once online. */
public class OnLoadFromCacheCompleteEvent {

    private final WebView webView;
    private final String url;

    /**
     * Carries the WebView itself, so the page is reloaded in that same view. Holding the event
     * keeps the view reachable.
     */
    public OnLoadFromCacheCompleteEvent(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    public WebView getWebView() {
        return webView;
    }

    public String getURL() {
        return url;
    }
}
