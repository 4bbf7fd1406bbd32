package com.evvivo.ibraceletplus.hamafit.kct;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.le.scanner.ScanSettings;
import com.kct.command.BLEBluetoothManager;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.ctrl.notification.NotificationData;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;

@SuppressLint("NewApi")
public class KCTBluetoothService extends Service {
	
	private final static String TAG = KCTBluetoothService.class.getSimpleName();

	/**
	 * Assigned in onCreate, so it is null until the service has been created.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

	private static final Context mContext = CrashApplication.getInstance().getApplicationContext();
	private static final ScanSettings RECONNECT_SCAN_SETTINGS = new ScanSettings.Builder().setLegacy(false).setScanMode(0).build();

	private static boolean playAlarm = false;
	private static boolean playDelayAlarm = false;
	private static boolean musicPlaying = false;

	private final IBinder mBinder = new LocalBinder();

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	private LocationManager mLocationManager;
	private ReconnectScanCallback mReconnectScanCallback;
	private ReconnectTask mReconnectTask;

	// Runs posted runnables on the service's looper while the service is still alive
	private static class Handler extends android.os.Handler {
		private static final int EXEC_RUNNABLE = 0;
		private WeakReference<KCTBluetoothService> mS;

		private Handler(KCTBluetoothService service) {
			mS = new WeakReference<>(service);
		}

		@Override
		public void handleMessage(Message message) {
			// Messages that arrive after the service has been collected are dropped. The weak
			// reference keeps the service from being held by queued messages.
			if (mS.get() == null) {
				return;
			}
			if (message.what == EXEC_RUNNABLE) {
				((Runnable) message.obj).run();
			}
		}

		public void exec(Runnable runnable) {
			if (runnable != null) {
				obtainMessage(EXEC_RUNNABLE, runnable).sendToTarget();
			}
		}

		public void execDelayed(Runnable runnable, long delayMillis) {
			if (runnable != null) {
				sendMessageDelayed(obtainMessage(EXEC_RUNNABLE, runnable), delayMillis);
			}
		}

		/**
		 * Removes only messages posted through exec or execDelayed with this same runnable object.
		 */
		public void cancel(Runnable runnable) {
			if (runnable != null) {
				removeMessages(EXEC_RUNNABLE, runnable);
			}
		}
	}

	private Runnable mStartGPSInterconnLocationTimer = new Runnable() {
		@Override
		public void run() {
			stopGPSInterconn();
		}
	};

	private Handler mHandler = new Handler(this);

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	public boolean initialize() {
		// The manager is cached after the first success, but the adapter is fetched again on every
		// call.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				logContentE(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();			
		if (mBluetoothAdapter == null) {
			logContentE(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		initDb();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        KCTBluetoothManager.getInstance().registerListener(iConnectListener);
        if(actionAfterHeartrateHandler == null)
            actionAfterHeartrateHandler = new android.os.Handler();

        mReconnectTask = new ReconnectTask();
        // The first reconnect attempt runs 3 s after creation.
        mHandler.execDelayed(mReconnectTask, 3000);

        // Publishes state 0 at start, both to the stored running data and to listeners.
        onNotifyBleState(0);

        // Creates the alarm handler on the thread that runs onCreate. playAlarmTimer needs it to
        // exist.
        initThreads();

        //注册监听sms接收广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTEXFITRIST.NEWSMS_BROADCAST");
        filter.addAction("INTEXFITRIST.NEWCALL_BROADCAST");
        filter.addAction("INTEXFITRIST.ACTION_NOTIFY_NLS");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiver, filter);
	}

	private void initDb() {
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
    }
	
	private boolean alertNotification(byte option, int packageId, int msgId, String packageName, String aliasTitle, String msg) {
		logContentI(TAG, String.format("alertNotification alarm sended flag[%1$d].", option));
		
		// A null package name sends nothing. The result is true on every path.
		if (packageName == null) {
			return true; 
		}
		
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				msgId = SysUtils.getKctNotifyId(msgId);
				// For option 0x80 the text gets a sender prefix: the alias title when it is
				// non-empty, otherwise the package name. aliasTitle must not be null here.
				if (option == (byte)0x80) {
					if (aliasTitle.isEmpty() == false) {
						msg = aliasTitle + ":" + msg;
					} else {
						msg = packageName + ":" + msg;
					}
				}
				
				// The text, including any prefix, is cut to its first 64 characters, so 70
				// characters become 64. msg must be non-null for device type 1.
				if (msg.length() > 64) {
					msg = msg.substring(0, 64);
				}
		
				logContentI(TAG, String.format("alertNotification kctMessageId[%1$d] content[%2$s].", msgId, msg));
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_sendNotificationData_pack(msgId, msg);
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
				String[] msgList = new String[2];
				msgList[0] = "notification";
				msgList[1] = "notification message";
				NotificationData openNotification = new NotificationData();
				openNotification.setTextList(msgList);
				openNotification.setPackageName("com.tencent.mobileqq");
				openNotification.setTickerText("notification message");
				openNotification.setGroupKey("");
				openNotification.setAppID("4");
				
				openNotification.setTag("");
				openNotification.setWhen(System.currentTimeMillis());
				openNotification.setMsgId(121);
				openNotification.setActionsList(null);
			
				NotificationController.getInstance(this).sendNotfications(openNotification);
			}
		
			// Only device type 1 builds a buffer, so nothing is sent by this call for other types.
			if (buffer != null) {
				KCTBluetoothManager.getInstance().sendCommand_a2d(buffer);
			}
		} else {
			logContentI(TAG, getString(R.string.app_device_error_not_available));
		}

		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops a pending alarm run so it does not fire after the service is destroyed.
		if(playAlarmTimerHandler != null) {
			playAlarmTimerHandler.removeCallbacks(playAlarmTimerRunnable);
		}

		KCTBluetoothManager.getInstance().unregisterListener(iConnectListener);
	}
	
	public void onNotifyBleState(int state) {
		logContentI(TAG, "onNotifyBleState state : " + state);
		
		// The last state is kept under "cur_ble_state_kct" so it can be read without waiting for
		// the next broadcast.
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state_kct", String.valueOf(state));
		
		Intent intent = new Intent("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	private class ReconnectScanTimer implements Runnable {
		private BluetoothDevice device;
		
		private ReconnectScanTimer(BluetoothDevice deviceInit) {
			device = deviceInit;
		}
		
		@Override
		public void run() {
			// Only the timer still held in mReconnectScanTimer may report failure; a timer that
			// was replaced or cleared by stopReconnectScan does nothing when it runs.
			if (this == mReconnectScanTimer) {
				logContentW(TAG, "ReconnectScanTimer: timeout. reconnect failure");
				
				// Cleared before onReconnectFail so that this timer cannot trigger a second
				// failure.
				mReconnectScanTimer = null;

				onReconnectFail();
			}
		}
	}

	private ReconnectScanTimer mReconnectScanTimer;

	private boolean stopReconnectScan() {
		// Returns true only if a reconnect scan callback was active and has been stopped.
		if (mReconnectScanTimer != null) {
			mHandler.removeCallbacks(mReconnectScanTimer);
			mReconnectScanTimer = null;
		}
		
		if (mReconnectScanCallback != null) {
			KCTBluetoothManager.getInstance().stopScan(mReconnectScanCallback);
			mReconnectScanCallback = null;
			
			return true;
		} else {
			return false;
		}
	}

	private void doReconnect(BluetoothDevice device) {
		SharedPreferences preference = mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);

		// Connect options come from the "bluetooth" preferences. If a key is absent, device type 1
		// is used and every flag is false.
		int deviceType = preference.getInt("deviceType", 1);
		boolean shouldPairBeforeConnectGatt = preference.getBoolean("shouldPairBeforeConnectGatt", false);
		boolean encryptIfSupported = preference.getBoolean("encryptIfSupported", false);
		boolean boundAuthIfSupported = preference.getBoolean("boundAuthIfSupported", false);

		logContentI(TAG, "doReconnect: " + device + " deviceType=" + deviceType + " shouldPairBeforeConnectGatt=" + shouldPairBeforeConnectGatt + " encryptIfSupported=" + encryptIfSupported + " boundAuthIfSupported=" + boundAuthIfSupported);
		// Stopping the scan also clears the scan timer, so no timeout failure is reported once the
		// connect has been started.
		stopReconnectScan();
		
		KCTBluetoothManager.getInstance().connect(device, deviceType, shouldPairBeforeConnectGatt, encryptIfSupported, boundAuthIfSupported);
	}
	
	public void onReconnectFail(){
		// A fresh task replaces the reference, so mReconnectTask always points to the most
		// recently scheduled attempt.
		mReconnectTask = new ReconnectTask();
        mHandler.execDelayed(mReconnectTask, 3000);
	}
	
	
