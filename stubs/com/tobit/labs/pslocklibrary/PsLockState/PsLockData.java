// Stand-in for the com.tobit.labs device-control library (a device): the state a PsLock reports.
package com.tobit.labs.pslocklibrary.PsLockState;

public class PsLockData {

    private boolean unlocked;
    private int batVal;
    private int unlockDuration;
    private Boolean doorOpened;

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public int getBatVal() {
        return batVal;
    }

    public void setBatVal(int batVal) {
        this.batVal = batVal;
    }

    public int getUnlockDuration() {
        return unlockDuration;
    }

    public void setUnlockDuration(int unlockDuration) {
        this.unlockDuration = unlockDuration;
    }

    public Boolean isDoorOpened() {
        return doorOpened;
    }

}
