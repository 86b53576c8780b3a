// Stand-in for the com.tobit.labs device-control library (a device): the state an Omni lock reports.
package com.tobit.labs.omnilibrary.OmniState;

public class OmniData {

    private boolean authOk;
    private boolean unlocked;
    private int batVal;
    private int batVoltage;
    private int deviceType;
    private Byte errorCode;
    private Boolean autoUnlockOnLowBattery;
    private String version;
    private int revision;
    private Boolean unlockModeBleOnly;
    private Boolean antiTheftModeAuto;

    public boolean isAuthOk() {
        return authOk;
    }

    public void setAuthOk(boolean authOk) {
        this.authOk = authOk;
    }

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

    public int getBatVoltage() {
        return batVoltage;
    }

    public void setBatVoltage(int batVoltage) {
        this.batVoltage = batVoltage;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public Byte getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Byte errorCode) {
        this.errorCode = errorCode;
    }

    public Boolean getAutoUnlockOnLowBattery() {
        return autoUnlockOnLowBattery;
    }

    public void setAutoUnlockOnLowBattery(Boolean autoUnlockOnLowBattery) {
        this.autoUnlockOnLowBattery = autoUnlockOnLowBattery;
    }

    public String getVersion() {
        return version;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public Boolean getUnlockModeBleOnly() {
        return unlockModeBleOnly;
    }

    public void setUnlockModeBleOnly(Boolean unlockModeBleOnly) {
        this.unlockModeBleOnly = unlockModeBleOnly;
    }

    public Boolean getAntiTheftModeAuto() {
        return antiTheftModeAuto;
    }

    public void setAntiTheftModeAuto(Boolean antiTheftModeAuto) {
        this.antiTheftModeAuto = antiTheftModeAuto;
    }
}