/*-----------------------------------------operation-------------------------------------------*/

	private void sync_systemData() {
		
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_setSystemData_pack(this);
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKLanguage_pack();
			}
			
			KCTBluetoothManager.getInstance().sendCommand_a2d(buffer);
		} else {
			logContentI(TAG, getString(R.string.app_device_error_not_available));
		}
	}

	//心率自动测量 sync_auto_heart_test
	public void syn_autoHeartTest(boolean bAuto) {
		
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("enable", bAuto);
				// Both device types get the same setting: a 0:00 to 0:00 window with interval 10.
				map.put("startHour", 0);
				map.put("startMin", 0);
				map.put("endHour", 0);
				map.put("endMin", 0);
				map.put("interval", 10);
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_setAutoHeartData_pack(map);
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKAutoHeart_pack(bAuto, 0, 0, 0, 0, 10);
			}
			
			if (buffer != null) {
				KCTBluetoothManager.getInstance().sendCommand_a2d(buffer);
			}
		} else {
			logContentI(TAG, getString(R.string.app_device_error_not_available));
		}
	}

/* 设置翻腕动作开关同步 */
	public void syn_gestrueData(boolean _disable, boolean _offhand, boolean _top_offhand) {

		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			// The device takes an enable flag, so the disable argument is inverted: true becomes
			// 0.
			int bEnable = _disable ? 0 : 1;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_setGestureData_pack(bEnable, _top_offhand, _offhand);
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
				// This device type gets one combined flag, set if either wrist option is on. Its
				// other flags are always true.
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKFunction_pack(_top_offhand || _offhand, true, true, true, true);
			}

			if (buffer != null) {
				KCTBluetoothManager.getInstance().sendCommand_a2d(buffer);
			}
		} else {
			logContentI(TAG, getString(R.string.app_device_error_not_available));
		}
	}

