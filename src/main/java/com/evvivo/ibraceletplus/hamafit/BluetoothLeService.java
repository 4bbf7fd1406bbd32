/*
 * Turns each startService intent into calls on the app's band link. It reads the "cmd" extra,
 * checks once whether the manager reports state 3, and then either calls the link or broadcasts an
 * error. Commands that need the band report failure at once, with a broadcast, when it is not
 * connected. The service keeps no state between commands and asks not to be restarted.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.kct.bluetooth.KCTBluetoothManager;

/**
 * Carries the screens' commands (startService with the extra "cmd") to the band through the app's
 * one band link, CrashApplication.getmKCTBluetoothService(), and sends the result broadcasts the
 * screens wait for. Replies that come from the band are broadcast by the link itself.
 */
public class BluetoothLeService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing intent or missing cmd ends the command without doing anything else.
		String cmd = intent == null ? null : intent.getStringExtra("cmd");
		KCTBluetoothService link = CrashApplication.getmKCTBluetoothService();
		// Sampled once, before any call, so every branch of this command sees the same state.
		boolean connected = KCTBluetoothManager.getInstance().getConnectState() == 3;
		if ("connect_test".equals(cmd)) {
			// KeepAliveService sends this one with startForegroundService, on its notification channel
			startForeground(getClass().hashCode(), new NotificationCompat.Builder(this, getPackageName())
					.setSmallIcon(R.drawable.icon_400).setContentTitle(getString(R.string.app_name)).build());
			// startForeground is still needed for the startForegroundService rule, but the
			// notification is removed straight away; the command then carries on to the switch
			// below.
			stopForeground(true);
		}
		if (cmd == null || link == null) {
			return START_NOT_STICKY;
		}
		switch (cmd) {
			case "syncCurData":
				link.syn_realStep();
				break;
			case "startTestSensor":
				// the link starts the heart rate (and leaves it running), and starts or stops what else the band measures
				boolean bStart = intent.getBooleanExtra("bStart", false);
				int mode = intent.getIntExtra("mode", 0);
				// With mode 1, syn_realSensor is never called and sent is true; for any other mode
				// the link is called here, before the connection check.
				boolean sent = mode == 1 || link.syn_realSensor(mode, bStart);
				// The request fails when not connected, or when a start was asked for and the link
				// refused. A refused stop still reports success.
				if (!connected || (bStart && !sent)) {
					sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR"));
					break;
				}
				if (bStart && mode == 1) {
					link.syn_realHeart();
				}
				sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
				break;
			case "setparams":
				if (!connected) {
					sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR"));
					break;
				}
				// The stored text is parsed by Boolean.valueOf, so a missing key or anything but
				// "true" gives false.
				boolean turnTheWrist = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Turnthewrist_switch", String.valueOf(false)));
				link.syn_gestureData(true, turnTheWrist, turnTheWrist);
				link.syn_donotdisturb();
				break;
			case "sendFF":
				// OperationFlag 0: the automatic measurements changed; 3: factory reset
				int operationFlag = intent.getIntExtra("OperationFlag", 0);
				// Any other OperationFlag sends nothing.
				if (operationFlag == 0) {
					link.syn_autoHeartTest(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Auto_Heartrate", String.valueOf(false))));
				} else if (operationFlag == 3) {
					link.syn_resetFactoryData();
				}
				break;
			case "setpersonalinfo":
			case "setPersonalInfoIdle":
				if (!connected) {
					sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_ERROR"));
				} else if (cmd.equals("setpersonalinfo")) {
					// the profile and the alarms screens both send this: the alarms go with the profile, and the
					// alarms' acknowledgement answers the two
					link.syn_profile();
					// Set before syn_clock is called, and true only when the manager's device type
					// is 1.
					link.bProfileWithAlarms = KCTBluetoothManager.getInstance().getDeviceType() == 1;
					link.syn_clock();
				} else {
					link.syn_sedentary();
				}
				break;
			case "connect":
				connect(intent.getStringExtra("address"));
				break;
			case "connect_test":
				String address = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper).getBleDeviceAddress();
				// A null address means no band is bound, so nothing is tried.
				if (!connected && address != null) {
					connect(address);
				}
				break;
			case "startUpgradeFirmware":
				// the band's answer comes as LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START
				link.startOta();
				break;
			default:
				// "updateDeviceParams": the link keeps no parameter row of its own to refresh
				break;
		}
		return START_NOT_STICKY;
	}

	private void connect(String address) {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// getRemoteDevice needs a valid Bluetooth address string, such as the one stored for the
		// bound band.
		KCTBluetoothManager.getInstance().connect(manager.getAdapter().getRemoteDevice(address), 1, false, false, false);
	}
}
