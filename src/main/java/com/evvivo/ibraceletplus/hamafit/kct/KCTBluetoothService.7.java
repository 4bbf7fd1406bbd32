package com.evvivo.ibraceletplus.hamafit.kct;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.bluetooth.callback.ScanCallback;
import com.kct.bluetooth.le.scanner.ScanFilter;
import com.kct.bluetooth.le.scanner.ScanSettings;
import com.kct.command.BLEBluetoothManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 康成连接服务
 */
@SuppressLint("NewApi")
public class KCTBluetoothService extends Service {
    private static final String TAG;
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    private BluetoothAdapter mBluetoothAdapter;
    private String curDeviceType = "xMan";
    private static final Context mContext;
    private static final ScanSettings RECONNECT_SCAN_SETTINGS;
    private ReconnectScanCallback   mReconnectScanCallback;
    private ReconnectScanTimer      mReconnectScanTimer;
    private ReconnectTask           mReconnectTask;

    /**
     * Watchdog that ends GPS interconnection when fixes stop. It must stay one shared instance
     * because cancel matches by identity.
     */
    private Runnable                mStartGPSInterconnLocationTimer = new Runnable() {
		@Override
		public void run() { stopGPSInterconn(); }
	};

	private Handler mHandler = new Handler(this);

    /**
     * Holds the service only weakly so queued messages don't keep it alive. Once it is collected,
     * pending runnables are dropped unrun.
     */
    private static class Handler extends android.os.Handler {
    	private static final int EXEC_RUNNABLE = 0;

		private WeakReference<KCTBluetoothService> mS;

		private Handler(KCTBluetoothService s) {
			this.mS = new WeakReference<KCTBluetoothService>(s);
		}

		@Override
		public void handleMessage(Message msg) {
			KCTBluetoothService s = mS.get();
			if (s == null) return;

			if (msg.what == EXEC_RUNNABLE) {
				Runnable run = (Runnable) msg.obj;
				run.run();
			}
        }

		public void exec(Runnable r) {
			if (r != null) obtainMessage(EXEC_RUNNABLE, r).sendToTarget();
		}

		public void execDelayed(Runnable r, long delayMillis) {
			if (r != null) sendMessageDelayed(obtainMessage(EXEC_RUNNABLE, r), delayMillis);
		}

		/**
		 * Removal matches by Runnable identity, so the exact instance passed to exec or
		 * execDelayed must be passed here.
		 */
		public void cancel(Runnable r) {
			if (r != null) removeMessages(EXEC_RUNNABLE, r);
		}
    }

    private void logContentI(String tag, String msg) {
        Log.i(tag, msg);

        if (CommonAttributes.SAVE_LOG == 1) {
            // The file write is skipped only when both storage permissions are denied. Logcat
            // output above always happens.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            SysUtils.writeTxtToFile("[info]" + tag + ":" + msg, "/hamafit/log/", "ble.log");
        }
    }

    private void logContentW(String tag, String msg) {
        Log.w(tag, msg);

        if (CommonAttributes.SAVE_LOG == 1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            SysUtils.writeTxtToFile("[warn]" + tag + ":" + msg, "/hamafit/log/", "ble.log");
        }
    }

    private void logContentE(String tag, String msg) {
        Log.e(tag, msg);
        
        if (CommonAttributes.SAVE_LOG == 1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            SysUtils.writeTxtToFile("[error]" + tag + ":" + msg, "/hamafit/log/", "ble.log");
        }
    }

    private void logContentE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
        
