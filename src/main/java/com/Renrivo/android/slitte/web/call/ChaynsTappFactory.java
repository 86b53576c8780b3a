package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.EnumSet;
import java.util.Map;

/** Tapp calls: the tapp-action and mail callbacks, and the page's lifecycle callbacks (back, refresh, visibility, close, admin). */
public class ChaynsTappFactory implements All {

    private static final EnumSet<ChaynsWebViewCallback> KEYS = EnumSet.of(
            ChaynsWebViewCallback.BACK_BUTTON, ChaynsWebViewCallback.REFRESH_REQUESTED,
            ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, ChaynsWebViewCallback.CLOSE_INTERNAL,
            ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, ChaynsWebViewCallback.ADMIN_SWITCH);

    private final IChaynsWebView webView;

    public ChaynsTappFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(final BaseCall call) {
        if (call instanceof SetActionCallbackCall) {
            // Each action delivered to this callback answers the same call with the action's
            // parameters.
            Callback<Map<String, Object>> actionCallback = new Callback<Map<String, Object>>() {
                @Override
                public void callback(Map<String, Object> params) {
                    call.answer(webView, params);
                }
            };
            SetActionCallbackCall.ActionTypes type = ((SetActionCallbackCall) call).getType();
            // A missing type counts as TAPP. Every other type gets its own callback slot.
            if (type == null || type == SetActionCallbackCall.ActionTypes.TAPP) {
                webView.getWebView().setTappActionCallback(actionCallback);
            } else {
                webView.getWebView().setActionCallback(actionCallback, type);
            }
            return true;
        }
        // Lifecycle registrations are stored as they are; other types are left unhandled.
        if (call instanceof RegisterCallbackCall && KEYS.contains(((RegisterCallbackCall) call).getType())) {
            ((RegisterCallbackCall) call).register(webView);
            return true;
        }
        return false;
    }
}
