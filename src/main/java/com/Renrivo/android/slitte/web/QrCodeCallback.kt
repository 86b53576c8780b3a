package com.Renrivo.android.slitte.web

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback

/** Default QR result handler of the codes web view: hands the scanned code to its codes API. */
class QrCodeCallback(private val codesWebView: ChaynsCodesWebView) : IValueCallback<Any?> {

    override fun callback(value: Any?) {
        // A null result reaches handleCode as JavaScript null, since Gson writes null as "null".
        ChaynsCodesHelper.forwardChaynsCode(codesWebView.context, codesWebView.chaynsWebView, value)
    }
}
