// Stand-in for the com.tobit.labs device-control library (a device): the error a failed command reports.
package com.tobit.labs.deviceControlLibrary.DeviceCmd.Exception;

import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

public class DeviceException extends java.lang.Exception {

    private final ProgressErrorType exceptionType;

    public DeviceException(ProgressErrorType exceptionType, String message) {
        super(message);
        this.exceptionType = exceptionType;
    }

    public ProgressErrorType getExceptionType() {
        return exceptionType;
    }
}
