package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.speech.RecognizerIntent;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/** Device calls: speech to text (SPEECH_TO_TEXT) and runtime permissions (REQUEST_PERMISSION). */
public class ChaynsDeviceFactory implements All {

    /** Request code of the speech recognizer; its result goes to ChaynsWebView.fireSpeechToTextCallback. */
    public static final int SPEECH_TO_TEXT_REQUEST_CODE = 7;

    private final IChaynsWebView webView;

    public ChaynsDeviceFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (!(call instanceof RegisterCallbackCall)) {
            return false;
        }
        RegisterCallbackCall register = (RegisterCallbackCall) call;
        if (register.getType() == ChaynsWebViewCallback.SPEECH_TO_TEXT) {
            register.register(webView);
            // Free-form language model; the recognizer's result comes back to the activity with
            // SPEECH_TO_TEXT_REQUEST_CODE.
            webView.getActivity().startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), SPEECH_TO_TEXT_REQUEST_CODE);
        } else if (register.getType() == ChaynsWebViewCallback.REQUEST_PERMISSION && register.getPermission() != null) {
            register.register(webView);
            // The outcome is not answered to the call directly but posted as
            // OnRequestPermissionsChangedEvent, carrying whether the permission was granted.
            PermissionManager.checkPermission(webView.getActivity(), register.getPermission(),
                    granted -> EventBus.getInstance().post(new OnRequestPermissionsChangedEvent(granted)));
        } else {
            // Also reached by a REQUEST_PERMISSION call without a permission: nothing is
            // registered and no permission is checked.
            return false;
        }
        return true;
    }
}
