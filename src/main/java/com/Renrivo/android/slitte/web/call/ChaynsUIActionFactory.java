package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.action.general.WatchdogCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** UI action calls: the page's watchdog, its console-error listeners and its colour-mode callback. */
public class ChaynsUIActionFactory implements All {

    private final IChaynsWebView webView;

    public ChaynsUIActionFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (call instanceof WatchdogCall) {
            // The options are stored before the WATCHDOG callback that answers the call.
            webView.setWatchDog(((WatchdogCall) call).getOptions());
            webView.setCallback(ChaynsWebViewCallback.WATCHDOG, value -> call.answer(webView, value));
            return true;
        }
        if (call instanceof AddErrorListenerCall) {
            String text = ((AddErrorListenerCall) call).getText();
            // A listener without text is not handled, and nothing is added.
            if (text == null) {
                return false;
            }
            // Keyed by the text; a console error matching it answers this call.
            webView.getErrorListener().put(text, response -> call.answer(webView, response));
            return true;
        }
        if (call instanceof DesignSettingsChanged) {
            webView.setCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE, response -> call.answer(webView, response));
            return true;
        }
        return false;
    }
}
