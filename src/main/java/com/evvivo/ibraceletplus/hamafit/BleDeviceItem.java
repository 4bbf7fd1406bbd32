/*
 * Holds one band as the screens list it: advertised name, address, nickname, signal strength, type
 * and the library's BluetoothLeDevice. IBraceletplusSQLiteHelper builds these from its device
 * tables with rssi 0 and no device object. Only the name and rssi can change after construction;
 * everything else is fixed by the constructor.
 */
package com.evvivo.ibraceletplus.hamafit;

import com.kct.bluetooth.bean.BluetoothLeDevice;

public class BleDeviceItem {
	private String bleDeviceName;
	private String bleDeviceAddress;
	private String nickname;
	private int rssi;
	private String type;
	/**
	 * Null in every item IBraceletplusSQLiteHelper builds, so a caller must check it before using
	 * it.
	 */
	private BluetoothLeDevice device;

	// timestamp: the bind time of a bound-device row ("" for a scanned band); nothing reads it back
	public BleDeviceItem(String bleDeviceName, String bleDeviceAddress, String nickname, String timestamp,
			int rssi, String type, BluetoothLeDevice device) {
		this.bleDeviceName = bleDeviceName;
		this.bleDeviceAddress = bleDeviceAddress;
		this.nickname = nickname;
		this.rssi = rssi;
		this.type = type;
		this.device = device;
	}

	public String getBleDeviceName() {
		return bleDeviceName;
	}

	public void setBleDeviceName(String bleDeviceName) {
		this.bleDeviceName = bleDeviceName;
	}

	public String getBleDeviceAddress() {
		return bleDeviceAddress;
	}

	public String getNickname() {
		return nickname;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	// "Kct" or "xMan", for SdkUtil.isKCTDevice
	public String getType() {
		return type;
	}

	public BluetoothLeDevice getDevice() {
		return device;
	}
}
