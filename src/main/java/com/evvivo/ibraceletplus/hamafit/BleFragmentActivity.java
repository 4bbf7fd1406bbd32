/*
 * Gives every band screen one shared set of helpers. Settings and link state are read from the
 * database's running_data table, and a 10-second scan reports through broadcasts. Requests to the
 * band either call the link directly or start BluetoothLeService with a "cmd" extra. The database
 * helper and curDeviceType are static, so every subclass shares them: the first onCreate opens the
 * database and later screens reuse it. Most results come back as broadcasts rather than return
 * values, so a screen must register its receivers before it calls.
 */
package com.evvivo.ibraceletplus.hamafit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.bluetooth.callback.ScanCallback;
import com.kct.bluetooth.le.scanner.ScanFilter;
import com.kct.bluetooth.le.scanner.ScanSettings;

/**
 * Base of the screens that use the band: the shared database helper, the bound band's type, the
 * link state, the band scan and the calls that reach the band through the app's band link
 * (CrashApplication.getmKCTBluetoothService()) or, for the "cmd" commands, through BluetoothLeService.
 */
public class BleFragmentActivity extends FragmentActivity {
	/**
	 * In milliseconds; when it runs out, mScanTimeoutRunnable ends the scan.
	 */
	private static final long SCAN_PERIOD = 10 * 1000;

	public static IBraceletplusSQLiteHelper iBraceletplusHelper;
	/**
	 * Static, so a change made by one screen is seen by all; setDeviceInfo stores its value with
	 * the band being bound.
	 */
	public static String curDeviceType = "xMan";
	protected BluetoothAdapter mBluetoothAdapter;
	// the main screen stops BluetoothLeService when it goes; the other screens set this to false
	protected boolean bStopService = true;
	protected Fragment mFragment;
	private String mCurFragmentName = "";

