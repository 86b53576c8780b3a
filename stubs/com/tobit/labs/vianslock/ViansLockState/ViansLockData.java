// Stand-in for the com.tobit.labs device-control library (a device): the state a ViansLock reports.
package com.tobit.labs.vianslock.ViansLockState;

public class ViansLockData {

    private Integer batVal;
    private Boolean pairingMode;
    private Integer vendorErrorCode;

    public Integer getBatVal() {
        return batVal;
    }

    public void setBatVal(Integer batVal) {
        this.batVal = batVal;
    }

    public Boolean getPairingMode() {
        return pairingMode;
    }

    public void setPairingMode(Boolean pairingMode) {
        this.pairingMode = pairingMode;
    }

    public Integer getVendorErrorCode() {
        return vendorErrorCode;
    }

}
