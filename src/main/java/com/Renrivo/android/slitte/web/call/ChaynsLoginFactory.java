package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.LogoutCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Login calls: TobitLoginCall starts the login (LOGIN answers it), LogoutCall logs out; a page may also follow LOGIN and ACCESS_TOKEN_CHANGE. */
public class ChaynsLoginFactory implements All {

    private final IChaynsWebView webView;

    public ChaynsLoginFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (call instanceof TobitLoginCall) {
            // Set before the login starts, so the LOGIN response answers this call.
            webView.setCallback(ChaynsWebViewCallback.LOGIN, response -> call.answer(webView, response));
            LoginManager.Companion.getInstance().login(webView.getActivity(), false);
            return true;
        }
        if (call instanceof LogoutCall) {
            // Logout sends no answer to the call.
            LoginManager.Companion.getInstance().logout();
            return true;
        }
        if (call instanceof RegisterCallbackCall) {
            ChaynsWebViewCallback type = ((RegisterCallbackCall) call).getType();
            // The page only follows these two; any other registration type is left unhandled.
            if (type == ChaynsWebViewCallback.LOGIN || type == ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) {
                ((RegisterCallbackCall) call).register(webView);
                return true;
            }
        }
        return false;
    }
}
