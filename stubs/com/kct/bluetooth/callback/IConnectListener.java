// Stand-in for the band vendor's SDK (the band is a device): the connection listener that
// KCTBluetoothManager calls.
package com.kct.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.kct.bluetooth.bean.BluetoothLeDevice;

public interface IConnectListener {
    void onScanDevice(BluetoothLeDevice device);

    /** state: 2, 5, 7, 8, 9 on the way to a link, 3 connected, 4, 6, 10 lost or refused. */
    void onConnectState(int sdkType, int state);

    void onConnectDevice(BluetoothDevice device);

    /** Bytes the band sent. */
    void onCommand_d2a(byte[] command);
}
