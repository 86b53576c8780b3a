// Stand-in for the com.tobit.labs device-control library (a device): the booking that names the lock a command is for.
package com.tobit.labs.deviceControlLibrary.DeviceCmd;

public class DeviceBooking {

    private final String slotOrLockId;
    private final String lockId;
    private final String lockName;
    private final String webToken;
    private final long resId;
    private final long persId;

    public DeviceBooking(String slotOrLockId, String lockId, String lockName, String webToken, long resId, long persId) {
        this.slotOrLockId = slotOrLockId;
        this.lockId = lockId;
        this.lockName = lockName;
        this.webToken = webToken;
        this.resId = resId;
        this.persId = persId;
    }

    public String getLockId() {
        return lockId;
    }

    public String getLockName() {
        return lockName;
    }
}
