// Stand-in for the band vendor's SDK (the band is a device): a band found by a scan. It travels in
// intents, so it is Parcelable.
package com.kct.bluetooth.bean;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BluetoothLeDevice implements Parcelable {
    private final BluetoothDevice device;
    private final int deviceType;
    private final boolean shouldPairBeforeConnectGatt;
    private final int rssi;

    /** deviceType: 1 BLE band, 2 MTK band. */
    public BluetoothLeDevice(BluetoothDevice device, int deviceType, boolean shouldPairBeforeConnectGatt) {
        this(device, deviceType, shouldPairBeforeConnectGatt, 0);
    }

    /** rssi: the signal strength the scan heard, in dBm. */
    public BluetoothLeDevice(BluetoothDevice device, int deviceType, boolean shouldPairBeforeConnectGatt, int rssi) {
        this.device = device;
        this.deviceType = deviceType;
        this.shouldPairBeforeConnectGatt = shouldPairBeforeConnectGatt;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public boolean shouldPairBeforeConnectGatt() {
        return shouldPairBeforeConnectGatt;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public String toString() {
        return "BluetoothLeDevice[" + device + ", type " + deviceType + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(deviceType);
        dest.writeInt(shouldPairBeforeConnectGatt ? 1 : 0);
        dest.writeInt(rssi);
    }

    public static final Creator<BluetoothLeDevice> CREATOR = new Creator<BluetoothLeDevice>() {
        @Override
        public BluetoothLeDevice createFromParcel(Parcel in) {
            BluetoothDevice device = in.readParcelable(BluetoothDevice.class.getClassLoader());
            return new BluetoothLeDevice(device, in.readInt(), in.readInt() != 0, in.readInt());
        }

        @Override
        public BluetoothLeDevice[] newArray(int size) {
            return new BluetoothLeDevice[size];
        }
    };
}
