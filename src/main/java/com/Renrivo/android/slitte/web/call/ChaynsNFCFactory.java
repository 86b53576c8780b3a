package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.EnumSet;

/** NFC calls: a page listening for cards (NFC_RFID, NFC_PERSONID, NFC_RECOGNITION) switches NFC reading on. */
public class ChaynsNFCFactory implements All {

    /**
     * Only registrations for these types switch NFC reading on.
     */
    private static final EnumSet<ChaynsWebViewCallback> KEYS = EnumSet.of(
            ChaynsWebViewCallback.NFC_RFID, ChaynsWebViewCallback.NFC_PERSONID, ChaynsWebViewCallback.NFC_RECOGNITION);

    private final IChaynsWebView webView;

    public ChaynsNFCFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (!(call instanceof RegisterCallbackCall) || !KEYS.contains(((RegisterCallbackCall) call).getType())) {
            return false;
        }
        ((RegisterCallbackCall) call).register(webView);
        // Posted on every matching registration. Nothing in this class posts false.
        EventBus.getInstance().post(new OnNFCEvent(true));
        return true;
    }
}
