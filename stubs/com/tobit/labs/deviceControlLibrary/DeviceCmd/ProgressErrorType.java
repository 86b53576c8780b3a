// Stand-in for the com.tobit.labs device-control library (a device): error kinds with their numeric codes.
package com.tobit.labs.deviceControlLibrary.DeviceCmd;

public enum ProgressErrorType {
    UNHANDLED_EXCEPTION(1),
    INVALID_PARAMETER(2),
    DEVICE_NOT_FOUND(3),
    INVALID_ADMIN_KEY(4),
    AUTHENTICATE_ERROR(5),
    UNAUTHORIZED(6);

    private final int numVal;

    ProgressErrorType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
