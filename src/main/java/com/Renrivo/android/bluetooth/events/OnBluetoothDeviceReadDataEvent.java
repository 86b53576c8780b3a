package com.Renrivo.android.bluetooth.events;

/** Data arrived from a connected Bluetooth LE device. */
public class OnBluetoothDeviceReadDataEvent {

    private final String data;

    /**
     * The received data is passed on unchanged, null included.
     */
    public OnBluetoothDeviceReadDataEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