// 恢复出厂设置同步 (sync_reset_factory)
	public void syn_resetFactoryData() {
		
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			// Only device type 1 is sent a reset. For other types buffer stays null and nothing is
			// sent.
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_sendReset_pack();
			} else {
				KCTBluetoothManager.getInstance().getDeviceType();
			}

			if (buffer != null) {
				KCTBluetoothManager.getInstance().sendCommand_a2d(buffer);
			}
		} else {
			logContentI(TAG, getString(R.string.app_device_error_not_available));
		}
	}

	private void OnNotifySensorData(int sensorType, int sensorData, int sensorDataMin) {
		Intent intent = new Intent("hamafit.ACTION_NOTIFY_SENSOR_DATA");
		intent.putExtra("sensorType", sensorType);
		intent.putExtra("sensorData", sensorData);
		intent.putExtra("sensorDataMin", sensorDataMin);
		sendBroadcast(intent);
	}

	private boolean bEnableRemoteControlCamera;

	private void capturePicture(boolean enable){
		// A missing setting counts as enabled. Nothing is broadcast when it is stored as false.
		bEnableRemoteControlCamera =  Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true)));
		if (bEnableRemoteControlCamera == false) return;

		if(enable){
			sendBroadcast(new Intent("INTEXFITRIST.TAKE_PICTURE"));
		}
		else{
			sendBroadcast(new Intent("INTEXFITRIST.ACTION_TAKE_PICTURE_CLOSE"));
		}
	}

	private long lastReadTimeMillis = 0;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	protected android.os.Handler actionAfterHeartrateHandler = null;

	void initThreads() {
		if (playAlarmTimerHandler == null) {
			playAlarmTimerHandler = new android.os.Handler();
		}
	}

	private void playAlarmTimer(boolean enable, boolean immediately) {

		if (enable) {
			// playAlarm is static, so a second enable while an alarm is pending is ignored rather
			// than restarting the count.
			if (playAlarm) {
				return;
			}

			playAlarm = true;

			// One tone per enable. With immediately, the tone plays at once, the count becomes 1,
			// and the run at 6 s only stops. Without it, the run at 6 s plays and reposts, and the
			// run at 12 s stops.
			playAlarmTimerRunnable = new Runnable() {
				@Override
				public void run() {
					if (playAlarm) {
						if(curPlayAlarmTimes < 1){
							playAlarmTone();
							playAlarmTimerHandler.postDelayed(this, 6000);
							curPlayAlarmTimes ++;
						}else{
							curPlayAlarmTimes = 0;
							playAlarm = false;
							playAlarmTimerHandler.removeCallbacks(playAlarmTimerRunnable);
						}
					}
				}
			};

			curPlayAlarmTimes = 0;
			if (immediately) {
				playAlarmTone();
				curPlayAlarmTimes++;
			}

			playAlarmTimerHandler.postDelayed(playAlarmTimerRunnable, 6000);
		} else {
			// Disabling drops the pending run and clears the flag, so a run already queued finds
			// playAlarm false and does nothing.
			playAlarmTimerHandler.removeCallbacks(playAlarmTimerRunnable);
			playAlarm = false;
		}
	}

	private long lastAlarmTime;

	private void playAlarmTone() {
		long now = System.currentTimeMillis();
		long time_diff = now - lastAlarmTime;
		// A tone within 2000 ms of the last one is skipped, and lastAlarmTime only moves when a
		// tone plays. For example, calls at 0 s, 1.5 s and 2.5 s play at 0 s and 2.5 s.
		if (time_diff > 2000) {
			try {
				MediaPlayer.create(this, R.raw.alarm).start();
			} catch (Exception e) {
				e.printStackTrace();
				MediaPlayer.create(this, R.raw.alarm).start();
			}

			lastAlarmTime = now;
		}
	}

	private android.os.Handler playAlarmTimerHandler;
	private Runnable playAlarmTimerRunnable;
	protected int curPlayAlarmTimes = 0;

	private void syn_setDisturb_rsp() {
        Intent intent = new Intent("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
        this.sendBroadcast(intent);
    }

	private void syn_battery_rsp(int battery) {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		// The key uses the address without colons. For example, AA:BB:CC:DD:EE:FF gives
		// DEVICE_POWER_MAC_AABBCCDDEEFF, and a null address gives DEVICE_POWER_MAC_.
		String bleAddress = bleDeviceItem.getBleDeviceAddress() != null ? bleDeviceItem.getBleDeviceAddress().replaceAll(":","") : "";
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("DEVICE_POWER_MAC_%1$s", bleAddress), String.valueOf(battery));
		// The temporary value is written through the activity's helper, not this service's helper.
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));

		Intent intent = new Intent("INTEXFITRIST.BATTERYDATA_BROADCAST");
		intent.putExtra("battery", battery);
		sendBroadcast(intent);
	}

	private void syn_battery() {
        int state = KCTBluetoothManager.getInstance().getConnectState();

        if (state == 3) {
        	byte[] buffer = null;
			// Device type 2 only logs; no battery request is sent.
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_getBatteryStatus_pack();
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
				logContentI(TAG, getString(R.string.unknown_service));
			}
			if (buffer != null) {
				KCTBluetoothManager.getInstance().sendCommand_a2d(buffer);
			}
        } else {
        	logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }
}
