// Stand-in for the band vendor's SDK (the band is a device): scan results of
// KCTBluetoothManager.startScan.
package com.kct.bluetooth.callback;

import com.kct.bluetooth.bean.BluetoothLeDevice;

import java.util.List;

public interface ScanCallback {
    void onScanResult(int callbackType, BluetoothLeDevice result);

    void onBatchScanResults(List<BluetoothLeDevice> results);

    void onScanFailed(int errorCode);
}
