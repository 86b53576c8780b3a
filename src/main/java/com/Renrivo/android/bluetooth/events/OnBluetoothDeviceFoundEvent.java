package com.Renrivo.android.bluetooth.events;

import com.google.gson.Gson;

import java.io.Serializable;

/** A Bluetooth LE scan found a device. */
public class OnBluetoothDeviceFoundEvent {

    private final Device device;

    /**
     * Nothing here checks the device for null.
     */
    public OnBluetoothDeviceFoundEvent(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    /** One scanned device as the page receives it. */
    public static class Device implements Serializable {

        private final String name;
        private final String macAddress;
        private final int rssi;

        public Device(String name, String macAddress, int rssi) {
            this.name = name;
            this.macAddress = macAddress;
            this.rssi = rssi;
        }

        public String toJSON() {
            // The JSON keys are the field names name, macAddress and rssi. Gson leaves out a null
            // name or address.
            return new Gson().toJson(this);
        }
    }
}
