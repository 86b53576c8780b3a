// Stand-in for the com.tobit.labs device-control library (a device): one lock, with its state data and the actions run against it.
package com.tobit.labs.deviceControlLibrary;

import com.tobit.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.tobit.labs.deviceControlLibrary.DeviceCmd.DeviceAction;

import java.util.ArrayList;
import java.util.List;

public class Device {

    private final String name;
    private final String mac;
    private final ModuleType moduleType;
    private final Object data;
    private volatile DeviceConnectionState connectionState = DeviceConnectionState.DISCONNECTED;
    private final List<DeviceAction> executedActions = new ArrayList<>();

    Device(String name, String mac, ModuleType moduleType, Object data) {
        this.name = name;
        this.mac = mac;
        this.moduleType = moduleType;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    /** OmniData, PsLockData or ViansLockData, as the lock's module reads it. */
    public Object getData() {
        return data;
    }

    public DeviceConnectionState getConnectionState() {
        return connectionState;
    }

    /** The actions run against this lock, in the order they ran. */
    public synchronized List<DeviceAction> getExecutedActions() {
        return new ArrayList<>(executedActions);
    }

    ModuleType getModuleType() {
        return moduleType;
    }

    void setConnectionState(DeviceConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    synchronized void addExecutedAction(DeviceAction action) {
        executedActions.add(action);
    }
}
