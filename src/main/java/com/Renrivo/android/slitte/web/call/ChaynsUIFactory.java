package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.PullToRefreshCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.navigation.BaseNavigationManager;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** UI calls of one kind of web view: switching pull-to-refresh on or off. */
public class ChaynsUIFactory implements All {

    /**
     * Tells pullToRefresh which kind of web view the call came from.
     */
    public enum WebviewType {
        MAIN_WEBVIEW,
        CHAYNSLOCATION_WEBVIEW
    }

    private final IChaynsWebView webView;
    private final WebviewType type;

    public ChaynsUIFactory(IChaynsWebView webView, WebviewType type) {
        this.webView = webView;
        this.type = type;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (!(call instanceof PullToRefreshCall)) {
            return false;
        }
        Object tag = webView.getWebView().getTag();
        // -1 when the web view is not tagged with a Tab.
        int tappId = tag instanceof Tab ? ((Tab) tag).getTappID() : -1;
        BaseNavigationManager.getINSTANCE().pullToRefresh(((PullToRefreshCall) call).isEnabled(), type, tappId);
        return true;
    }
}
