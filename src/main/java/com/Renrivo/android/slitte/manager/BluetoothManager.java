package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;

/** Asks the user to switch Bluetooth on; the activity result (request code 16) posts OnBluetoothEnabledCallback. */
public class BluetoothManager {

    public static final int REQUEST_ENABLE_BLUETOOTH = 16;

    private static final BluetoothManager INSTANCE = new BluetoothManager();

    private BluetoothManager() {
    }

    public static BluetoothManager getInstance() {
        return INSTANCE;
    }

    public void requestEnable(Activity activity) {
        // The caller's onActivityResult must match REQUEST_ENABLE_BLUETOOTH (16) and then call
        // executeNativeBluetoothEnableCallback. Nothing here observes the result.
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    public void executeNativeBluetoothEnableCallback() {
        EventBus.getInstance().post(new OnBluetoothEnabledCallback());
    }
}
