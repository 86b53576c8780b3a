// Stand-in for the com.tobit.labs device-control library (a device): timeouts, retries and scan modes of a command.
package com.tobit.labs.deviceControlLibrary.DeviceCmd;

import com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;

public class DeviceCommandSettings {

    private final int scanTimeout;
    private final int connectTimeout;
    private final int actionTimeout;
    private final int commandTimeout;
    private final int connectRetries;
    private final BleScanMode scanMode;
    private final BleMatchMode matchMode;
    private final int actionRetries;
    private final boolean keepConnection;

    public DeviceCommandSettings(int scanTimeout, int connectTimeout, int actionTimeout, int commandTimeout, int connectRetries,
            BleScanMode scanMode, BleMatchMode matchMode, int actionRetries, boolean keepConnection) {
        this.scanTimeout = scanTimeout;
        this.connectTimeout = connectTimeout;
        this.actionTimeout = actionTimeout;
        this.commandTimeout = commandTimeout;
        this.connectRetries = connectRetries;
        this.scanMode = scanMode;
        this.matchMode = matchMode;
        this.actionRetries = actionRetries;
        this.keepConnection = keepConnection;
    }
}
