// Stand-in for the com.tobit.labs device-control library (a device): connection states of a device.
package com.tobit.labs.deviceControlLibrary.DeviceBle;

public enum DeviceConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONNECTION_READY
}
