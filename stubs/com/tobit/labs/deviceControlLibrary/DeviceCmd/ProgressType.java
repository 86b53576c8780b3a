// Stand-in for the com.tobit.labs device-control library (a device): the phases a command reports.
package com.tobit.labs.deviceControlLibrary.DeviceCmd;

public enum ProgressType {
    ON_SCAN_STARTED,
    ON_DEVICE_FOUND,
    ON_DEVICE_UPDATED,
    ON_CONNECTING,
    ON_CONNECTED,
    ON_CONNECTION_READY,
    ON_ACTION_FINISHED,
    ON_COMMAND_FINISHED,
    ON_COMMAND_ERROR
}
