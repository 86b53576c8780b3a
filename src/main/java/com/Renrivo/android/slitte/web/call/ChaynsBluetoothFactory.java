package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.RegisterCallbackCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.BluetoothManagerOld;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

/**
 * Bluetooth calls: BLUETOOTH starts the LE scan, BLUETOOTH_CONNECT connects to "address",
 * BLUETOOTH_WRITE writes "data" to it, BLUETOOTH_ENABLED asks the user to switch Bluetooth on.
 */
public class ChaynsBluetoothFactory implements All {

    private final IChaynsWebView webView;

    public ChaynsBluetoothFactory(IChaynsWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean handle(BaseCall call) {
        // Also returns false for the types below when the address or data is missing.
        if (!(call instanceof RegisterCallbackCall)) {
            return false;
        }
        RegisterCallbackCall register = (RegisterCallbackCall) call;
        ChaynsWebViewCallback type = register.getType();
        if (type == ChaynsWebViewCallback.BLUETOOTH) {
            // The page's callback is registered before the action starts, so events arising at
            // once find it.
            register.register(webView);
            // enableBluetoothScan ignores a repeated enable, so a second BLUETOOTH call does not
            // restart the scan.
            webView.enableBluetoothScan(true);
        } else if (type == ChaynsWebViewCallback.BLUETOOTH_CONNECT && register.getAddress() != null) {
            register.register(webView);
            BluetoothManagerOld.getInstance().connect(register.getAddress());
        } else if (type == ChaynsWebViewCallback.BLUETOOTH_WRITE && register.getAddress() != null && register.getData() != null) {
            register.register(webView);
            BluetoothManagerOld.getInstance().write(register.getAddress(), register.getData());
        } else if (type == ChaynsWebViewCallback.BLUETOOTH_ENABLED) {
            register.register(webView);
            BluetoothManager.getInstance().requestEnable(webView.getActivity());
        } else {
            return false;
        }
        return true;
    }
}
