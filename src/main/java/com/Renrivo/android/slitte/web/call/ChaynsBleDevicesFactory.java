package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.BaseCall;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.tobit.labs.deviceControlLibrary.DeviceControlApp;

/** BLE device calls of a page: lock actions, run by ChaynsBleLockFactoryV2 through one DeviceControlApp. */
public class ChaynsBleDevicesFactory implements All {

    private final IChaynsWebView chaynsWebView;
    private ChaynsBleLockFactoryV2 bleLockFactory;
    private DeviceControlApp deviceControlApp;

    public ChaynsBleDevicesFactory(IChaynsWebView chaynsWebView) {
        this.chaynsWebView = chaynsWebView;
    }

    @Override
    public boolean handle(BaseCall call) {
        // Returning false tells the caller this factory did not handle the call.
        if (!(call instanceof BleLockActionCall)) {
            return false;
        }
        final BleLockActionCall bleLockActionCall = (BleLockActionCall) call;
        // The lock factory is created on the first lock call and reused for later ones.
        if (bleLockFactory == null) {
            bleLockFactory = new ChaynsBleLockFactoryV2(this);
        }
        bleLockFactory.sendBleLockAction(new Callback<BleLockActionCall.BleLockActionResult>() {
                    @Override
                    public void callback(BleLockActionCall.BleLockActionResult result) {
                        // The result is answered to the page that made the call.
                        bleLockActionCall.answer(chaynsWebView, result);
                    }
                },
                bleLockActionCall.getLockType(),
                bleLockActionCall.getMultiSearchType(),
                bleLockActionCall.getLockId(),
                bleLockActionCall.getLockName(),
                bleLockActionCall.isSetUnlockKey(),
                bleLockActionCall.isUnlock(),
                bleLockActionCall.isDisconnect(),
                bleLockActionCall.getRequestBody(),
                bleLockActionCall.getAutoUnlockOnLowBattery(),
                bleLockActionCall.isGetStatus(),
                bleLockActionCall.isUseQaBackend());
        // Returns true once the action is sent. The result arrives later through the callback.
        return true;
    }

    /**
     * synchronized so concurrent first calls share one DeviceControlApp.
     */
    public synchronized DeviceControlApp getDeviceControlAppInstance() {
        if (deviceControlApp == null) {
            deviceControlApp = new DeviceControlApp();
        }
        return deviceControlApp;
    }
}
