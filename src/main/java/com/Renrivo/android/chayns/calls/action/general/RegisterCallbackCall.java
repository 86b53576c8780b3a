package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * A page registers its callback function for one ChaynsWebViewCallback key ("type", the key's name);
 * the factory of the key's domain handles it. Some keys take a parameter: "address" (BLUETOOTH_CONNECT,
 * BLUETOOTH_WRITE), "data" (BLUETOOTH_WRITE), "permission" (REQUEST_PERMISSION).
 */
public class RegisterCallbackCall extends BaseCall {

    public static final int ACTION = 1;

    /**
     * Gson sets null both for a missing type and for a name that matches no constant.
     */
    private ChaynsWebViewCallback type;
    private String address;
    private String data;
    private PermissionManager.PERMISSIONS permission;

    public ChaynsWebViewCallback getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getData() {
        return data;
    }

    public PermissionManager.PERMISSIONS getPermission() {
        return permission;
    }

    /** Every value the app hands to the key's callback is answered to the page. */
    public void register(IChaynsWebView webView) {
        // The registered callback holds this call and the web view for as long as the web view
        // keeps it.
        webView.setCallback(type, value -> answer(webView, value));
    }
}
