// Stand-in for the com.tobit.labs device-control library (a device): Bluetooth scan modes.
package com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

public enum BleScanMode {
    LOW_LATENCY
}