	/**
	 * Posted on the main looper, so the timeout runs on the UI thread.
	 */
	private final Handler mScanHandler = new Handler(Looper.getMainLooper());
	private final Runnable mScanTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The scan is stopped before listeners hear of the timeout, so a receiver that starts
			// a new scan is not undone.
			scanLeDevice(false);
			sendBroadcast(new Intent("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT"));
		}
	};
	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, BluetoothLeDevice result) {
			Intent intent = new Intent("INTEXFITRIST.SCANDEVICEDATA_BROADCAST");
			intent.putExtra("device_name", result.getDevice().getName());
			intent.putExtra("device_mac_address", result.getDevice().getAddress());
			intent.putExtra("device_rssi", result.getRssi());
			// The whole scanned device object travels in the broadcast beside its name, address
			// and rssi.
			intent.putExtra("kctDevice", result);
			sendBroadcast(intent);
		}

		@Override
		public void onBatchScanResults(List<BluetoothLeDevice> results) {
			for (BluetoothLeDevice result : results) {
				// Each result of a batch is reported on its own, with callbackType 0.
				onScanResult(0, result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			// A failed scan ends like a timeout, so screens waiting for results stop waiting.
			mScanTimeoutRunnable.run();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first screen to start creates the helper; the constructor also makes it the
		// helper that a null argument stands for.
		if (iBraceletplusHelper == null) {
			iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the scan so mScanCallback does not keep reporting after this screen is gone.
		scanLeDevice(false);
		if (bStopService) {
			finishService();
		}
		super.onDestroy();
	}

	/** 0 disconnected (the band link's 4, a drop, too), 1 connecting, 2 connected, 3 connected and set up, 5 send failed. */
	public static int getBleState() {
		int state = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "cur_ble_state_kct", "0"));
		// A stored 4 reads as 0, so callers only need to test for 0 to spot any disconnect.
		return state == 4 ? 0 : state;
	}

	/** Each band found goes out as INTEXFITRIST.SCANDEVICEDATA_BROADCAST; the end of the scan as LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT. */
	public void scanLeDevice(boolean enable) {
		// The pending timeout is cleared and any scan stopped first, so scanLeDevice(true) twice
		// restarts a full 10-second window and scanLeDevice(false) leaves no timeout behind.
		mScanHandler.removeCallbacks(mScanTimeoutRunnable);
		KCTBluetoothManager.getInstance().stopScan(mScanCallback);
		if (enable) {
			mScanHandler.postDelayed(mScanTimeoutRunnable, SCAN_PERIOD);
			// An empty filter list and default settings are passed, so nothing is filtered out.
			KCTBluetoothManager.getInstance().startScan(new ArrayList<ScanFilter>(), new ScanSettings.Builder().build(), mScanCallback);
		}
	}

	public void disconnect(boolean bForget) {
		KCTBluetoothManager.getInstance().disConnect_a2d();
	}

	/**
	 * The connect goes through BluetoothLeService's "connect" command rather than straight to the
	 * manager.
	 */
	public void reconnectBleDevice(String address) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle bundle = new Bundle();
		bundle.putString("cmd", "connect");
		bundle.putString("address", address);
		intent.putExtras(bundle);
		startService(intent);
	}

	/** The answer comes as INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION. */
	public void readDeviceInfo() {
		CrashApplication.getmKCTBluetoothService().syn_firmware();
	}

	public void sendBleReq(byte[] content) {
		KCTBluetoothManager.getInstance().sendCommand_a2d(content);
	}

	/** Makes the band at address the bound band, or forgets the bound band when address is empty. */
	public void setDeviceInfo(String name, String address) {
		if (address.length() == 0) {
			IBraceletplusSQLiteHelper.deleteDeviceInfoData(iBraceletplusHelper, address);
		} else {
			// The band is saved with whatever curDeviceType holds at this moment.
			IBraceletplusSQLiteHelper.insertDeviceInfoData(iBraceletplusHelper, name, address, curDeviceType);
		}
	}

	/** Clears the band's records (a factory reset of the band); answered by INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS or _ERROR. */
	public void clearDeviceAllData() {
		// Only manager state 3 lets the reset go out; any other state gives the error broadcast at
		// once.
		if (KCTBluetoothManager.getInstance().getConnectState() != 3) {
			sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR"));
			return;
		}
		CrashApplication.getmKCTBluetoothService().syn_resetFactoryData();
		// Success is broadcast as soon as the request has been handed to the link.
		sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS"));
	}

	public void syncHistoryDataManual(boolean bManual) {
		CrashApplication.getmKCTBluetoothService().syn_historyStep();
	}

	public void finishService() {
		stopService(new Intent(this, BluetoothLeService.class));
	}

	/** Keeps the licence answer of a server reply in Gear_Auth_Flag: 0 when the reply is "200", else its error_code. */
	public void process_authflag(JSONObject result) {
		// optString's default makes a reply without error_code count as 0 (allowed). For example,
		// "200" is stored as 0, while "499" is stored as 499 and shows the toast.
		int authFlag = Integer.valueOf(result.optString("error_code", "0"));
		if (authFlag == 200) {
			authFlag = 0;
		}
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gear_Auth_Flag", String.valueOf(authFlag));
		doAuthFlagAction(authFlag);
	}

	/** A band the server refused (flag not 0) is reported; sync checks Gear_Auth_Flag and stays off. */
	public void doAuthFlagAction(int authFlag) {
		if (authFlag != 0) {
			Toast.makeText(this, R.string.app_auth_error_499, Toast.LENGTH_LONG).show();
		}
	}

	/** Steps to distance in the chosen unit: metres, or thousandths of a mile when DistanceUnit is 1. */
	public static int calcDistance(int steps) {
		// Stride is kept as text in centimetres; parseFloat then a cast truncates it, so "70.5"
		// gives 70.
		int stride = (int) Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70"));
		// Integer division happens before the unit conversion. For example, 1000 steps × 70 / 100
		// = 700 m; with DistanceUnit 1 that becomes 700 × 0.621371 = 434.96, cast to 434.
		return (int) getUnitDistance(steps * stride / 100);
	}

	/** kcal: weight (kg) times km walked times CommonAttributes.RUNNINGCALORIEQUOTE. */
	public static int calcCalorie(int steps) {
		// For example, 1000 steps at stride 70 and weight 65: 65 × 700 × 1.036 = 47138 cal, which
		// becomes 47 kcal.
		return (int) (calcCalorie2(steps) / 1000);
	}

	/** The same in cal. */
	public static float calcCalorie2(int steps) {
		int stride = (int) Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70"));
		float weight = Float.parseFloat(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
		// steps * stride / 100 is integer arithmetic, so distance is whole metres before it is
		// multiplied by weight.
		return (float) (weight * (steps * stride / 100) * CommonAttributes.RUNNINGCALORIEQUOTE);
	}

	/** Metres in the chosen unit: metres, or thousandths of a mile when DistanceUnit is 1. */
	public static double getUnitDistance(int distance) {
		// Any stored value other than "1", or no value at all, leaves the distance in metres.
		if ("1".equals(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))) {
			return distance * CommonAttributes.KM2MILE;
		}
		return distance;
	}

	protected void setFragment(Fragment fragment) {
		mFragment = fragment;
	}

	protected void setmCurFragmentName(String name) {
		mCurFragmentName = name;
	}

	public String getmCurFragmentName() {
		return mCurFragmentName;
	}

	/** Forgets the signed-in account. */
	public void resetLocalUserInfo() {
		// Only these two keys are removed; the bound band and all other settings stay.
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "passport");
		IBraceletplusSQLiteHelper.delRunningData(iBraceletplusHelper, "userid");
	}
}
