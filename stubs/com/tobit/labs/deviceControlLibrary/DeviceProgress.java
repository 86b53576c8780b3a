// Stand-in for the com.tobit.labs device-control library (a device): one progress report of a running command.
package com.tobit.labs.deviceControlLibrary;

import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.ProgressType;

import java.util.List;

public class DeviceProgress {

    private final ProgressType progressType;
    private final ModuleType moduleType;
    private final Device device;
    private final DeviceAction currentAction;
    private final List<Device> scanResult;
    private final DeviceException deviceException;

    DeviceProgress(ProgressType progressType, ModuleType moduleType, Device device, DeviceAction currentAction,
            List<Device> scanResult, DeviceException deviceException) {
        this.progressType = progressType;
        this.moduleType = moduleType;
        this.device = device;
        this.currentAction = currentAction;
        this.scanResult = scanResult;
        this.deviceException = deviceException;
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public Device getDevice() {
        return device;
    }

    public DeviceAction getCurrentAction() {
        return currentAction;
    }

    public List<Device> getScanResult() {
        return scanResult;
    }

    public DeviceException getDeviceException() {
        return deviceException;
    }
}
