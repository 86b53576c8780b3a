// Stand-in for the com.tobit.labs device-control library (a device): one lock module (Omni, PsLock, ViansLock) with its settings.
package com.tobit.labs.deviceControlLibrary;

import com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.tobit.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;

public class DeviceModule {

    private final DeviceModuleSettings settings = new DeviceModuleSettings();
    private final DeviceCommandSettings defaultCommandSettings = new DeviceCommandSettings(
            10000, 10000, 10000, 30000, 3, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 3, false);

    public DeviceModuleSettings getSettings() {
        return settings;
    }

    public DeviceCommandSettings getDefaultCommandSettings() {
        return defaultCommandSettings;
    }
}
