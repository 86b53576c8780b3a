package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.action.BaseCall;

import java.util.List;

/** A page's call to unlock, re-key, read or disconnect a Bluetooth lock, or to search for locks. */
public class BleLockActionCall extends BaseCall {

    public static final int ACTION = 200;

    /**
     * Primitive fields are 0 or false when the page leaves them out, so an absent flag reads as
     * not requested.
     */
    private int lockType;
    private int multiSearchType;
    private String lockId;
    private String lockName;
    private boolean setUnlockKey;
    private boolean unlock;
    private boolean disconnect;
    private String requestBody;
    /**
     * This is boxed: it is null when the page leaves it out, which stays distinct from an explicit
     * false.
     */
    private Boolean autoUnlockOnLowBattery;
    private boolean getStatus;
    private boolean useQaBackend;

    public int getLockType() {
        return lockType;
    }

    public int getMultiSearchType() {
        return multiSearchType;
    }

    public String getLockId() {
        return lockId;
    }

    public String getLockName() {
        return lockName;
    }

    public boolean isSetUnlockKey() {
        return setUnlockKey;
    }

    public boolean isUnlock() {
        return unlock;
    }

    public boolean isDisconnect() {
        return disconnect;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public Boolean getAutoUnlockOnLowBattery() {
        return autoUnlockOnLowBattery;
    }

    public boolean isGetStatus() {
        return getStatus;
    }

    public boolean isUseQaBackend() {
        return useQaBackend;
    }

    /** One progress step or the result of a lock action, as the page receives it. */
    public static class BleLockActionResult {

        /**
         * Gson leaves null fields out, so a progress step without lock infos, connection state or
         * error omits those keys.
         */
        private final List<BleLockInfos> bleLockInfos;
        private final Boolean isConnected;
        private final ProgressType progressType;
        private final BleLockException error;

        /**
         * Any argument may be null; only the non-null ones are serialized.
         */
        public BleLockActionResult(List<BleLockInfos> bleLockInfos, Boolean isConnected, ProgressType progressType, BleLockException error) {
            this.bleLockInfos = bleLockInfos;
            this.isConnected = isConnected;
            this.progressType = progressType;
            this.error = error;
        }

        /**
         * Sent by constant name, so renaming a constant changes what pages receive.
         */
        public enum ProgressType {
            SEARCHING,
            FOUND,
            CONNECTING,
            CONNECTED,
            COMMAND_EXECUTED,
            ERROR
        }

        public static class BleLockException {

            /**
             * The code and message reach the page as an error object inside the result.
             */
            private final int code;
            private final String message;

            public BleLockException(int code, String message) {
                this.code = code;
                this.message = message;
            }
        }
    }

    /** State of one lock; fields a module does not report stay null and are left out of the JSON. */
    public static class BleLockInfos {

        private String lockName;
        private String lockId;
        private Boolean unlocked;
        private Integer batVal;
        private Integer unlockDuration;
        private Boolean thingLocked;
        private Boolean authOk;
        private Integer batVoltage;
        private Integer vendorLockType;
        private Integer errorCode;
        private Boolean autoUnlockOnLowBattery;
        private String firmwareVersion;
        private Integer revision;
        private Boolean unlockModeBleOnly;
        private Boolean antiTheftModeAuto;
        private Boolean pairingMode;

        public void setLockName(String lockName) {
            this.lockName = lockName;
        }

        public void setLockId(String lockId) {
            this.lockId = lockId;
        }

        /**
         * The setters taking primitives mean a field, once set, can no longer return to null and
         * always appears in the JSON.
         */
        public void setUnlocked(boolean unlocked) {
            this.unlocked = unlocked;
        }

        public void setBatVal(int batVal) {
            this.batVal = batVal;
        }

        public void setUnlockDuration(int unlockDuration) {
            this.unlockDuration = unlockDuration;
        }

        public void setThingLocked(boolean thingLocked) {
            this.thingLocked = thingLocked;
        }

        public void setAuthOk(boolean authOk) {
            this.authOk = authOk;
        }

        public void setBatVoltage(int batVoltage) {
            this.batVoltage = batVoltage;
        }

        public void setVendorLockType(int vendorLockType) {
            this.vendorLockType = vendorLockType;
        }

        /**
         * Boxed setters like this one accept null, which removes the key from the JSON again.
         */
        public void setErrorCode(Integer errorCode) {
            this.errorCode = errorCode;
        }

        public void setAutoUnlockOnLowBattery(Boolean autoUnlockOnLowBattery) {
            this.autoUnlockOnLowBattery = autoUnlockOnLowBattery;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public void setRevision(int revision) {
            this.revision = revision;
        }

        public void setUnlockModeBleOnly(Boolean unlockModeBleOnly) {
            this.unlockModeBleOnly = unlockModeBleOnly;
        }

        public void setAntiTheftModeAuto(Boolean antiTheftModeAuto) {
            this.antiTheftModeAuto = antiTheftModeAuto;
        }

        public void setPairingMode(Boolean pairingMode) {
            this.pairingMode = pairingMode;
        }
    }
}
