package com.Renrivo.android.bluetooth.events;

/** A Bluetooth LE scan, connection or write failed. */
public class OnBluetoothErrorEvent {

    private final String error;

    /**
     * The error text is passed on as given, null included.
     */
    public OnBluetoothErrorEvent(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
