package com.Renrivo.android.slitte.web.call;

import android.content.Intent;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Data calls: the page's file-chooser upload result (FILE_CHOOSER), an image to pick and upload
 * (UPLOAD_IMAGE, opens the picker) and server changes (DAVID_SERVER_CHANGE).
 */
public class ChaynsDataFactory implements All {

    /** Request code of the image picker; its result is uploaded and posted as OnChoosePictureEvent. */
    public static final int UPLOAD_IMAGE_REQUEST_CODE = 8;

    /**
     * The web view whose page made the call; callbacks are registered on it.
     */
    private final IChaynsWebView webView;

    public ChaynsDataFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        // Returning false marks the call as not handled here.
        if (!(call instanceof RegisterCallbackCall)) {
            return false;
        }
        RegisterCallbackCall register = (RegisterCallbackCall) call;
        ChaynsWebViewCallback type = register.getType();
        if (type == ChaynsWebViewCallback.FILE_CHOOSER || type == ChaynsWebViewCallback.DAVID_SERVER_CHANGE) {
            register.register(webView);
        } else if (type == ChaynsWebViewCallback.UPLOAD_IMAGE) {
            // Registered before the picker opens, so the callback already exists when the picked
            // image comes back.
            register.register(webView);
            webView.setIsChoosePicture(true);
            webView.getActivity().startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), UPLOAD_IMAGE_REQUEST_CODE);
        } else {
            // Any other callback type is left unhandled.
            return false;
        }
        return true;
    }
}
