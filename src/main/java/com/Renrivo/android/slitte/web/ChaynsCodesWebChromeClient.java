package com.Renrivo.android.slitte.web;

import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

/** Chrome client of the codes web view: the codes page may use the device position. */
public class ChaynsCodesWebChromeClient extends WebChromeClient {

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants the position to every origin without a prompt. false means the grant is not
        // remembered.
        callback.invoke(origin, true, false);
    }
}
