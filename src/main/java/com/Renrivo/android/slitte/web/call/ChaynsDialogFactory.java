package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.DialogAnswerCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.WebDialog;

/** Dialog calls: the answer of the WebDialog page, taken only from the dialog's own web view. */
public class ChaynsDialogFactory implements All {

    private final IChaynsWebView webView;

    public ChaynsDialogFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (!(call instanceof DialogAnswerCall)) {
            return false;
        }
        ChaynsWebView dialogWebView = WebDialog.getInstance().getWebViewDialog();
        // Only the web view shown in the current WebDialog may answer it. With no dialog open, or
        // a call from any other web view, the call is left unhandled.
        if (dialogWebView == null || dialogWebView.getChaynsCalls() != webView) {
            return false;
        }
        WebDialog.getInstance().onDialogAnswer(((DialogAnswerCall) call).getResult());
        return true;
    }
}
