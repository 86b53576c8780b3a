/*
 * Holds one device's name, MAC address, model, setup key and three flags (connected, keep-alive,
 * binary commands supported) as a mutable record that can be serialized, and every field has a
 * getter and a setter.
 */
package com.Renrivo.android.chayns.calls.data;

import java.io.Serializable;

public class BleDevice implements Serializable {
	private String name;
	private String macAddress;
	private String model;
	private boolean connected;
	private String setupKey;
	private boolean keepAlive;
	private boolean binaryCmdSupported;

	/**
	 * The type argument is stored as the model, so getType and getModel both return it.
	 */
	public BleDevice(String name, String macAddress, String type, String setupKey, boolean connected, boolean keepAlive, boolean binaryCmdSupported) {
		this.name = name;
		this.macAddress = macAddress;
		this.model = type;
		this.connected = connected;
		this.setupKey = setupKey;
		this.keepAlive = keepAlive;
		this.binaryCmdSupported = binaryCmdSupported;
	}

	/**
	 * Shorter form that leaves keepAlive and binaryCmdSupported false.
	 */
	public BleDevice(String name, String macAddress, String type, String setupKey, boolean connected) {
		this.name = name;
		this.macAddress = macAddress;
		this.model = type;
		this.connected = connected;
		this.setupKey = setupKey;
		this.keepAlive = false;
		this.binaryCmdSupported = false;
	}

	public String getName() {
		return this.name;
	}

	public String getMacAddress() {
		return this.macAddress;
	}

	/**
	 * Reads the same field as getModel, so setModel also changes what this returns.
	 */
	public String getType() {
		return this.model;
	}

	public void setSetupKey(String setupKey) {
		this.setupKey = setupKey;
	}

	public String getSetupKey() {
		return setupKey;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public boolean isBinaryCmdSupported() {
		return binaryCmdSupported;
	}

	public void setBinaryCmdSupported(boolean binaryCmdSupported) {
		this.binaryCmdSupported = binaryCmdSupported;
	}
}
