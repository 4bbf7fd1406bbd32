// Stand-in for the band vendor's SDK (the band is a device). It keeps the link state and device
// type and calls the registered IConnectListeners, as the real manager does for a real band.
//
// A test plays the band through it:
//  - setBands(...): the bands in reach. startScan reports the ones that match its filters, and
//    connect(...) links to a device only if it is one of them (else state 4).
//  - connect/disConnect_a2d: the outcome arrives on the main looper (idle it): onConnectState
//    9 then 3 and onConnectDevice, or 4. setBandState(sdkType, state) changes the state at once,
//    as the band would: (1 or 2, 3) links a band of that type, (0, 4) drops the link.
//  - getSentCommands(): the frames handed to the band with sendCommand_a2d (null is dropped).
//    KCTBluetoothCommand describes the frame; BLEBluetoothManager gives each command's id.
//  - deliverFromBand(reply): the band's bytes go to each listener's onCommand_d2a; build them with
//    KCTBluetoothCommand.frame(requestCode, isOK, obj...).
//  - firmware: the folder in the system property "kct.firmware.dir" stands for the firmware
//    server: <folder>/<platformCode>/<version>.zip, the highest version wins.
//  - reset(): forget listeners, bands, link and sent frames.
package com.kct.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.bluetooth.callback.IConnectListener;
import com.kct.bluetooth.callback.ScanCallback;
import com.kct.bluetooth.le.scanner.ScanFilter;
import com.kct.bluetooth.le.scanner.ScanSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KCTBluetoothManager {
    public static final String FIRMWARE_DIR_PROPERTY = "kct.firmware.dir";

    private static final KCTBluetoothManager INSTANCE = new KCTBluetoothManager();

    private final List<IConnectListener> listeners = new CopyOnWriteArrayList<>();
    private final List<ScanCallback> scans = new CopyOnWriteArrayList<>();
    private final List<BluetoothLeDevice> bands = new CopyOnWriteArrayList<>();
    private final List<byte[]> sentCommands = Collections.synchronizedList(new ArrayList<byte[]>());
    private Context context;
    private Handler handler;
    private BluetoothDevice device;
    private int connectState;
    private int deviceType;

    public static KCTBluetoothManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerListener(IConnectListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(IConnectListener listener) {
        listeners.remove(listener);
    }

    /** 3 = connected. */
    public int getConnectState() {
        return connectState;
    }

    /** 1 BLE band, 2 MTK band: the type given to connect. */
    public int getDeviceType() {
        return deviceType;
    }

    public void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
        scans.add(callback);
        for (final BluetoothLeDevice band : bands) {
            if (matches(filters, band)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (scans.contains(callback)) {
                            callback.onScanResult(1, band);
                        }
                    }
                });
            }
        }
    }

    public void stopScan(ScanCallback callback) {
        scans.remove(callback);
    }

    public void connect(final BluetoothDevice device, final int deviceType, boolean shouldPairBeforeConnectGatt,
            boolean encryptIfSupported, boolean boundAuthIfSupported) {
        post(new Runnable() {
            @Override
            public void run() {
                setBandState(deviceType, 9);
                if (findBand(device.getAddress()) == null) {
                    setBandState(deviceType, 4);
                    return;
                }
                KCTBluetoothManager.this.device = device;
                setBandState(deviceType, 3);
            }
        });
    }

    public void disConnect_a2d() {
        post(new Runnable() {
            @Override
            public void run() {
                setBandState(deviceType, 4);
            }
        });
    }

    /** The stand-in keeps no pairing, so there is nothing to undo. */
    public void unPair(BluetoothDevice device) {
    }

    public void sendCommand_a2d(byte[] command) {
        if (command != null) {
            sentCommands.add(command);
        }
    }

    /** The newest firmware version for platformCode in the firmware folder, or "". */
    public String checkDFU_upgrade(int platformCode) {
        File file = newestFirmware(platformCode);
        return file == null ? "" : file.getName().substring(0, file.getName().length() - ".zip".length());
    }

    /** The bytes of the newest firmware for platformCode, or null. */
    public byte[] getDFU_data(int platformCode) {
        File file = newestFirmware(platformCode);
        try {
            return file == null ? null : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    // ---- the band's side, for tests ----

    public void setBands(BluetoothLeDevice... bands) {
        this.bands.clear();
        Collections.addAll(this.bands, bands);
    }

    public List<byte[]> getSentCommands() {
        return sentCommands;
    }

    /**
     * The link changes to state; listeners hear it, and of the device too when it is 3. On 3,
     * sdkType becomes the device type (1 BLE band, 2 MTK band).
     */
    public void setBandState(int sdkType, int state) {
        connectState = state;
        if (state == 3) {
            deviceType = sdkType;
        }
        if (state != 3 && state != 9) {
            device = null;
        }
        for (IConnectListener listener : listeners) {
            listener.onConnectState(sdkType, state);
        }
        if (state == 3) {
            for (IConnectListener listener : listeners) {
                listener.onConnectDevice(device);
            }
        }
    }

    /** The band sends bytes to the phone. */
    public void deliverFromBand(byte[] reply) {
        for (IConnectListener listener : listeners) {
            listener.onCommand_d2a(reply);
        }
    }

    public void reset() {
        listeners.clear();
        scans.clear();
        bands.clear();
        sentCommands.clear();
        device = null;
        connectState = 0;
        deviceType = 0;
    }

    private void post(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    private BluetoothLeDevice findBand(String address) {
        for (BluetoothLeDevice band : bands) {
            if (band.getDevice().getAddress().equalsIgnoreCase(address)) {
                return band;
            }
        }
        return null;
    }

    private static boolean matches(List<ScanFilter> filters, BluetoothLeDevice band) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.getDeviceAddress() == null
                    || filter.getDeviceAddress().equalsIgnoreCase(band.getDevice().getAddress())) {
                return true;
            }
        }
        return false;
    }

    private static File newestFirmware(int platformCode) {
        String folder = System.getProperty(FIRMWARE_DIR_PROPERTY);
        File[] files = folder == null ? null : new File(folder, String.valueOf(platformCode)).listFiles();
        File newest = null;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".zip")
                        && (newest == null || compareVersions(file.getName(), newest.getName()) > 0)) {
                    newest = file;
                }
            }
        }
        return newest;
    }

    /** Compares the numbers in two version names one by one ("1.10" is above "1.9"). */
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("\\D+", " ").trim().split(" ");
        String[] y = b.replaceAll("\\D+", " ").trim().split(" ");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return a.compareTo(b);
    }
}
