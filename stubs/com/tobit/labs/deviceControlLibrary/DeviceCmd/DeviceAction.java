// Stand-in for the com.tobit.labs device-control library (a device): one action of a command (type plus an int and/or a base64 text parameter).
package com.tobit.labs.deviceControlLibrary.DeviceCmd;

public class DeviceAction {

    private final int type;
    private final Integer intParam;
    private final String stringParam;

    public DeviceAction(int type, String stringParam) {
        this(type, null, stringParam);
    }

    public DeviceAction(int type, int intParam) {
        this(type, Integer.valueOf(intParam), null);
    }

    public DeviceAction(int type, int intParam, String stringParam) {
        this(type, Integer.valueOf(intParam), stringParam);
    }

    private DeviceAction(int type, Integer intParam, String stringParam) {
        this.type = type;
        this.intParam = intParam;
        this.stringParam = stringParam;
    }

    public int getType() {
        return type;
    }

    public Integer getIntParam() {
        return intParam;
    }

    public String getStringParam() {
        return stringParam;
    }

    @Override
    public String toString() {
        return "DeviceAction{type=" + type + ", intParam=" + intParam + ", stringParam=" + stringParam + "}";
    }
}
