package com.Renrivo.android.slitte.web.call;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.qrscanner.QRScannerActivity;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * QR calls: QRScanCall opens the scanner; its result comes back through SlitteActivity.onActivityResult
 * (QR_SCAN_REQUEST_CODE) to the current page, or else through BaseNavigationManager.onActivityResult to
 * the codes web view, and the asking page's QR_CODE_ADVANCED callback answers the call (null for a
 * cancelled scan).
 */
public class ChaynsQRCodeFactory implements All {

    public static final int QR_SCAN_REQUEST_CODE = 6;

    private final IChaynsWebView webView;

    public ChaynsQRCodeFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        if (!(call instanceof QRScanCall)) {
            return false;
        }
        // Set before the scanner starts, so the result always finds this call's callback.
        webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, response -> call.answer(webView, scanResult(response)));
        Activity activity = webView.getActivity();
        activity.startActivityForResult(new Intent(activity, QRScannerActivity.class), QR_SCAN_REQUEST_CODE);
        return true;
    }

    /**
     * A response without a QR code, meaning a cancelled scan, becomes a null answer. Any other
     * response, of any class, passes through unchanged.
     */
    private static Object scanResult(Object response) {
        if (response instanceof QRScanCall.QRScanCallResponse && ((QRScanCall.QRScanCallResponse) response).getQrCode() == null) {
            return null;
        }
        return response;
    }
}
