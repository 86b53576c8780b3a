package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;

/**
 * Page loading of a ChaynsWebView: loading and error flags, an error page when the main page fails
 * (its tab then counts as not loaded, so the network's return reloads it), a timeout for pages that
 * load too long, and the codes API after every good load.
 */
public class ChaynsWebViewClient extends WebViewClient {

    /**
     * The timeout is 30 s from the start of a page load.
     */
    private static final long LONG_LOAD_TIMEOUT_MS = 30000L;

    private final Activity activity;
    private final ChaynsWebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending timeout.
     */
    private final Runnable longLoadTimeout = this::onLongLoadTimeout;

    private boolean errorWhileLoading;
    private boolean errorPagePending;
    private boolean disableErrorPage;
    private boolean disableLongLoadTimeout;

    public ChaynsWebViewClient(Activity activity, ChaynsWebView webView, View view) {
        this.activity = activity;
        this.webView = webView;
    }

    public boolean getErrorWhileLoading() {
        return errorWhileLoading;
    }

    public void setDisableErrorPage(boolean disableErrorPage) {
        this.disableErrorPage = disableErrorPage;
    }

    public void setDisableLongLoadTimeout(boolean disableLongLoadTimeout) {
        this.disableLongLoadTimeout = disableLongLoadTimeout;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // This skips the start of the error page itself, so it neither clears errorWhileLoading
        // nor arms a timeout.
        if (errorPagePending) {
            errorPagePending = false;
            return;
        }
        errorWhileLoading = false;
        webView.setWebViewLoading(true);
        // The old timeout is cleared before posting, so at most one is pending.
        handler.removeCallbacks(longLoadTimeout);
        if (!disableLongLoadTimeout) {
            handler.postDelayed(longLoadTimeout, LONG_LOAD_TIMEOUT_MS);
        }
    }

    /** slitte:// links of the page (show/hide its back button) are handled here, never loaded. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.toLowerCase().startsWith("slitte://")) {
            webView.initURLTabBackEvent(url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // This also runs for the error page. errorWhileLoading is still true then, so the callback
        // gets false and no codes API is injected.
        handler.removeCallbacks(longLoadTimeout);
        webView.setWebViewLoading(false);
        webView.callWebviewLoadedCallback(!errorWhileLoading);
        if (!errorWhileLoading) {
            webView.injectChaynsCodeAPI();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failed subresources such as images or scripts do not count as a page error.
        if (request.isForMainFrame()) {
            onMainFrameError(request.getUrl().toString());
        }
    }

    private void onLongLoadTimeout() {
        // A page that finished in the meantime is left alone.
        if (webView.isWebViewLoading()) {
            webView.stopLoading();
            onMainFrameError(webView.getUrl());
        }
    }

    private void onMainFrameError(String failingUrl) {
        errorWhileLoading = true;
        // Marking the tab's URL as not loaded makes it load again later.
        if (webView.getTag() instanceof Tab) {
            ((Tab) webView.getTag()).setUrlLoaded(false);
        }
        handler.removeCallbacks(longLoadTimeout);
        // With the error page disabled, the failed page stays, but errorWhileLoading still reports
        // the error.
        if (!disableErrorPage) {
            errorPagePending = true;
            // The failed URL serves as base and history URL, so the error page stands under the
            // address that failed.
            webView.loadDataWithBaseURL(failingUrl, activity.getString(R.string.web_error_page), "text/html", "UTF-8", failingUrl);
        }
    }

    /** Lets the page set the height of its web view. */
    public static class WebViewResizer {

        private final Context context;
        private final ChaynsWebView webView;

        public WebViewResizer(Context context, ChaynsWebView webView) {
            this.context = context;
            this.webView = webView;
        }

        /** @param height CSS pixels */
        @JavascriptInterface
        public void resize(final float height) {
            // JavascriptInterface methods run on a background thread, so the layout change is
            // posted to the view.
            webView.post(() -> {
                ViewGroup.LayoutParams params = webView.getLayoutParams();
                if (params != null) {
                    // CSS pixels times density, truncated. For example, 300 at density 2.75 gives
                    // 825 px.
                    params.height = (int) (height * context.getResources().getDisplayMetrics().density);
                    webView.setLayoutParams(params);
                }
            });
        }
    }
}
