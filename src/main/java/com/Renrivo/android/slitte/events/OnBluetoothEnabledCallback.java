package com.Renrivo.android.slitte.events;

/** The "enable Bluetooth" request finished. */
public class OnBluetoothEnabledCallback {
}
