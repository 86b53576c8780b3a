// Stand-in for the com.tobit.labs device-control library (a device): Bluetooth match modes.
package com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

public enum BleMatchMode {
    AGGRESSIVE
}