        if (CommonAttributes.SAVE_LOG == 1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // The file line omits the exception's stack trace, which only reaches logcat.
            SysUtils.writeTxtToFile("[error]" + tag + ":" + msg, "/hamafit/log/", "ble.log");
        }
    }

    /**
     * Gives bound clients direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public KCTBluetoothService getService() {
            return KCTBluetoothService.this;
        }
    }

    // Maps a KCT band sport type to the app's sport type
    private int translateKCTBandSportType (int kctSportType) {
        switch (kctSportType) {
        case 1:
            return 4;
        case 2:
            return 5;
        case 3:
            return 39;
        case 4:
            return 12;
        case 5:
            return 40;
        case 6:
            return 41;
        case 7:
            return 42;
        case 8:
            return 17;
        case 9:
            return 21;
        case 10:
            return 8;
        case 11:
            return 6;
        case 12:
            return 29;
        case 13:
            return 23;
        case 14:
            return 10;
        case 15:
            return 25;
        case 16:
            return 20;
        case 17:
            return 9;
        case 18:
            return 14;
        case 19:
            return 43;
        case 20:
            return 24;
        case 21:
            return 44;
        case 22:
            return 45;
        }
        // Any unlisted code, including 0, negative values and values above 22, maps to 4, the same
        // as code 1.
        return 4;
    }

    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // Only the most recently assigned task may act. Tasks that were replaced become no-ops
            // instead of starting a second scan.
            if (this != mReconnectTask) return;

            // 获取最后绑定的地址
            BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            boolean deviceInfoValid = false;
            // The device type is taken from storage only when an address exists. Otherwise the
            // previous value is kept, starting from "xMan".
            if (deviceInfo.getBleDeviceAddress() != null) {
                curDeviceType = deviceInfo.getType();
                deviceInfoValid = true;
            }

            // doReconnect handles other type device going here
            // so only reconnect KCT type device here
            if (!SdkUtil.isKCTDevice(curDeviceType)) {
                return;
            }

            mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);
            String lastAddress = deviceInfo.getBleDeviceAddress();

            if (!TextUtils.isEmpty(lastAddress)) {
                if (deviceInfoValid && mBluetoothAdapter.isEnabled()) {

                    BluetoothDevice device = null;
                    try {
                        // getRemoteDevice rejects a malformed address with an exception. In that
                        // case the attempt is abandoned without any failure callback.
                        device = mBluetoothAdapter.getRemoteDevice(lastAddress);
                    } catch (Exception e) {
                        logContentE(TAG, "try reconnect error: " + e, e);
                        return;
                    }

                    // A bonded device is reconnected directly. Any other device must first be seen
                    // in a scan filtered to its address, with a 30-second limit.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        doReconnect(device);
                    } else {
                        List<ScanFilter> filter = new ArrayList<ScanFilter>();
                        filter.add(new ScanFilter.Builder().setDeviceAddress(lastAddress).build());

                        logContentI(TAG, "reconnect device: [" + lastAddress + "], scan...");

                        mReconnectScanCallback = new ReconnectScanCallback(device);
                        KCTBluetoothManager.getInstance()
                            .startScan(filter, RECONNECT_SCAN_SETTINGS, mReconnectScanCallback);
                        mReconnectScanTimer = new ReconnectScanTimer(device);
                        // This is posted as a plain callback rather than through execDelayed, so
                        // cancel() never removes it. A stale timer is neutralised only by the
                        // identity check in ReconnectScanTimer.
                        mHandler.postDelayed(mReconnectScanTimer, 30 * 1000L);
                    }
                }
            }
        }
    }

    private class ReconnectScanCallback implements ScanCallback {
        private BluetoothDevice device;
        ReconnectScanCallback(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void onScanResult(int callbackType, @NonNull BluetoothLeDevice result) {
            // A callback that has been replaced stops its own scan, so an old scan cannot trigger
            // a reconnect.
            if (this != mReconnectScanCallback) { KCTBluetoothManager.getInstance().stopScan(this); return; }

            if (result.getDevice().equals(device)) {
                logContentI(TAG, "ReconnectScanCallback: onScanResult: found [" + result + "]. connect");
                doReconnect(result.getDevice());
            }
        }

        @Override
        public void onBatchScanResults(@NonNull List<BluetoothLeDevice> results) {
            if (this != mReconnectScanCallback) { KCTBluetoothManager.getInstance().stopScan(this); return; }

            // Each batched result is routed through the single-result path with callbackType 0, so
            // the same device match applies.
            for (BluetoothLeDevice d : results) { onScanResult(0, d); }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scan is stopped before the identity check, so a failed scan is released even
            // when its callback is stale.
            KCTBluetoothManager.getInstance().stopScan(this);
            if (this != mReconnectScanCallback) return;

            logContentW(TAG, "ReconnectScanCallback: onScanFailed(" + errorCode + "). reconnect failure");
            onReconnectFail();
        }
    };

    private class ReconnectScanTimer implements Runnable {
        private BluetoothDevice device;
        private ReconnectScanTimer(BluetoothDevice device) { this.device = device; }

        @Override
        public void run() {
            // Only the current timer reports failure. Clearing the field makes a second run of the
            // same timer do nothing.
            if (this == mReconnectScanTimer) {
                logContentW(TAG, "ReconnectScanTimer: timeout. reconnect failure");
                mReconnectScanTimer = null;
                onReconnectFail();
            }
        }
    }

    private class GPSInterconnLocationListener implements LocationListener {
        final int           transactionId;

        final int           locationInterval;
		final Date 			sportStartTime;
        final boolean       gpsPointSendToDevice;

        GPSInterconnLocationListener(int transactionId, int locationInterval,
            Date sportStartTime, boolean gpsPointSendToDevice) {
            this.transactionId = transactionId;
            this.locationInterval = locationInterval;
            this.sportStartTime = sportStartTime;
            this.gpsPointSendToDevice = gpsPointSendToDevice;
        }

        @Override
        public void onLocationChanged(Location location) {
            logContentI(TAG, "onLocationChanged(" + location + ") for " + transactionId);

            // Send the GPS point here already.
            // If timeout, will remove this listener
            mHandler.cancel(mStartGPSInterconnLocationTimer);

            if (gpsPointSendToDevice) {
                // The watchdog is re-armed at three location intervals. For example, an interval
                // of 5 s allows 15000 ms without a fix before stopGPSInterconn runs.
                mHandler.execDelayed(
                    mStartGPSInterconnLocationTimer,
                    3 * locationInterval * 1000L);

                byte[] gpscmd = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(
                    transactionId, location);
				KCTBluetoothManager.getInstance().sendCommand_a2d(gpscmd);
			}
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
}
