// Stand-in for the com.tobit.labs device-control library (a device): a command: module, booking, settings and the actions to run in order.
package com.tobit.labs.deviceControlLibrary.DeviceCmd;

import com.tobit.labs.deviceControlLibrary.ModuleType;

public class DeviceCommand {

    private final ModuleType moduleType;
    private final DeviceBooking booking;
    private final DeviceCommandSettings settings;
    private final DeviceAction[] actions;

    public DeviceCommand(ModuleType moduleType, DeviceBooking booking, DeviceCommandSettings settings, DeviceAction[] actions) {
        this.moduleType = moduleType;
        this.booking = booking;
        this.settings = settings;
        this.actions = actions;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    public DeviceBooking getBooking() {
        return booking;
    }

    public DeviceAction[] getActions() {
        return actions;
    }
}
