// Stand-in for the com.tobit.labs device-control library (a device): the settings of one module.
package com.tobit.labs.deviceControlLibrary;

public class DeviceModuleSettings {

    private String validateBookingUrl;

    public void setValidateBookingUrl(String validateBookingUrl) {
        this.validateBookingUrl = validateBookingUrl;
    }
}
