/*
 * Plain bean for one device found on the local network: a display label, a value, its internal IP
 * and a description, all null until their setters run.
 */
package com.jf.serialscreen.rcp.vo;

/**
 * 局域网搜索到的一台设备
 */
public class NatCrossInfo {

	private String label;

	private String value;

	private String internalIp;

	private String deviceDescription;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getInternalIp() {
		return internalIp;
	}

	public void setInternalIp(String internalIp) {
		this.internalIp = internalIp;
	}

	public String getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(String deviceDescription) {
		this.deviceDescription = deviceDescription;
	}
}
