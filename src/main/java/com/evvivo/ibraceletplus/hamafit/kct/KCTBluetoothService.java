/*
 * Keeps a KCT band connected to the phone and turns the band's traffic into stored history,
 * broadcasts and EventBus posts. Commands go out as byte frames packed by BLEBluetoothManager for
 * device type 1 or 2 and are sent with sendCommand_a2d. Every frame the band sends comes in
 * through iConnectListener.onCommand_d2a, is parsed by KCTBluetoothCommand and reaches
 * iReceiveCallback under a request code. Many of those handlers send the next command themselves,
 * so the setup after a connect and the step, sleep, heart and sport history syncs run as chains
 * driven by replies, with the read cursor lastReadTimeMillis shared between the links. Phone
 * events such as SMS, calls and app notifications reach the band through the broadcast receiver
 * and alertNotification. Reconnects and the GPS interconnect timeout are scheduled on a
 * weak-reference Handler.
 */
package com.evvivo.ibraceletplus.hamafit.kct;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.bluetooth.callback.IConnectListener;
import com.kct.bluetooth.callback.ScanCallback;
import com.kct.bluetooth.le.scanner.ScanFilter;
import com.kct.bluetooth.le.scanner.ScanSettings;
import com.kct.command.BLEBluetoothManager;
import com.kct.command.IReceiveListener;
import com.kct.command.KCTBluetoothCommand;
import com.mediatek.ctrl.notification.NotificationController;
import com.mediatek.ctrl.notification.NotificationData;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 康成连接服务
 * Service that links the KCT band: each syn_ method reads the stored settings through
 * IBraceletplusSQLiteHelper, packs a sync or alarm command for the connected device type (1 or 2)
 * and sends it through the KCTBluetoothManager singleton with sendCommand_a2d. It also serves the
 * band's GPS requests and keeps the sync state in the SQLite helper. Lint's API-level checks are
 * off for the whole class.
 */
@SuppressLint("NewApi")
public class KCTBluetoothService extends Service {

    /**
     * Log tag of this service.
     */
	private final static String TAG = KCTBluetoothService.class.getSimpleName();

	/**
	 * Database helper that this service reads and writes its running data and history through.
	 * Assigned in onCreate, so it is null until the service has been created.
	 */
	public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * The application context, through which the "bluetooth" preferences are read and written. The
     * bond-auth branches use the service's own getSharedPreferences instead.
     */
	private static final Context mContext = CrashApplication.getInstance().getApplicationContext();
	/**
	 * One settings object shared by every reconnect scan: non-legacy scanning with scan mode 0, as
	 * that library's ScanSettings defines it. It is built once when the class loads and is only
	 * read afterwards.
	 */
	private static final ScanSettings RECONNECT_SCAN_SETTINGS = new ScanSettings.Builder().setLegacy(false).setScanMode(0).build();

	/**
	 * Static, so every instance of the service shares it. While it is true, playAlarmTimer(true,
	 * ...) returns at once, so a second find-phone request cannot start a second run. The run
	 * clears it after its last step, a disabling call clears it, and onDestroy clears it.
	 */
	private static boolean playAlarm = false;
	private static boolean playDelayAlarm = false;
	private static boolean musicPlaying = false;

    /**
     * Set to true when a type 1 device answers the firmware-update request; nothing here sets it
     * back to false.
     */
    public static boolean isDFU;

	/**
	 * Handed to every bound client by onBind. Through getService the client gets this same object
	 * and calls the public syn_ methods on it directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Assigned only by initialize(). ReconnectTask, the adapter-state branch of the receiver and
	 * the disconnect branch of onConnectState call methods on it without a null check, so
	 * initialize() must have succeeded before any of those runs.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothManager mBluetoothManager;
	/**
	 * Fetched in onCreate. Only the GPS interconnect uses it, to register and unregister the
	 * location listener.
	 */
	private LocationManager mLocationManager;
	/**
	 * Together with mReconnectTask and mReconnectScanTimer, this field names the current reconnect
	 * attempt. Each task, scan callback and timer checks that it is still the object stored here
	 * before it acts, so assigning a new object is enough to turn an older pending one into a
	 * no-op without removing it from the queue.
	 */
	private ReconnectScanCallback mReconnectScanCallback;
	private ReconnectTask mReconnectTask;
	private ReconnectScanTimer mReconnectScanTimer;
    /**
     * Listener of the band GPS request now running, or null. startGPSInterconn unregisters the
     * previous listener before it stores a new one, and stopGPSInterconn unregisters the listener
     * and clears the field, so at most one listener is registered from here at a time.
     */
    private GPSInterconnLocationListener mGPSInterconnLocationListener;

    /**
     * Start time of the band's GPS sport, taken from the start request in startGPSInterconn. The
     * end-of-sport reply sends it back once in a sport-info frame and then sets it to null.
     */
    private Date mSportStartTime;

    /**
     * Queue of sport record indexes still to fetch from a type 2 band. The index reply (request
     * code 17) fills it, and each sport record reply (request code 18) removes its own index and
     * requests the new head. For example, "3,5,7" gives [3, 5, 7]: 3 is requested first, its
     * record leaves [5, 7] and 5 is requested next, until the list is empty.
     */
    private final List<Integer> mMTKSportHistoryIndexList = new ArrayList<>();
    /**
     * Written as the device-type column of every step and sleep history row. It is replaced by the
     * stored device type only when a device address is stored.
     */
    private String curDeviceType = "xMan"; //用于判断当前设备类型

    /**
     * Epoch-millisecond start of the next band hour to read. Set by syn_historyStep and persisted
     * per user and address after each step record or empty reply; the sleep, heart and sport syncs
     * take their start times from it. At 0 it falls on a day long before today, so the first run
     * after start always syncs step history.
     */
    private long lastReadTimeMillis = 0;

    /**
     * Formats the start instant of each type 1 history request in the default locale and time
     * zone, with a hyphen between every field, so midnight prints with -00-00-00 at the end. The
     * step, sleep, heart and sport requests share this one instance.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Start of the window of the last history step request, in epoch milliseconds.
     * Together with expiredSyncHistoryDataHours, this value is only forwarded in sync-progress
     * broadcasts as "startdatetime" and "expiredhour".
     */
    private long curStartSyncHistoryDatetime;
    /**
     * Set in syn_historyStep as whole hours from the request start to now, using integer division.
     * A start 50 hours and 40 minutes back gives 50.
     */
    private long expiredSyncHistoryDataHours;

    /**
     * Created in onCreate on the looper of the thread that runs onCreate. The heart history reply
     * posts actionAfterHeartrateRunnable on it five seconds later and removes any pending run
     * first, so at most one run is queued.
     */
    protected android.os.Handler actionAfterHeartrateHandler = null;
    /**
     * Picks the next history request after heart history has been stored. The step reply requests
     * sleep and the sleep reply requests heart, so this closes a loop: step, sleep and heart syncs
     * repeat until the cursor's day is today, and the chain then ends with one sport sync, whose
     * reply sends nothing further.
     */
    protected Runnable actionAfterHeartrateRunnable = new Runnable() {
        @Override
        public void run() {
            // Both instants are cut back to local midnight, so only the calendar day counts. If
            // the cursor stands at 23:00 yesterday, the step sync runs again. Any cursor time
            // later today moves on to sport history, even one up to an hour ahead of now, which a
            // record reply can leave because it points the cursor at the end of the last hour
            // read.
            long todayTime = System.currentTimeMillis();
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.setTimeInMillis(todayTime);
            todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
            todayCalendar.set(Calendar.MINUTE, 0);
            todayCalendar.set(Calendar.SECOND, 0);
            todayCalendar.set(Calendar.MILLISECOND, 0);
            long todayTimeMillis = todayCalendar.getTimeInMillis();

            Calendar lastReadCal = Calendar.getInstance();
            lastReadCal.setTimeInMillis(lastReadTimeMillis);
            lastReadCal.set(Calendar.HOUR_OF_DAY, 0);
            lastReadCal.set(Calendar.MINUTE, 0);
            lastReadCal.set(Calendar.SECOND, 0);
            lastReadCal.set(Calendar.MILLISECOND, 0);

            // already read today: only sync sport history, otherwise start with step history
            if (lastReadCal.getTimeInMillis() >= todayTimeMillis) {
                syn_historySport();
            } else {
                syn_historyStep();
            }
        }
    };

    /**
     * Counts the tones played in the current find-phone run. The timer run stops at the first
     * check where the count is 1 or more.
     */
    protected int curPlayAlarmTimes = 0;
	/**
	 * Time in epoch milliseconds of the last tone that was actually started. playAlarmTone ignores
	 * any call that comes within 2000 ms of it.
	 */
	private long lastAlarmTime;
	/**
	 * Created once by initThreads during onCreate. playAlarmTimer posts to it without a null
	 * check, and onDestroy checks for null before removing from it.
	 */
	private android.os.Handler playAlarmTimerHandler;
	/**
	 * Replaced by each enabling call of playAlarmTimer. The disabling call and onDestroy remove
	 * only the latest runnable stored here.
	 */
	private Runnable playAlarmTimerRunnable;

    /**
     * Written by the SMS and call branches of the receiver. It becomes true after an SMS or when a
     * call returns to idle, and false when a call rings or is answered.
     */
    protected boolean missingCall = false;
    /**
     * Set to 0x40 after an SMS, to -128 (0x80 as a byte) while a call rings, and to 0 once a call
     * is answered or ended.
     */
    private byte lastflag = 0;
    /**
     * Last call state seen while call alerts were enabled. The call branch sends nothing when a
     * broadcast repeats this state, so each transition is forwarded to the band once.
     */
    protected int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Reloaded from Enable_Remote_Control_Music, default true, every time the band sends a music
     * request.
     */
    private boolean bEnableRemoteControlMusic;
    /** A profile frame sent with the alarms: its acknowledgement leaves the answer to the alarms'. */
    public boolean bProfileWithAlarms;
    /**
     * Enable_New_Sms and Enable_New_Call default to false and are reloaded on every matching
     * broadcast, so a changed setting takes effect with the next message and needs no restart.
     */
    private boolean bEnableNewSms;
    private boolean bEnableNewCall;
	/**
	 * Reloaded from Enable_Remote_Control_Camera, default true, each time capturePicture runs.
	 */
	private boolean bEnableRemoteControlCamera;

    /**
     * Runs posted runnables on the service's looper while the service is still alive. It holds the
     * service only weakly so queued messages don't keep it alive; once it is collected, pending
     * runnables are dropped unrun.
     */
    private static class Handler extends android.os.Handler {
    	/**
    	 * The only message code. The runnable travels in msg.obj, which is also what
    	 * removeMessages matches against in cancel.
    	 */
    	private static final int EXEC_RUNNABLE = 0;

		private WeakReference<KCTBluetoothService> mService;

		private Handler(KCTBluetoothService s) {
			this.mService = new WeakReference<KCTBluetoothService>(s);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the service has been collected are dropped.
			KCTBluetoothService s = mService.get();
			if (s == null) return;

			if (msg.what == EXEC_RUNNABLE) {
				Runnable run = (Runnable) msg.obj;
				run.run();
			}
        }

		/**
		 * Null runnables are dropped without posting anything. Posting the same runnable twice
		 * queues two messages, and a single cancel removes both.
		 */
		public void exec(Runnable r) {
			if (r != null) obtainMessage(EXEC_RUNNABLE, r).sendToTarget();
		}

		/**
		 * The delay counts from now on the handler's uptime clock. A message posted here can be
		 * removed with cancel, unlike one posted with postDelayed.
		 */
		public void execDelayed(Runnable r, long delayMillis) {
			if (r != null) sendMessageDelayed(obtainMessage(EXEC_RUNNABLE, r), delayMillis);
		}

		/**
		 * Removes only messages posted through exec or execDelayed with this same runnable object:
		 * removal matches by identity.
		 */
		public void cancel(Runnable r) {
			if (r != null) removeMessages(EXEC_RUNNABLE, r);
		}
    }

    /**
     * Stops the GPS interconnect once the requested duration has elapsed or fixes stop. It must
     * stay one shared instance because cancel matches by identity.
     */
    private Runnable                mStartGPSInterconnLocationTimer = new Runnable() {
		@Override
		public void run() { stopGPSInterconn(); }
	};

	/**
	 * Created while the service object is constructed, so it runs on the looper of the thread that
	 * constructs the service. It carries the reconnect tasks and the GPS stop timer, and the
	 * reconnect scan timeout is posted on it directly.
	 */
	private Handler mHandler = new Handler(this);

    /**
     * Lets a client in the same process reach this service object. It returns the instance itself,
     * so it works only for local binding.
     */
    public class LocalBinder extends Binder {
        public KCTBluetoothService getService() {
            return KCTBluetoothService.this;
        }
    }

    /**
     * One reconnect attempt for the stored KCT device. A new task is created and posted three
     * seconds out when the service is created, when the adapter turns on, when the connection
     * drops and after a failed or timed-out scan.
     */
    private class ReconnectTask implements Runnable {
        @Override
        public void run() {
            // A task that is no longer the current one returns here. This keeps two attempts from
            // running when a new task is created while an older one is still queued, including the
            // adapter-on case, which does not cancel the older message.
            if (this != mReconnectTask) return;

            // 获取最后绑定的地址
            BleDeviceItem deviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            // With no address stored, curDeviceType keeps its previous value for the KCT check
            // below. lastAddress is then null, so even a KCT type leads to no attempt.
            boolean deviceInfoValid = false;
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
            // The attempt ends without rescheduling when the address is empty or the adapter is
            // off. A later attempt then comes only from an adapter turn-on, a disconnect event or
            // a new service.
            String lastAddress = deviceInfo.getBleDeviceAddress();

            if (!TextUtils.isEmpty(lastAddress)) {
                if (deviceInfoValid && mBluetoothAdapter.isEnabled()) {

                    BluetoothDevice device = null;
                    // getRemoteDevice throws on a malformed address. The attempt is logged and
                    // dropped, and no retry is scheduled.
                    try {
                        device = mBluetoothAdapter.getRemoteDevice(lastAddress);
                    } catch (Exception e) {
                        logContentE(TAG, "try reconnect error: " + e, e);
                        return;
                    }

                    // A bonded device is connected at once. Any other device is first looked for
                    // with a scan filtered to its address, and only a matching scan result leads
                    // to doReconnect.
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        doReconnect(device);
                    } else {
                        List<ScanFilter> filter = new ArrayList<ScanFilter>();
                        filter.add(new ScanFilter.Builder().setDeviceAddress(lastAddress).build());

                        logContentI(TAG, "reconnect device: [" + lastAddress + "], scan...");

                        mReconnectScanCallback = new ReconnectScanCallback(device);
                        KCTBluetoothManager.getInstance()
                            .startScan(filter, RECONNECT_SCAN_SETTINGS, mReconnectScanCallback);
                        // If doReconnect has not removed this timer within 30 seconds, the timer
                        // reports the attempt as failed.
                        mReconnectScanTimer = new ReconnectScanTimer(device);
                        // This is posted as a plain callback rather than through execDelayed, so
                        // cancel() never removes it: stopReconnectScan removes it, and a replaced
                        // timer is neutralised by the identity check in ReconnectScanTimer.
                        mHandler.postDelayed(mReconnectScanTimer, 30 * 1000L);
                    }
                }
            }
        }
    }

    /**
     * Receives reconnect scan results for one device. A callback that is no longer
     * mReconnectScanCallback stops its own scan on its next result, which is how scans left over
     * from a replaced attempt get shut down.
     */
    private class ReconnectScanCallback implements ScanCallback {
        private BluetoothDevice device;
        ReconnectScanCallback(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void onScanResult(int callbackType, @NonNull BluetoothLeDevice result) {
            if (this != mReconnectScanCallback) { KCTBluetoothManager.getInstance().stopScan(this); return; }

            // BluetoothDevice equality compares addresses, so any other advertiser that passes the
            // filter is ignored.
            if (result.getDevice().equals(device)) {
                logContentI(TAG, "ReconnectScanCallback: onScanResult: found [" + result + "]. connect");
                doReconnect(result.getDevice());
            }
        }

        @Override
        public void onBatchScanResults(@NonNull List<BluetoothLeDevice> results) {
            if (this != mReconnectScanCallback) { KCTBluetoothManager.getInstance().stopScan(this); return; }

            // Batched results go through the single-result path one by one. After a match,
            // doReconnect clears mReconnectScanCallback, so the remaining entries only stop this
            // scan.
            for (BluetoothLeDevice d : results) { onScanResult(0, d); }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The scan is stopped before the identity check, so even a stale callback releases its
            // scan. Only the current callback turns the failure into a new attempt three seconds
            // later.
            KCTBluetoothManager.getInstance().stopScan(this);
            if (this != mReconnectScanCallback) return;

            logContentW(TAG, "ReconnectScanCallback: onScanFailed(" + errorCode + "). reconnect failure");
            onReconnectFail();
        }
    };

	/**
	 * Timeout for one reconnect scan. When it fires and is still the current timer, it clears
	 * itself and schedules a new attempt. The scan it guarded keeps running until
	 * stopReconnectScan stops it, or until its callback sees on its next result that it has been
	 * replaced.
	 */
	private class ReconnectScanTimer implements Runnable {
		private BluetoothDevice device;
		
		private ReconnectScanTimer(BluetoothDevice deviceInit) {
			device = deviceInit;
		}
		
		@Override
		public void run() {
			if (this == mReconnectScanTimer) {
				logContentW(TAG, "ReconnectScanTimer: timeout. reconnect failure");
				
				mReconnectScanTimer = null;

				onReconnectFail();
			}
		}
	}

    /**
     * Sends each GPS fix to the band for one GPS request, tagged with that request's
     * transactionId. locationInterval is the band's cycle in seconds and sets the no-fix watchdog.
     * sportStartTime is kept with the listener.
     */
    private class GPSInterconnLocationListener implements LocationListener {
        final int           transactionId;

        final int           locationInterval;
		final Date 			sportStartTime;
        /**
         * Comes from the band's request flag that startGPSInterconn passes on as enable. When it
         * is false, the listener still receives fixes but sends none to the band.
         */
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

            // With sending on, each fix moves the stop three cycles ahead: a 2 second cycle gives
            // a 6000 ms watchdog, so the interconnect ends six seconds after the last fix. With
            // sending off, the pending stop cancelled just above is not re-armed, so updates
            // continue until a stop reply from the band calls stopGPSInterconn.
            if (gpsPointSendToDevice) {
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

    /**
     * Turns phone events into band alerts and starts a reconnect when Bluetooth comes on. Each
     * alert branch re-reads its on/off setting from the running data first, and a setting that is
     * off ends the branch before anything is sent.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            logContentI(TAG, "action " + action);
            if (action.equals("INTEXFITRIST.NEWSMS_BROADCAST")) {
                logContentI(
                        TAG,
                        "received social message: ACTION_NEW_SMS");

                // Boolean.valueOf is true only for the text "true" in any letter case, so a
                // missing or malformed setting reads as off.
                bEnableNewSms = Boolean
                        .valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                                "Enable_New_Sms",
                                String.valueOf(false)));
                // 接受消息
                if (!bEnableNewSms) {
                    return;
                }
                String _number;
                String _dispName;
                String _content;
                _number = intent.getStringExtra("number");
                logContentI(
                        TAG,
                        String.format("sms incoming number : %1$s", _number));
                if (intent.hasExtra("dispname"))
                    _dispName = intent.getStringExtra("dispname");
                else
                    _dispName = "";
                if (intent.hasExtra("content"))
                    _content = intent.getStringExtra("content");
                else
                    _content = "";

                String phoneName = SysUtils.getContactNameFromPhoneBook(
                        KCTBluetoothService.this, _number);
                // Option 0x40 with message id 1 marks an SMS. The phone number is passed as
                // packageName, so a broadcast without a number sends nothing, because
                // alertNotification returns early on null.
                alertNotification((byte) 0x40, 0,
                        1, _number, phoneName,
                        _content);
                missingCall = true;
                lastflag = 0x40;
                logContentI(TAG,
                        " alarm occure sms arrived");
            } else if (action.equals("INTEXFITRIST.NEWCALL_BROADCAST")) {
                // The call branch reads its own setting. When it is off the method returns before
                // lastCallState is updated, so the state history pauses while call alerts are
                // disabled.
                bEnableNewCall = Boolean
                        .valueOf(IBraceletplusSQLiteHelper
                                .getRunningData(iBraceletplusHelper,
                                        "Enable_New_Call",
                                        String.valueOf(false)));
                // 来电提醒
                if (!bEnableNewCall) {
                    return;
                }

                int state = intent.getIntExtra("state",
                        TelephonyManager.CALL_STATE_IDLE);

                String number = intent.getStringExtra("number");
                logContentI(
                        TAG,
                        String.format(
                                "call state[%1$d], last state[%2$d], incoming number : %3$s",
                                state, lastCallState, number));

                // Only a change of state is forwarded. RINGING sends option 0x80 (written -128)
                // with id 0 and the caller's name. OFFHOOK and IDLE send option 0 with ids 14 and
                // 13 and no text, so the band can end the call alert.
                if (lastCallState != state) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            missingCall = false;
                            lastflag = -128;
                            logContentI(TAG, String.format(" get name : %1$s", ""));
                            String phoneNM = "";
                            try {
                                phoneNM = SysUtils
                                        .getContactNameFromPhoneBook(
                                                KCTBluetoothService.this,
                                                number);
                            } catch (Exception e) {
                                logContentI(TAG, String.format(" error: %1$s", e));
                            }
                            logContentI(TAG, String.format(" phone name : %1$s", phoneNM));
                            // With option 0x80 and an empty text, a type 1 band gets the contact
                            // name followed by a colon, or the number followed by a colon when the
                            // phone book has no name for the caller.
                            alertNotification((byte) -128, 0, 0, number, phoneNM, "");
                            logContentI(TAG,
                                    "alarm occure call ringing");
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            missingCall = false;
                            lastflag = 0;
                            alertNotification((byte) 0x00, 0, 14, number, "", "");
                            logContentI(TAG,
                                    String.format(
                                            "alarm finish call to with missing [%1$b]",
                                            missingCall));
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            missingCall = true;
                            lastflag = 0;
                            alertNotification((byte) 0x00, 0, 13, number, "", "");
                            logContentI(TAG,
                                    String.format(
                                            "alarm finish call to with missing [%1$b]",
                                            missingCall));
                            break;
                        default:
                            break;
                    }
                }
                // Recorded for every state, including ones the switch does not handle, so a repeat
                // of any state is filtered on the next broadcast.
                lastCallState = state;
            } else if ("INTEXFITRIST.ACTION_NOTIFY_NLS".equals(action)) {
                logContentI(TAG, "ACTION_NOTIFY_NLS receive");
                String pckgNam = intent
                        .getStringExtra("notification_package");
                String user = intent
                        .getStringExtra("notification_user");
                String txt = intent
                        .getStringExtra("notification_text");
                // Notifications without a package name or text are dropped. The title in user is
                // passed on unchecked as the alias title.
                if (pckgNam == null || txt == null)
                    return;

                // Each supported package has its own running-data flag, named "nls_" followed by
                // the package, which is off by default. Each sends a fixed option byte and message
                // id, and these ids are mapped to the band's ids inside alertNotification for a
                // type 1 band.
                if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_WECHAT)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam,
                                    String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) -128, 0, 2, "", user, txt);
                        logContentI(TAG,
                                "received social message: wechat");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    // For the NOTIFICATION_PACKAGE_MOBILEQQ package, the exact background-running
                    // notice and any text containing the login term are dropped, so those session
                    // notices never reach the band.
                    if (enable) {
                        // QQ 后台运行和登录提示不转发
                        if (txt.equalsIgnoreCase("QQ正在后台运行")
                                || txt.contains("登录")) {
                            return;
                        }
                        alertNotification((byte) 0x40, 0, 3, "", user, txt);
                        logContentI(TAG,
                                "received social message: mobile qq");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x04, 0, 4, "", user, txt);
                        logContentI(TAG,
                                "received social message: facebook");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_EMAIL)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x20, 0, 9, "", user, txt);
                        logContentI(TAG,
                                "received social message: email");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_TWITTER)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x02, 0, 6, "", user, txt);
                        logContentI(TAG,
                                "received social message: twitter");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_SKYPE)
                        || pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_SKYPE2)) {
                    // The flag key uses whichever of the two package names matched, so each keeps
                    // its own setting even though they share one branch.
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x20, 0, 5, "", user, txt);
                        logContentI(TAG,
                                "received social message: skype");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_LINE)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x10, 0, 8, "", user, txt);
                        logContentI(TAG,
                                "received social message: line");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x08, 0, 7, "", user, txt);
                        logContentI(TAG,
                                "received social message: whatsapp");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x00, 0, 10, "", user, txt);
                        logContentI(TAG,
                                "received social message: instagram");
                    }
                } else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_LINKEDIN)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x00, 0, 11, "", user, txt);
                        logContentI(TAG,
                                "received social message: linkedin");
                    }
                }else if (pckgNam
                        .equals(CommonAttributes.NOTIFICATION_PACKAGE_SNAPCHAT)) {
                    Boolean enable = Boolean
                            .valueOf(iBraceletplusHelper.getRunningData(
                                    iBraceletplusHelper, "nls_"
                                            + pckgNam, String.valueOf(false)));
                    if (enable) {
                        alertNotification((byte) 0x00, 0, 12, "", user, txt);
                        logContentI(TAG,
                                "received social message: snapchat");
                    }
                } else {
                    logContentI(TAG,
                            pckgNam + " " + user);
                    // Any other package counts as SMS only when a default SMS app is set and the
                    // package starts with com.android.mms or with that default package's name. The
                    // flag is keyed by the default SMS package, not by pckgNam, so one setting
                    // covers both prefixes.
                    String defaultSMS = Telephony.Sms
                            .getDefaultSmsPackage(KCTBluetoothService.this);
                    if (defaultSMS != null && defaultSMS.length() > 0
                            && (pckgNam.startsWith("com.android.mms") || //
                            pckgNam.startsWith(defaultSMS))) {

                        Boolean enable = Boolean
                                .valueOf(iBraceletplusHelper
                                        .getRunningData(iBraceletplusHelper,
                                                "nls_"
                                                        + defaultSMS,
                                                String.valueOf(false)));

                        if (enable) {
                            logContentI(
                                    TAG,
                                    "received social message: mms");
                            // For these notifications the title is treated as the sender's number
                            // and looked up in the phone book. A lookup that fails or returns null
                            // leaves the name empty, and the number is still sent.
                            String _preNum = user;
                            String _name = "";
                            try {
                                String ret = SysUtils
                                        .getContactNameFromPhoneBook(
                                                KCTBluetoothService.this,
                                                _preNum);
                                if (ret != null)
                                    _name = ret;
                            } catch (Exception e) {
                            }
                            logContentI(
                                    TAG,
                                    "received social message: mms " + _preNum + "   " + _name + "     " + txt);
                            alertNotification((byte) 0x40, 0, 1, _preNum, _name, txt);
                        }

                    }
                }
            }else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Only STATE_ON is handled. The adapter's current state is read, not the intent
                // extra. The new task replaces mReconnectTask without cancelling the old message,
                // which then finds it is stale and returns.
                switch (mBluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_ON: {
                        mReconnectTask = new ReconnectTask();
                        mHandler.execDelayed(mReconnectTask, 3000L);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Bridges the KCT library's connection events into this service. State changes become BLE
     * state broadcasts and reconnect scheduling, a new connection gets the phone's time, and every
     * incoming frame is passed to the parser for the current device type.
     */
    private IConnectListener iConnectListener = new IConnectListener()
    {

        @Override
        public void onScanDevice(BluetoothLeDevice leDevice)
        {
        }

        @Override
        public void onConnectState(int arg0,int state)
        {
            // Every state is posted raw on the EventBus before the switch, including states the
            // switch does not map.
            EventBus.getDefault().post(new MessageEvent("connect_state", Integer.valueOf(state)));
            logContentE("[DeviceScanActivity]", "state = " + state);
            boolean deviceExist = true;

            // The library's states collapse into the codes that onNotifyBleState broadcasts: 2, 5,
            // 7, 8 and 9 give 1, 3 gives 2, and 4, 6 and 10 give 4. Any other state broadcasts
            // nothing.
            switch(state) {

                case 2:
                    onNotifyBleState(1);
                    break;

                case 3:
                    logContentI(TAG, "onConnectState state : 3");
                    onNotifyBleState(2);
                    break;

                case 4:
                	onNotifyBleState(4);
                    break;

                case 5:
                    onNotifyBleState(1);
                    logContentI(TAG, "waiting device accept...");
                    break;

                case 6:
                    onNotifyBleState(4);
                    break;

                case 7:
                    logContentI(TAG, "paring...");
                    onNotifyBleState(1);
                    break;

                case 8:
                    logContentI(TAG, "paring...");
                    onNotifyBleState(1);
                    break;

                case 9:
                    logContentI(TAG, "connecting...");
                    onNotifyBleState(1);
                    break;

                case 10:
                	onNotifyBleState(4);
                    break;
                default:
                    break;
            }

            // state 4: disconnected; schedule a reconnect unless a firmware update is running
            if (state==4&&!isDFU){

                // The device is read from the database rather than from the event. A device whose
                // address has been cleared in the meantime is therefore not reconnected, and a
                // non-KCT type returns before anything is scheduled.
                BleDeviceItem bleItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                // 异常断开连接
                String model;
                if (null != bleItem.getBleDeviceAddress()) {
                    model = bleItem.getType();
                    deviceExist = true;
                }else {
                    model = "xMan";
                    deviceExist =false;
                }

                    if (!SdkUtil.isKCTDevice(model)) {
                        return;
                    }

                    SharedPreferences preferences  = mContext.getSharedPreferences("bluetooth",
                            Context.MODE_PRIVATE);

                    String address=bleItem.getBleDeviceAddress();
                        if (!TextUtils.isEmpty(address) && deviceExist
                                && mBluetoothAdapter.isEnabled()) {
                            // arg0 carries the status that came with the drop. Status 133 on a
                            // bonded device, with pairing before GATT turned off in the
                            // preferences, removes the bond, so once the bond is gone the next
                            // attempt finds the device through an address scan instead of
                            // connecting at once.
                            int status = arg0;
                            BluetoothDevice device=null;
                            try {
                                device = mBluetoothAdapter.getRemoteDevice(address);
                            } catch (Exception e) {
                                logContentE(TAG, "try reconnect error: " + e,
                                        e);
                                return;
                            }

                            // 避免当绑定状态下 连接直接返回133无法连接
                            if (status == 133
                                    && device.getBondState() == BluetoothDevice.BOND_BONDED
                                    && !preferences.getBoolean(
                                    "shouldPairBeforeConnectGatt", false)) {
                                KCTBluetoothManager.getInstance().unPair(device);
                            }

                            // Any queued attempt is cancelled before the new one is posted, so
                            // several disconnect events within three seconds leave a single
                            // pending attempt.
                            mHandler.cancel(mReconnectTask);
                            mReconnectTask = new ReconnectTask();
                            mHandler.execDelayed(mReconnectTask, 3000L);
                        }
                }
        }

        @Override
        public void onConnectDevice(BluetoothDevice device)
        {
            // Only a type 1 or type 2 band in connected state 3 gets the phone's time. When the
            // acknowledgement arrives as request code 16916480, it starts syn_firmware, and the
            // type 1 firmware reply (code 19) then pushes the profile, units, gesture, battery,
            // real-time steps and system data.
            if (KCTBluetoothManager.getInstance().getConnectState()==3)
            {
                byte[] bytes = null;
                if(KCTBluetoothManager.getInstance().getDeviceType() == 1)
                {
                    bytes = BLEBluetoothManager.BLE_COMMAND_a2d_settime_pack(KCTBluetoothService.this);
                }else if(KCTBluetoothManager.getInstance().getDeviceType() == 2)
                {
                    bytes = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKTime_pack(KCTBluetoothService.this);
                }
                if(bytes != null)
                {
                    KCTBluetoothManager.getInstance().sendCommand_a2d(bytes);
                }
            }
        }

        @Override
        public void onCommand_d2a(byte[] command)
        {
            // Every frame is hex-logged and posted raw as receive_data before parsing. Type 2
            // frames go to the MTK parser and every other type to the type 1 parser, and both
            // report through iReceiveCallback.
            logContentI(TAG, "onCommand_d2a: " + SysUtils.printHexString(command));
            EventBus.getDefault().post(new MessageEvent("receive_data", command));
            if(KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                KCTBluetoothCommand.getInstance().d2a_MTK_command(command,iReceiveCallback);
            }else
            {
                KCTBluetoothCommand.getInstance().d2a_command_Parse(mContext, command,iReceiveCallback);
            }

        }
    };

    /**
     * Handles each parsed reply by request code. A reply with isOK false is ignored entirely.
     * Several codes are shared by the two parsers, such as 17, 19 and 83, so most cases check the
     * device type first, and an empty string in obj[0] is treated as no data.
     */
    private IReceiveListener iReceiveCallback = new IReceiveListener() {

        @Override
        public void onReceive(int requestCode, boolean isOK, Object... obj) {
            if (isOK) {
                switch (requestCode) {
                    // Real-time heart rate from a type 1 band. It is published as sensor type 1
                    // through OnNotifySensorData and as text on the EventBus, and it is not
                    // stored.
                    case -85: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            logContentE(TAG, "heart = " + ((Integer) obj[0]).intValue());
                            OnNotifySensorData(1, (Integer) obj[0], 0);
                            EventBus.getDefault().post(new MessageEvent("noti_info", "heart: " + obj[0]));
                        }
                    }
                    break;
                    case -84: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            // Real-time totals from a type 1 band: steps as an Integer, and
                            // calorie and distance as Floats, in that order in obj.
                            int steps = (Integer) obj[0];
                            float calorie = (Float) obj[1];
                            float distance = (Float) obj[2];
                            logContentE(TAG, "run = " + steps + " ; calorie = " + calorie + " ;  distance = " + distance);
                            EventBus.getDefault().post(new MessageEvent("noti_info",
                                    "run: " + steps + ", calorie: " + calorie + ", distance: " + distance));
                            // Distance and calorie are multiplied by 1000 and truncated, so 1.25
                            // and 35.5 become 1250 and 35500. OnNotifyRunningData stores those
                            // scaled values.
                            OnNotifyRunningData(steps, (int) (distance * 1000.0F), (int) (calorie * 1000.0F));
                        }
                    }
                    break;
                    // Codes -77 and -76 are only logged. -76 logs the first two values joined with
                    // nothing between them.
                    case -77:
                        logContentE(TAG, getString(R.string.syn_motion_status_response));
                        break;
                    case -76:
                        logContentE(TAG, "" + obj[0] + obj[1]);
                        break;
                    // Current totals from a type 2 band arrive as a list of string maps. They are
                    // shown as text in the order received and are not stored. The empty marker and
                    // an empty list produce different texts.
                    case 10: {
                        if (obj[0] instanceof String && obj[0].equals("")) {
                            logContentE(TAG, getString(R.string.data_empty));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack response\n\n" + "the data is empty"));
                        } else {
                            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                            if (list != null && list.size() > 0) {
                                StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack response\n\n");
                                builder.append("------------------------------\n");

                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> map = list.get(i);
                                    String date = map.get("date");
                                    String step = map.get("step");
                                    String calorie = map.get("calorie");
                                    String distance = map.get("distance");
                                    String time = map.get("time");
                                    logContentE(TAG, "step = " + date + " : " + step + " : " + calorie + " : " + distance + " : " + time);

                                    builder.append("date: ");
                                    builder.append(date);
                                    builder.append('\n');

                                    builder.append("step: ");
                                    builder.append(step);
                                    builder.append('\n');

                                    builder.append("calorie: ");
                                    builder.append(calorie);
                                    builder.append('\n');

                                    builder.append("distance: ");
                                    builder.append(distance);
                                    builder.append('\n');

                                    builder.append("time: ");
                                    builder.append(time);
                                    builder.append('\n');

                                    builder.append("------------------------------\n");
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            } else {
                                EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack response\n\n" + "empty"));
                            }
                        }
                    }
                    break;
                    // Step history from a type 2 band arrives in packets. Each entry's packet sum
                    // and index are only shown, and nothing here stores the data or acknowledges
                    // the packets.
                    case 11: {
                        if (obj[0] instanceof String && obj[0].equals("")) {
                            logContentE(TAG, getString(R.string.data_empty));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_retMTKBurstRun_pack response\n\n" + "the data is empty"));
                        } else {
                            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                            if (list != null && list.size() > 0) {
                                StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_retMTKBurstRun_pack response\n\n");
                                builder.append("------------------------------\n");

                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> map = list.get(i);
                                    String packet_sum = map.get("packet_sum");
                                    String packet_index = map.get("packet_index");
                                    String date = map.get("date");
                                    String time = map.get("time");
                                    String step = map.get("step");
                                    String distance = map.get("distance");
                                    String calorie = map.get("calorie");
                                    String delta_time = map.get("delta_time");
                                    logContentE(TAG, "run = " + packet_sum + " : " + packet_index + " : " + date + " : " + time + " : " + step + " : " + distance + " : " + calorie + " : " + delta_time);

                                    builder.append("packet_sum: ");
                                    builder.append(packet_sum);
                                    builder.append('\n');

                                    builder.append("packet_index: ");
                                    builder.append(packet_index);
                                    builder.append('\n');

                                    builder.append("date: ");
                                    builder.append(date);
                                    builder.append('\n');

                                    builder.append("time: ");
                                    builder.append(time);
                                    builder.append('\n');

                                    builder.append("step: ");
                                    builder.append(step);
                                    builder.append('\n');

                                    builder.append("distances: ");
                                    builder.append(distance);
                                    builder.append('\n');

                                    builder.append("calories: ");
                                    builder.append(calorie);
                                    builder.append('\n');

                                    builder.append("delta_time: ");
                                    builder.append(delta_time);
                                    builder.append('\n');

                                    builder.append("------------------------------\n");
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            } else {
                                EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_retMTKBurstRun_pack response\n\n" + "empty"));
                            }
                        }
                    }
                    break;
                    case 13: {
                        // A String obj[0] is either the empty marker or a packet notice, with the
                        // sum in obj[0] and the index in obj[1]. Anything else is taken as the
                        // list of sleep entries. Both forms are only shown as text.
                        if (obj[0] instanceof String) {
                            if (obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKBurstSleep_pack response\n\n" + "the data is empty"));
                            } else {
                                String packet_sum = (String) obj[0];
                                String packet_index = (String) obj[1];
                                EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKBurstSleep_pack response\n\n" + "packet_sum: " + packet_sum + "\n" + "packet_index: " + packet_index));
                            }
                        } else {
                            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                            if (list.size() > 0) {
                                StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendMTKBurstSleep_pack response\n\n");
                                builder.append("------------------------------\n");

                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> map = list.get(i);
                                    String date = map.get("date");
                                    String time = map.get("time");
                                    String mode = map.get("mode");
                                    logContentE(TAG, "sleep = " + date + " : " + time + " : " + mode);

                                    builder.append("date: ");
                                    builder.append(date);
                                    builder.append('\n');

                                    builder.append("time: ");
                                    builder.append(time);
                                    builder.append('\n');

                                    builder.append("mode: ");
                                    builder.append(mode);
                                    builder.append('\n');

                                    builder.append("------------------------------\n");
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            } else {
                                EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKBurstSleep_pack response\n\n" + "empty"));
                            }
                        }
                    }
                    break;
                    // Heart history from a type 2 band, shown as date and value pairs and not
                    // stored.
                    case 14: {
                        if (obj[0] instanceof String && obj[0].equals("")) {
                            logContentE(TAG, getString(R.string.data_empty));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKHeart_pack response\n\n" + "the data is empty"));
                        } else {
                            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                            if (list != null && list.size() > 0) {
                                StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendMTKHeart_pack response\n\n");
                                builder.append("------------------------------\n");

                                for (int i = 0; i < list.size(); i++) {
                                    HashMap<String, String> map = list.get(i);
                                    String date = map.get("date");
                                    String heart = map.get("heart");
                                    logContentE(TAG, "heart = " + date + " : " + heart);

                                    builder.append("date: ");
                                    builder.append(date);
                                    builder.append('\n');

                                    builder.append("heart: ");
                                    builder.append(heart);
                                    builder.append('\n');

                                    builder.append("------------------------------\n");
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            } else {
                                EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKHeart_pack response\n\n" + "empty"));
                            }
                        }
                    }
                    break;
                    // The band confirms a find-device request. Only a text is posted.
                    case 80:
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_findDevice_pack response\n\n" + "done"));
                        break;
                    // The band asks to find the phone. The count is reset and the alarm tone
                    // starts at once. playAlarmTimer ignores this request while a run is already
                    // under way.
                    case 81: {
                        logContentE(TAG, "Find phone");
                        curPlayAlarmTimes = 0;
                        playAlarmTimer(true, true);
                    }
                    break;
                    // Codes -110, -52 and 74 are acknowledgements that are only logged.
                    case -110:
                        logContentI(TAG, "BLE_COMMAND_a2d_setAutoHeartData_pack response");
                        break;
                    case -52:
                        logContentI(TAG, "BLE_COMMAND_a2d_sendReset_pack response");
                        break;
                    // The same code means a firmware update acknowledgement for a type 1 band and
                    // the sport index list for a type 2 band.
                    case 17: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendFirmwareUpdate_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                builder.append("the data is empty");
                            } else {
                                builder.append(obj[0]);
                            }
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            logContentE(TAG, "ota");
                            // isDFU is set before the OTA start broadcast, so a disconnect from
                            // then on does not schedule a reconnect, because the disconnect branch
                            // of onConnectState tests this flag.
                            isDFU = true;
                            EventBus.getDefault().post(new MessageEvent("ota"));
                            startOtaRsp();
                        } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            logContentE(TAG, "sport_index = " + obj[0]);
                            try {
                                // The index reply is a comma-separated list such as "3,5,7". The
                                // list is rebuilt from it and the first index is requested. A
                                // malformed entry stops the parse at that point: the entries read
                                // so far stay in the list, the error is logged and nothing is
                                // sent.
                                String[] indexes = ((String) obj[0]).split(",");
                                mMTKSportHistoryIndexList.clear();
                                for (String index : indexes) {
                                    mMTKSportHistoryIndexList.add(Integer.parseInt(index));
                                }
                                if (!mMTKSportHistoryIndexList.isEmpty()) {
                                    byte[] sportData = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportData_pack(mMTKSportHistoryIndexList.get(0));
                                    KCTBluetoothManager.getInstance().sendCommand_a2d(sportData);
                                }
                            } catch (Exception e) {
                                logContentE(TAG, "call BLE_COMMAND_a2d_sendMTKSportData_pack", e);
                            }
                        }
                    }
                    break;
                    case 18: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            // A full sport record. Its sport_index is removed from the pending
                            // list and the new head is requested, so records are fetched one at a
                            // time. With [3, 5, 7], a record for 3 leaves [5, 7] and requests 5. A
                            // record whose index is not listed removes nothing and requests 3
                            // again.
                            if (obj[0] instanceof HashMap) {
                                HashMap<String, Object> map = (HashMap<String, Object>) obj[0];
                                logContentE(TAG, "pack_sum = " + map.get("pack_sum"));
                                logContentE(TAG, "pack_index = " + map.get("pack_index"));
                                logContentE(TAG, "sport_index = " + map.get("sport_index"));
                                logContentE(TAG, "sportType = " + map.get("sportType"));
                                logContentE(TAG, "startTime = " + map.get("startTime"));
                                logContentE(TAG, "time = " + map.get("time"));
                                logContentE(TAG, "distance = " + map.get("distance"));
                                logContentE(TAG, "calorie = " + map.get("calorie"));
                                logContentE(TAG, "pace = " + map.get("pace"));
                                logContentE(TAG, "speed = " + map.get("speed"));
                                logContentE(TAG, "frequency = " + map.get("frequency"));
                                logContentE(TAG, "steps = " + map.get("steps"));
                                logContentE(TAG, "altitude = " + map.get("altitude"));
                                logContentE(TAG, "heart = " + map.get("heart"));
                                logContentE(TAG, "pauseTime = " + map.get("pauseTime"));
                                logContentE(TAG, "pauseNumber = " + map.get("pauseNumber"));
                                logContentE(TAG, "maxStride = " + map.get("maxStride"));
                                logContentE(TAG, "minStride = " + map.get("minStride"));
                                logContentE(TAG, "heartArray = " + map.get("heartArray"));
                                logContentE(TAG, "frequencyArray = " + map.get("frequencyArray"));
                                logContentE(TAG, "speedArray = " + map.get("speedArray"));
                                logContentE(TAG, "paceArray = " + map.get("paceArray"));
                                logContentE(TAG, "altitudeArray = " + map.get("altitudeArray"));
                                logContentE(TAG, "trajectoryArray = " + map.get("trajectoryArray"));

                                StringBuilder builder = new StringBuilder();
                                for (Object item : obj) {
                                    builder.append(", ");
                                    builder.append(item);
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));

                                try {
                                    // Any failure to read the index or to send is logged, and the
                                    // list stays as it was when the failure happened.
                                    int sportIndex = Integer.parseInt((String) map.get("sport_index"));
                                    Iterator<Integer> iterator = mMTKSportHistoryIndexList.iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().equals(sportIndex)) {
                                            iterator.remove();
                                        }
                                    }
                                    if (!mMTKSportHistoryIndexList.isEmpty()) {
                                        byte[] sportData = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportData_pack(mMTKSportHistoryIndexList.get(0));
                                        KCTBluetoothManager.getInstance().sendCommand_a2d(sportData);
                                    }
                                } catch (Exception e) {
                                    logContentE(TAG, "call BLE_COMMAND_a2d_sendMTKSportData_pack", e);
                                }
                                return;
                            }
                            // A three-value reply is a packet notice. It is answered with
                            // retMTKSportData carrying the same sum, packet index and sport index,
                            // parsed from their string form.
                            if (obj.length == 3) {
                                String packSum = (String) obj[0];
                                String packIndex = (String) obj[1];
                                String sportIndex = (String) obj[2];
                                logContentE(TAG, "sport = " + packSum + " : " + packIndex + " : " + sportIndex);
                                try {
                                    byte[] retSportData = BLEBluetoothManager.BLE_COMMAND_a2d_retMTKSportData_pack(Integer.parseInt(packSum),
                                            Integer.parseInt(packIndex), Integer.parseInt(sportIndex));
                                    KCTBluetoothManager.getInstance().sendCommand_a2d(retSportData);
                                } catch (Exception e) {
                                    logContentE(TAG, "call BLE_COMMAND_a2d_retMTKSportData_pack", e);
                                }
                            }
                        }
                    }
                    break;
                    // The same code carries firmware data from a type 1 band and blood pressure
                    // history from a type 2 band.
                    case 19: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            String version = (String) obj[0];
                            int braceletType = (Integer) obj[1];
                            int platformCode = (Integer) obj[2];

                            logContentE(TAG, "version = " + version + " ; " +
                                    " braceletType = " + braceletType + " ; " +
                                    " platformCode = " + platformCode);

                            // The firmware details are kept in the "bluetooth" preferences as
                            // strings, and apply() writes them asynchronously. The reply then
                            // drives the setup after a connect: syn_firmware_rsp stores and
                            // broadcasts the version, and each following call sends one settings
                            // or query frame whose reply comes back under its own code.
                            SharedPreferences.Editor editor = mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit();
                            editor.putString("version", version);
                            editor.putString("braceletType", "" + braceletType);
                            editor.putString("platformCode", "" + platformCode);
                            editor.apply();

                            EventBus.getDefault().post(new MessageEvent.FirmwareInfo(version, braceletType, platformCode));

                            EventBus.getDefault().post(new MessageEvent("rsp_info",
                                    "BLE_COMMAND_a2d_getFirmwareData_pack response\n\n" +
                                            "version: " + version + "\n" +
                                            "braceletType: " + braceletType + "\n" +
                                            "platformCode: " + platformCode + "\n"
                            ));

                            syn_firmware_rsp(version, braceletType, platformCode);

                            syn_profile();

                            syn_unit();

                            syn_gesture();

                            syn_battery();

                            syn_realStep();

                            sync_systemData();
                        } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            // Blood pressure history from a type 2 band is shown as text only. The
                            // empty marker and an empty list give different texts.
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendMTKPressure_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                                if (list != null && list.size() > 0) {
                                    builder.append("------------------------------\n");

                                    for (int i = 0; i < list.size(); i++) {
                                        HashMap<String, String> map = list.get(i);
                                        String date = map.get("date");
                                        String bloodHigh = map.get("highBp");
                                        String bloodLow = map.get("lowBp");
                                        logContentE(TAG, "blood = " + date + " : " + bloodHigh + " : " + bloodLow);

                                        builder.append("date: ");
                                        builder.append(date);
                                        builder.append('\n');

                                        builder.append("highBp: ");
                                        builder.append(bloodHigh);
                                        builder.append('\n');

                                        builder.append("lowBp: ");
                                        builder.append(bloodLow);
                                        builder.append('\n');

                                        builder.append("------------------------------\n");
                                    }
                                } else {
                                    builder.append("empty");
                                }
                            }
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    // Oxygen history from a type 2 band, shown as date and value pairs and not
                    // stored.
                    case 20: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendMTKOxyen_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                                if (list != null && list.size() > 0) {
                                    builder.append("------------------------------\n");

                                    for (int i = 0; i < list.size(); i++) {
                                        HashMap<String, String> map = list.get(i);
                                        String date = map.get("date");
                                        String oxy = map.get("oxy");
                                        logContentE(TAG, "oxygen = " + date + " : " + oxy);

                                        builder.append("date: ");
                                        builder.append(date);
                                        builder.append('\n');

                                        builder.append("oxy: ");
                                        builder.append(oxy);
                                        builder.append('\n');

                                        builder.append("------------------------------\n");
                                    }
                                } else {
                                    builder.append("empty");
                                }
                            }
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    // User info stored on a type 2 band is posted as noti_info text. Anything that
                    // is neither the empty marker nor a map shows as "empty".
                    case 21: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("user info:\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else if (obj[0] instanceof HashMap) {
                                HashMap<String, String> map = (HashMap<String, String>) obj[0];
                                String goal = map.get("goal");
                                String sex = map.get("sex");
                                String height = map.get("height");
                                String weight = map.get("weight");
                                builder.append("goal: ");
                                builder.append(goal);
                                builder.append('\n');
                                builder.append("sex: ");
                                builder.append(sex);
                                builder.append('\n');
                                builder.append("height: ");
                                builder.append(height);
                                builder.append('\n');
                                builder.append("weight: ");
                                builder.append(weight);
                                builder.append('\n');
                            } else {
                                builder.append("empty");
                            }
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    // Camera control from a type 2 band. Only the REQ form sends anything back to
                    // the band.
                    case 22: {
                        // camera control
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder();
                            if (obj.length > 0 && obj[0] instanceof String) {
                                String action = (String) obj[0];
                                switch (action) {
                                    case "":
                                        builder.append("camera: do nothing");
                                        break;
                                    case "REQ": {
                                        builder.append("device require APP camera\n\n");
                                        if (obj.length > 1) {
                                            String param = (String) obj[1];
                                            switch (param) {
                                                case "0":
                                                    builder.append("action: close");
                                                    break;
                                                case "1":
                                                    builder.append("action: open");
                                                    break;
                                                case "2":
                                                    builder.append("action: take photograph");
                                                    break;
                                                default:
                                                    builder.append("action: do nothing");
                                                    break;
                                            }
                                            // The band is answered with retMTKCamera(false)
                                            // whatever the parameter was, and only when a
                                            // parameter is present.
                                            KCTBluetoothManager.getInstance().sendCommand_a2d(BLEBluetoothManager.BLE_COMMAND_a2d_retMTKCamera_pack(false));
                                        } else {
                                            builder.append("no action! do nothing");
                                        }
                                        EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                    }
                                    break;
                                    case "RSP": {
                                        builder.append("APP require device camera\n\n");
                                        if (obj.length > 1) {
                                            String param = (String) obj[1];
                                            switch (param) {
                                                case "1":
                                                    builder.append("successful");
                                                    break;
                                                case "0":
                                                    builder.append("failure");
                                                    break;
                                                default:
                                                    builder.append("done");
                                                    break;
                                            }
                                        }
                                        EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                                    }
                                    break;
                                    case "0":
                                        builder.append("action: close");
                                        EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                        break;
                                    case "1":
                                        builder.append("action: open/start");
                                        EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                        break;
                                    case "2":
                                        builder.append("take photograph");
                                        break;
                                    default:
                                        builder.append("action: do nothing");
                                        EventBus.getDefault().post(new MessageEvent("receive_data", builder.toString()));
                                        break;
                                }
                                logContentE(TAG, builder.toString());
                            }
                            // The builder is posted once more as noti_info after the switch. This
                            // includes an empty builder when obj[0] is missing or is not a String,
                            // so REQ, "0" and "1" reach noti_info twice.
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    // Current totals from a type 2 band as a single string map. They are shown as
                    // text and not stored.
                    case 23: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("steps info:\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                HashMap<String, String> map = (HashMap<String, String>) obj[0];
                                String date = map.get("date");
                                String step = map.get("step");
                                String calorie = map.get("calorie");
                                String distance = map.get("distance");
                                String time = map.get("time");
                                logContentE(TAG, "run_real = " + date + " : " + step + " : " + calorie + " : " + distance + " : " + time);
                                builder.append("date: ");
                                builder.append(date);
                                builder.append('\n');
                                builder.append("step: ");
                                builder.append(step);
                                builder.append('\n');
                                builder.append("calorie: ");
                                builder.append(calorie);
                                builder.append('\n');
                                builder.append("distance: ");
                                builder.append(distance);
                                builder.append('\n');
                                builder.append("time: ");
                                builder.append(time);
                                builder.append('\n');
                            }
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    // Real-time heart rate from a type 2 band. obj[1] must be an Integer, and it
                    // is forwarded as sensor type 1 with the date in obj[0].
                    case 24: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("heart rate:\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                logContentE(TAG, "heart_real = " + obj[0] + " : " + obj[1]);
                                builder.append("date: ");
                                builder.append(obj[0]);
                                builder.append('\n');
                                builder.append("heart: ");
                                builder.append(obj[1]);
                                builder.append('\n');
                                OnNotifySensorData(1, (Integer) obj[1], 0);
                            }
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    // Real-time blood pressure from a type 2 band. The high value goes out as
                    // sensorData and the low value as sensorDataMin under sensor type 4.
                    case 25: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("blood pressure\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                logContentE(TAG, "blood_real = " + obj[0] + " : " + obj[1] + " : " + obj[2]);
                                builder.append("date: ");
                                builder.append(obj[0]);
                                builder.append('\n');
                                builder.append("highBp: ");
                                builder.append(obj[1]);
                                builder.append('\n');
                                builder.append("lowBp: ");
                                builder.append(obj[2]);
                                builder.append('\n');
                                OnNotifySensorData(4, (Integer) obj[1], (Integer) obj[2]);
                            }
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    // Real-time oxygen saturation from a type 2 band, forwarded as sensor type 18.
                    // The empty marker posts its text and returns early.
                    case 26: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("Oxygen saturation\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                                EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                return;
                            }
                            logContentE(TAG, "oxygen_real = " + obj[0] + " : " + obj[1]);
                            builder.append("date: ").append(obj[0]).append('\n').append("oxy: ").append(obj[1]).append('\n');
                            OnNotifySensorData(18, (Integer) obj[1], 0);
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    // Logged as a time setting acknowledgement. Unlike code 16916480, it only
                    // posts a text and starts nothing.
                    case 32:
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_settime_pack response\n\n" + "done"));
                        break;
                    // Find phone or find device from a type 2 band. Every form is only described
                    // in a text. No tone is played here; the tone is played only by code 81.
                    case 40: {
                        // find phone / find device
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder();
                            if (obj.length > 0 && obj[0] instanceof String) {
                                String action = (String) obj[0];
                                switch (action) {
                                    case "":
                                        builder.append("find phone or device: do nothing");
                                        break;
                                    case "REQ": {
                                        builder.append("find phone\n\n");
                                        if (obj.length > 1) {
                                            String param = (String) obj[1];
                                            switch (param) {
                                                case "1":
                                                    builder.append("action: open/start");
                                                    break;
                                                case "0":
                                                    builder.append("action: close/stop/cancel");
                                                    break;
                                                default:
                                                    builder.append("action: do nothing");
                                                    break;
                                            }
                                        } else {
                                            builder.append("no action! do nothing");
                                        }
                                        EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                    }
                                    break;
                                    case "RSP": {
                                        builder.append("find device\n\n");
                                        if (obj.length > 1) {
                                            String param = (String) obj[1];
                                            switch (param) {
                                                case "1":
                                                    builder.append("successful");
                                                    break;
                                                case "0":
                                                    builder.append("failure");
                                                    break;
                                                default:
                                                    builder.append("done");
                                                    break;
                                            }
                                        }
                                        EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                                    }
                                    break;
                                    case "1":
                                        builder.append("action: open/start");
                                        EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                        break;
                                    case "0":
                                        builder.append("action: close/stop/cancel");
                                        EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                                        break;
                                    default:
                                        builder.append("action: do nothing");
                                        EventBus.getDefault().post(new MessageEvent("receive_data", builder.toString()));
                                        break;
                                }
                                logContentE(TAG, builder.toString());
                            }
                        }
                    }
                    break;
                    case 43: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            logContentE(TAG, "music = " + obj[0]);
                            // with the remote music switch on, the band's request (a media key's name or code) goes to
                            // the phone's music player
                            bEnableRemoteControlMusic = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(true)));
                            int keyCode = KeyEvent.keyCodeFromString(String.valueOf(obj[0]));
                            // A down event and an up event are both dispatched, so the player sees
                            // one complete key press. A value that keyCodeFromString cannot
                            // resolve gives KEYCODE_UNKNOWN, and nothing is dispatched.
                            if (bEnableRemoteControlMusic && keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
                                audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
                            }
                        }
                    }
                    break;
                    // Full settings dump from a type 1 band. obj holds, in this order: alarms,
                    // sedentary, user, notify mode, do-not-disturb, heart, system, water, goal,
                    // gesture, pranayama, sleep time and night mode. The last four may be null.
                    // Each map value is cast to its exact boxed type, and the result is posted as
                    // text only.
                    case 47: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_getBraceletSet_pack response\n\n");
                            ArrayList<HashMap<String, Object>> clockList = (ArrayList<HashMap<String, Object>>) obj[0];
                            builder.append("alarm clock:\n");
                            builder.append("------------------------------\n");
                            for (int j = 0; j < clockList.size(); j++) {
                                HashMap<String, Object> clock = clockList.get(j);
                                int hour = (Integer) clock.get("hour");
                                int minute = (Integer) clock.get("minute");
                                String repeat = (String) clock.get("repeat");
                                int type = (Integer) clock.get("type");
                                boolean enable = (Boolean) clock.get("enable");
                                logContentE(TAG, "clock j = " + j + " :  hour = " + hour + " ;  minute = " + minute
                                        + " ;  repeat = " + repeat + " ;  type = " + type + " ;  enable = " + enable);
                                builder.append("clock: ");
                                builder.append(j);
                                builder.append('\n');
                                builder.append("hour: ");
                                builder.append(hour);
                                builder.append('\n');
                                builder.append("minute: ");
                                builder.append(minute);
                                builder.append('\n');
                                builder.append("repeat: ");
                                builder.append(repeat);
                                builder.append('\n');
                                builder.append("type: ");
                                builder.append(type);
                                builder.append('\n');
                                builder.append("enable: ");
                                builder.append(enable);
                                builder.append('\n');
                                builder.append("------------------------------\n");
                            }

                            builder.append("\nsedentary:\n");
                            builder.append("------------------------------\n");
                            HashMap<String, Object> sedentary = (HashMap<String, Object>) obj[1];
                            boolean sedentaryEnable = (Boolean) sedentary.get("enable");
                            int sedentaryStart = (Integer) sedentary.get("start");
                            int sedentaryEnd = (Integer) sedentary.get("end");
                            String sedentaryRepeat = (String) sedentary.get("repeat");
                            int sedentaryTime = (Integer) sedentary.get("time");
                            int sedentaryThreshold = (Integer) sedentary.get("threshold");
                            logContentE(TAG, "sedentary  :  sedentaryEnable = " + sedentaryEnable
                                    + " ;  sedentaryStart = " + sedentaryStart + " ;  sedentaryEnd = "
                                    + sedentaryEnd + " ;  sedentaryRepeat = " + sedentaryRepeat + " ;  sedentaryTime = "
                                    + sedentaryTime + " ;  sedentaryThreshold = " + sedentaryThreshold);
                            builder.append("enable: ");
                            builder.append(sedentaryEnable);
                            builder.append('\n');
                            builder.append("start: ");
                            builder.append(sedentaryStart);
                            builder.append('\n');
                            builder.append("end: ");
                            builder.append(sedentaryEnd);
                            builder.append('\n');
                            builder.append("repeat: ");
                            builder.append(sedentaryRepeat);
                            builder.append('\n');
                            builder.append("time: ");
                            builder.append(sedentaryTime);
                            builder.append('\n');
                            builder.append("threshold: ");
                            builder.append(sedentaryThreshold);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\nuser info:\n");
                            builder.append("------------------------------\n");
                            HashMap<String, Object> user = (HashMap<String, Object>) obj[2];
                            int userSex = (Integer) user.get("sex");
                            int userWeight = (Integer) user.get("weight");
                            int userHeight = (Integer) user.get("height");
                            int userAge = (Integer) user.get("age");
                            int userGoal = (Integer) user.get("goal");
                            logContentE(TAG, "user  :  userSex = " + userSex + " ;  userWeight = " + userWeight
                                    + " ;  userHeight = " + userHeight + " ;  userAge = " + userAge
                                    + " ;  userGoal = " + userGoal);
                            builder.append("sex: ");
                            builder.append(userSex);
                            builder.append('\n');
                            builder.append("weight: ");
                            builder.append(userWeight);
                            builder.append('\n');
                            builder.append("height: ");
                            builder.append(userHeight);
                            builder.append('\n');
                            builder.append("age: ");
                            builder.append(userAge);
                            builder.append('\n');
                            builder.append("goal: ");
                            builder.append(userGoal);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\notify_mode:\n");
                            builder.append("------------------------------\n");
                            int notifyMode = (Integer) obj[3];
                            logContentE(TAG, "notify_mode  :  notify_mode = " + notifyMode);
                            builder.append("------------------------------\n");

                            builder.append("\ndisturb:\n");
                            builder.append("------------------------------\n");
                            HashMap<String, Object> disturb = (HashMap<String, Object>) obj[4];
                            boolean disturbEnable = (Boolean) disturb.get("enable");
                            int disturbStartHour = (Integer) disturb.get("startHour");
                            int disturbStartMin = (Integer) disturb.get("startMin");
                            int disturbEndHour = (Integer) disturb.get("endHour");
                            int disturbEndMin = (Integer) disturb.get("endMin");
                            logContentE(TAG, "disturb  :  disturbEnable = " + disturbEnable
                                    + " ;  disturbStartHour = " + disturbStartHour + " ;  disturbStartMin = "
                                    + disturbStartMin + " ;  disturbEndHour = " + disturbEndHour
                                    + " ;  disturbEndMin = " + disturbEndMin);
                            builder.append("enable: ");
                            builder.append(disturbEnable);
                            builder.append('\n');
                            builder.append("startHour: ");
                            builder.append(disturbStartHour);
                            builder.append('\n');
                            builder.append("startMin: ");
                            builder.append(disturbStartMin);
                            builder.append('\n');
                            builder.append("endHour: ");
                            builder.append(disturbEndHour);
                            builder.append('\n');
                            builder.append("endMin: ");
                            builder.append(disturbEndMin);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\nheart:\n");
                            builder.append("------------------------------\n");
                            HashMap<String, Object> heart = (HashMap<String, Object>) obj[5];
                            boolean heartEnable = (Boolean) heart.get("enable");
                            int heartStartHour = (Integer) heart.get("startHour");
                            int heartStartMin = (Integer) heart.get("startMin");
                            int heartEndHour = (Integer) heart.get("endHour");
                            int heartEndMin = (Integer) heart.get("endMin");
                            int heartInterval = (Integer) heart.get("interval");
                            logContentE(TAG, "heart  :  heartEnable = " + heartEnable + " ;  heartStartHour = "
                                    + heartStartHour + " ;  heartStartMin = " + heartStartMin
                                    + " ;  heartEndHour = " + heartEndHour + " ;  heartEndMin = "
                                    + heartEndMin + " ;  heartInterval = " + heartInterval);
                            builder.append("enable: ");
                            builder.append(heartEnable);
                            builder.append('\n');
                            builder.append("startHour: ");
                            builder.append(heartStartHour);
                            builder.append('\n');
                            builder.append("startMin: ");
                            builder.append(heartStartMin);
                            builder.append('\n');
                            builder.append("endHour: ");
                            builder.append(heartEndHour);
                            builder.append('\n');
                            builder.append("endMin: ");
                            builder.append(heartEndMin);
                            builder.append('\n');
                            builder.append("interval: ");
                            builder.append(heartInterval);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\nsystem:\n");
                            builder.append("------------------------------\n");
                            HashMap<String, Object> system = (HashMap<String, Object>) obj[6];
                            int systemLanguage = (Integer) system.get("language");
                            int systemHour = (Integer) system.get("hour");
                            int systemScreen = (Integer) system.get("screen");
                            int systemPair = (Integer) system.get("pair");
                            logContentE(TAG, "system  :  systemLanguage = " + systemLanguage + " ;  systemHour = "
                                    + systemHour + " ;  systemScreen = " + systemScreen
                                    + " ;  systemPair = " + systemPair);
                            builder.append("language: ");
                            builder.append(systemLanguage);
                            builder.append('\n');
                            builder.append("hour: ");
                            builder.append(systemHour);
                            builder.append('\n');
                            builder.append("screen: ");
                            builder.append(systemScreen);
                            builder.append('\n');
                            builder.append("pair: ");
                            builder.append(systemPair);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\nwater:\n");
                            builder.append("------------------------------\n");
                            HashMap<String, Object> water = (HashMap<String, Object>) obj[7];
                            boolean waterEnable = (Boolean) water.get("enable");
                            int waterStartHour = (Integer) water.get("startHour");
                            int waterStartMin = (Integer) water.get("startMin");
                            int waterEndHour = (Integer) water.get("endHour");
                            int waterEndMin = (Integer) water.get("endMin");
                            String waterRepeat = (String) water.get("repeat");
                            int waterInterval = (Integer) water.get("interval");
                            logContentE(TAG, "water  :  waterEnable = " + waterEnable + " ;  waterStartHour = "
                                    + waterStartHour + " ;  waterStartMin = " + waterStartMin
                                    + " ;  waterEndHour = " + waterEndHour + " ;  waterEndMin = "
                                    + waterEndMin + " ;  waterRepeat = " + waterRepeat + " ;  waterInterval = "
                                    + waterInterval);
                            builder.append("enable: ");
                            builder.append(waterEnable);
                            builder.append('\n');
                            builder.append("startHour: ");
                            builder.append(waterStartHour);
                            builder.append('\n');
                            builder.append("startMin: ");
                            builder.append(waterStartMin);
                            builder.append('\n');
                            builder.append("endHour: ");
                            builder.append(waterEndHour);
                            builder.append('\n');
                            builder.append("endMin: ");
                            builder.append(waterEndMin);
                            builder.append('\n');
                            builder.append("repeat: ");
                            builder.append(waterRepeat);
                            builder.append('\n');
                            builder.append("interval: ");
                            builder.append(waterInterval);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\ngoal:\n");
                            builder.append("------------------------------\n");
                            int goal = (Integer) obj[8];
                            logContentE(TAG, "goal  :  goal = " + goal);
                            builder.append("goal: ");
                            builder.append(goal);
                            builder.append('\n');
                            builder.append("------------------------------\n");

                            builder.append("\ngesture:\n");
                            builder.append("------------------------------\n");
                            if (obj[9] != null) {
                                HashMap<String, Object> gesture = (HashMap<String, Object>) obj[9];
                                int gestureHand = (Integer) gesture.get("hand");
                                boolean gestureRaise = (Boolean) gesture.get("raise");
                                boolean gestureWrist = (Boolean) gesture.get("wrist");
                                logContentE(TAG, "gesture  :  gestureHand = " + gestureHand
                                        + " ;  gestureRaise = " + gestureRaise + " ;  gestureWrist = "
                                        + gestureWrist);
                                builder.append("hand: ");
                                builder.append(gestureHand);
                                builder.append('\n');
                                builder.append("raise: ");
                                builder.append(gestureRaise);
                                builder.append('\n');
                                builder.append("wrist: ");
                                builder.append(gestureWrist);
                                builder.append('\n');
                            }
                            builder.append("------------------------------\n");

                            builder.append("\npranayama:\n");
                            builder.append("------------------------------\n");
                            if (obj[10] != null) {
                                int mins = (Integer) ((HashMap<String, Object>) obj[10]).get("mins");
                                logContentE(TAG, "pranayama  : minutes=" + mins);
                                builder.append("mins: ");
                                builder.append(mins);
                                builder.append('\n');
                            }
                            builder.append("------------------------------\n");

                            builder.append("\nset Sleep Time:\n");
                            builder.append("------------------------------\n");
                            if (obj[11] != null) {
                                HashMap<String, Object> sleepTime = (HashMap<String, Object>) obj[11];
                                int spStartHour = (Integer) sleepTime.get("spStartHour");
                                int spStartMin = (Integer) sleepTime.get("spStartMin");
                                int spStartSec = (Integer) sleepTime.get("spStartSec");
                                int spEndHour = (Integer) sleepTime.get("spEndHour");
                                int spEndMin = (Integer) sleepTime.get("spEndMin");
                                int spEndSec = (Integer) sleepTime.get("spEndSec");
                                // Each field is zero-padded to two digits, so start 22:30:00 and
                                // end 7:00:00 print as "22:30:00 - 07:00:00".
                                String period = String.format("%02d:%02d:%02d - %02d:%02d:%02d",
                                        spStartHour, spStartMin, spStartSec, spEndHour, spEndMin, spEndSec);
                                logContentE(TAG, "set Sleep Time : " + period);
                                builder.append(period);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("spStartHour: ");
                                builder.append(spStartHour);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("spStartMin: ");
                                builder.append(spStartMin);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("spStartSec: ");
                                builder.append(spStartSec);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("spEndHour: ");
                                builder.append(spEndHour);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("spEndMin: ");
                                builder.append(spEndMin);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("spEndSec: ");
                                builder.append(spEndSec);
                                builder.append('\n');
                            }
                            builder.append("------------------------------\n");

                            builder.append("\nnight mode time:\n");
                            builder.append("------------------------------\n");
                            if (obj[12] != null) {
                                HashMap<String, Object> nightMode = (HashMap<String, Object>) obj[12];
                                boolean nightEnable = (Boolean) nightMode.get("enable");
                                int nightStartHour = (Integer) nightMode.get("startHour");
                                int nightStartMin = (Integer) nightMode.get("startMin");
                                int nightEndHour = (Integer) nightMode.get("endHour");
                                int nightEndMin = (Integer) nightMode.get("endMin");
                                String period = String.format("%02d:%02d-%02d:%02d",
                                        nightStartHour, nightStartMin, nightEndHour, nightEndMin);
                                logContentE(TAG, "night mode time : enable=" + nightEnable + ", period=" + period);
                                builder.append("enable=");
                                builder.append(nightEnable);
                                builder.append(", period=");
                                builder.append(period);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("enable: ");
                                builder.append(nightEnable);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("startHour: ");
                                builder.append(nightStartHour);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("startMin: ");
                                builder.append(nightStartMin);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("endHour: ");
                                builder.append(nightEndHour);
                                builder.append('\n');
                                builder.append('\t');
                                builder.append("endMin: ");
                                builder.append(nightEndMin);
                                builder.append('\n');
                            }
                            builder.append("------------------------------\n");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    case 65: {
                        // battery: level 0-100, status 0 normal / 1 charging / 2 full
                        int battery = (Integer) obj[0];
                        int status = (Integer) obj[1];

                        logContentE(TAG, "battery = " + battery + " ; " +
                                " batteryType = " + status);

                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getBatteryStatus_pack response\n\nbattery: " + battery + "\nstatus=" + status));

                        // Only the level is stored and broadcast. The charging status appears only
                        // in the posted text.
                        syn_battery_rsp(battery);
                    }
                    break;
                    // A code of 0 means the unbind succeeded, and any other code is logged as a
                    // failure. A reply without values gets a third message.
                    case 67: {
                        if (obj != null && obj.length > 0) {
                            int code = (Integer) obj[0];
                            if (code == 0) {
                                logContentE(TAG, getString(R.string.unbind_device_success));
                            } else {
                                logContentE(TAG, getString(R.string.unbind_device_fail));
                            }
                        } else {
                            logContentE(TAG, getString(R.string.unbind_device_response));
                        }
                    }
                    break;
                    case 74:
                        logContentI(TAG, "BLE_COMMAND_a2d_setGestureData_pack response");
                        break;
                    case 83: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            logContentE(TAG, "unit setting = " + obj[0] + " : " + obj[1]);
                        }
                    }
                    break;
                    // The do-not-disturb acknowledgement is passed on as the save-parameters
                    // success broadcast.
                    case 100: {
                        logContentE(TAG, "BLE_COMMAND_a2d_setDisturb_pack reponse");
                        syn_setDisturb_rsp();
                    }
                    break;
                    case 3211316: {
                        // Anything that is not a Boolean counts as refused and disconnects the
                        // band. A grant clears the "reconnect" flag in the "bluetooth"
                        // preferences.
                        boolean granted = obj[0] instanceof Boolean ? (Boolean) obj[0] : false;
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKBondAuth_pack response\n\n" + "granted: " + obj[0]));
                        if (granted) {
                            getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putBoolean("reconnect", false).apply();
                        } else {
                            KCTBluetoothManager.getInstance().disConnect_a2d();
                        }
                    }
                    break;
                    // This acknowledgement starts the firmware query. It is the step that takes a
                    // type 1 band from the time set in onConnectDevice to the settings push in
                    // code 19.
                    case 16916480: {
                        logContentI(TAG, "BLE_COMMAND_a2d_settime_pack response");
                        syn_firmware();
                    }
                    break;
                    // Alarm clock acknowledgements report success through the same personal-info
                    // success broadcast as the profile and sedentary acknowledgements.
                    case 16916736: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setAlarmClock_pack response");
                        sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
                    }
                    break;
                    case 16917248: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setInformation_pack response");
                        if (!bProfileWithAlarms) {
                            sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
                        }
                        // The flag is reset on every profile acknowledgement, so it affects only
                        // the next one.
                        bProfileWithAlarms = false;
                    }
                    break;
                    case 16917760: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setSedentary_pack response");
                        sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
                    }
                    break;
                    // The drink reminder acknowledgement sends the same save-parameters success
                    // broadcast as the do-not-disturb acknowledgement.
                    case 16918528: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setDrink_pack response");
                        sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS"));
                    }
                    break;
                    case 17060352: {
                        Object snData = obj[0];
                        if (snData == null) {
                            logContentE(TAG, "SN: is null");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getDeviceSN_pack response\n\nSN: no SN response"));
                        } else if (snData instanceof byte[]) {
                            // The serial number bytes are decoded as UTF-8. A null reply and a
                            // reply that is not a byte array get their own texts.
                            String sn = new String((byte[]) snData, StandardCharsets.UTF_8);
                            logContentI(TAG, "SN: " + sn);
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getDeviceSN_pack response\n\nSN: " + sn));
                        } else {
                            logContentW(TAG, "SN no supported");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getDeviceSN_pack response\n\nSN not supported"));
                        }
                    }
                    break;
                    case 17061376: {
                        Boolean granted = (Boolean) obj[0];
                        logContentE(TAG, "bondAuth: granted=" + granted);
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_bondAuth_pack response\n\ngranted: " + granted));
                        // Unlike the other bond reply, a null here counts as granted. Only an
                        // explicit false disconnects.
                        if (granted == null || granted) {
                            getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putBoolean("reconnect", false).apply();
                        } else {
                            KCTBluetoothManager.getInstance().disConnect_a2d();
                        }
                    }
                    break;
                    // Sport data from a type 1 band in one of two forms: a list of record maps
                    // that is only dumped as text, or a single session map that is saved to the
                    // running history.
                    case 17480192: {
                        logContentE(TAG, "get sport data 0x10ABA00");
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else if (obj[0] instanceof ArrayList) {
                                logContentE(TAG, "get sport data 0x10ABA00 ArrayList");
                                // Each record map is written key by key, with nested lists
                                // expanded one level and each list item written entry by entry.
                                for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>) obj[0]) {
                                    for (Map.Entry<String, Object> entry : map.entrySet()) {
                                        if (entry.getValue() instanceof ArrayList) {
                                            builder.append('\t');
                                            builder.append("-------");
                                            builder.append(entry.getKey());
                                            builder.append("------------\n");
                                            for (Map<String, Object> item : (ArrayList<Map<String, Object>>) entry.getValue()) {
                                                for (Map.Entry<String, Object> itemEntry : item.entrySet()) {
                                                    builder.append("\t\t");
                                                    builder.append(itemEntry.getKey());
                                                    builder.append(": ");
                                                    builder.append(itemEntry.getValue());
                                                    builder.append('\n');
                                                }
                                                builder.append("\t------------------------------\n");
                                            }
                                        } else {
                                            builder.append('\t');
                                            builder.append(entry.getKey());
                                            builder.append(": ");
                                            builder.append(entry.getValue());
                                            builder.append('\n');
                                        }
                                        builder.append("------------------------------\n");
                                    }
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            } else if (obj[0] instanceof HashMap) {
                                logContentE(TAG, "get sport data 0x10ABA00 HashMap");
                                // A single session is saved. Each value is cast to its exact boxed
                                // type, so a field missing from the map or of another type ends
                                // the handler with an exception.
                                HashMap<String, Object> map = (HashMap<String, Object>) obj[0];
                                int type = (Integer) map.get("type");
                                long timestamp = (Long) map.get("timestamp");
                                int sportTime = (Integer) map.get("sportTime");
                                int sportDistance = (Integer) map.get("sportDistance");
                                int sportCalorie = (Integer) map.get("sportCalorie");
                                int sportStep = (Integer) map.get("sportStep");
                                int maxHeart = (Integer) map.get("maxHeart");
                                ((Long) map.get("maxHeartTimestamp")).longValue();
                                int avgHeart = (Integer) map.get("avgHeart");
                                int minHeart = (Integer) map.get("minHeart");
                                ((Long) map.get("minHeartTimestamp")).longValue();
                                int maxFrequency = (Integer) map.get("maxFrequency");
                                int avgFrequency = (Integer) map.get("avgFrequency");
                                int minFrequency = (Integer) map.get("minFrequency");
                                int maxPace = (Integer) map.get("maxPace");
                                int avgPace = (Integer) map.get("avgPace");
                                int minPace = (Integer) map.get("minPace");
                                logContentE(TAG, "type = " + type + " ;  timestamp = " + timestamp
                                        + " ;  sportTime = " + sportTime + " ;  sportDistance = "
                                        + sportDistance + " ;  sportCalorie = " + sportCalorie
                                        + " ;  sportStep = " + sportStep + " ;  maxHeart = " + maxHeart
                                        + " ;  avgHeart = " + avgHeart + " ; minHeart = " + minHeart
                                        + " ; maxFrequency = " + maxFrequency + " ;  avgFrequency = "
                                        + avgFrequency + " ;  minFrequency = " + minFrequency
                                        + " ;  maxPace = " + maxPace + " ;  avgPace = " + avgPace
                                        + " ; minPace = " + minPace);
                                builder.append("type: ");
                                builder.append(type);
                                builder.append('\n');
                                builder.append("year: ");
                                builder.append(timestamp);
                                builder.append('\n');
                                builder.append("sportTime: ");
                                builder.append(sportTime);
                                builder.append('\n');
                                builder.append("sportDistance: ");
                                builder.append(sportDistance);
                                builder.append('\n');
                                builder.append("sportCalorie: ");
                                builder.append(sportCalorie);
                                builder.append('\n');
                                builder.append("sportStep: ");
                                builder.append(sportStep);
                                builder.append('\n');
                                builder.append("maxHeart: ");
                                builder.append(maxHeart);
                                builder.append('\n');
                                builder.append("avgHeart: ");
                                builder.append(avgHeart);
                                builder.append('\n');
                                builder.append("minHeart: ");
                                builder.append(minHeart);
                                builder.append('\n');
                                builder.append("maxFrequency: ");
                                builder.append(maxFrequency);
                                builder.append('\n');
                                builder.append("avgFrequency: ");
                                builder.append(avgFrequency);
                                builder.append('\n');
                                builder.append("minFrequency: ");
                                builder.append(minFrequency);
                                builder.append('\n');
                                builder.append("maxPace: ");
                                builder.append(maxPace);
                                builder.append('\n');
                                builder.append("avgPace: ");
                                builder.append(avgPace);
                                builder.append('\n');
                                builder.append("minPace: ");
                                builder.append(minPace);
                                builder.append('\n');

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = new Date();
                                date.setTime(timestamp);
                                String recordDate = sdf.format(date);
                                String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                                BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                                String deviceAddress;
                                if (currDeviceItem.getBleDeviceAddress() != null) {
                                    deviceAddress = currDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                                } else {
                                    deviceAddress = "";
                                }
                                // The running id joins the timestamp, the user id and the address
                                // without colons, with underscores between them. For example,
                                // timestamp 1500 and user u1 give "1500_u1_" followed by the
                                // address. The summary row and every detail row are keyed by this
                                // id.
                                String runningId = String.valueOf(timestamp) + "_" + userId + "_" + deviceAddress;
                                int sportType = translateKCTBandSportType(type);
                                IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper,
                                        runningId, recordDate, sportType, sportTime, sportDistance, sportStep, sportCalorie, avgPace, 1,
                                        deviceAddress, userId);

                                ArrayList<String> gpsList = (ArrayList<String>) map.get("gpsList");
                                builder.append("------------------------------\n");
                                Calendar calendar = Calendar.getInstance();
                                // The loop condition also checks gpsList for null, so a session
                                // without a point list still gets its summary row.
                                for (int i = 0; gpsList != null && i < gpsList.size(); i++) {
                                    String gpsData = gpsList.get(i);
                                    logContentE(TAG, "gpsDat = " + gpsData);
                                    builder.append("gpsDat: ");
                                    builder.append(gpsData);
                                    builder.append('\n');
                                    builder.append("------------------------------\n");
                                    if (gpsData != null && !gpsData.isEmpty()) {
                                        // year|month|day|hour|minute|second|altitude|longitude|latitude
                                        String[] fields = gpsData.split("\\|");
                                        // Only points with nine fields are stored. Each point gets
                                        // its own time from its fields, with the month moved to
                                        // Calendar's zero-based month, and a heart rate of 0.
                                        // Shorter points are only listed in the text.
                                        if (fields.length == 9) {
                                            calendar.set(Calendar.YEAR, Integer.parseInt(fields[0]));
                                            calendar.set(Calendar.MONTH, Integer.parseInt(fields[1]) - 1);
                                            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fields[2]));
                                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[3]));
                                            calendar.set(Calendar.MINUTE, Integer.parseInt(fields[4]));
                                            calendar.set(Calendar.SECOND, Integer.parseInt(fields[5]));
                                            calendar.set(Calendar.MILLISECOND, 0);
                                            long timeInMillis = calendar.getTimeInMillis();
                                            IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                                    runningId, Double.parseDouble(fields[7]),
                                                    Double.parseDouble(fields[8]), 0.0F,
                                                    Double.parseDouble(fields[6]), 0, 0.0F, 0, 0.0F,
                                                    userId, deviceAddress, timeInMillis);
                                            logContentE(TAG, "save detail sport_runningID = " + runningId + ", " + fields[7]
                                                    + ", " + fields[8] + ", " + userId + ", " + deviceAddress);
                                        }
                                    }
                                }

                                // Heart samples are only added to the text and are not stored.
                                // Each log line prints the whole text built so far.
                                ArrayList<HashMap<String, Object>> heartRateList = (ArrayList<HashMap<String, Object>>) map.get("hearRateList");
                                builder.append("------------------------------\n");
                                for (int i = 0; heartRateList != null && i < heartRateList.size(); i++) {
                                    HashMap<String, Object> heartMap = heartRateList.get(i);
                                    long heartTimestamp = (Long) heartMap.get("timestamp");
                                    int heartRate = (Integer) heartMap.get("hearRate");
                                    builder.append("heartData: ");
                                    builder.append(heartTimestamp);
                                    builder.append("--");
                                    builder.append(heartRate);
                                    builder.append('\n');
                                    builder.append("------------------------------\n");
                                    logContentE(TAG, "heart data = " + builder.toString());
                                }
                            }
                            // The three broadcasts go out for every type 1 reply under this code,
                            // including empty and list replies, and the text is posted on the
                            // EventBus twice.
                            sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
                            sendBroadcast(new Intent("himove_NOTIFY_OFF_LINE_DATA"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            sendBroadcast(new Intent("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    // The rename result is posted as text only and is not stored.
                    case 17616384: {
                        Boolean success = (Boolean) obj[0];
                        logContentE(TAG, "renameDevice: " + success);
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_renameDevice_pack response\n\nsuccess: " + success));
                    }
                    break;
                    // An SOS event from the band is only logged and posted as noti_info.
                    case 17631744: {
                        logContentI(TAG, "SOS Event");
                        EventBus.getDefault().post(new MessageEvent("noti_info", "SOS Event"));
                    }
                    break;
                    // Body temperature history. Each entry carries a temperature, a timestamp in
                    // seconds, a mode (0 for manual, any other value for automatic) and optional
                    // surface and ambient readings. It is shown as text only.
                    case 17957376: {
                        if (obj[0] == null) {
                            logContentE(TAG, "invalid response data");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_synBodyTemperature_pack response\n\n" + "invalid response data"));
                        } else if (obj[0] instanceof List) {
                            List<HashMap<String, Object>> bodyTemperatureList = (List<HashMap<String, Object>>) obj[0];
                            StringBuilder builder = new StringBuilder();

                            builder.append("BLE_COMMAND_a2d_synData_pack response\n\n");
                            for (int i = 0; i < bodyTemperatureList.size(); ++i) {
                                HashMap<String, Object> data = bodyTemperatureList.get(i);
                                double bodyTemperatureValue = (Double) data.get("temperature");
                                long timestamp = (Long) data.get("timestamp");
                                // The timestamps here are in seconds, so they are multiplied by
                                // 1000 before being turned into a Date.
                                Date date = new Date(timestamp * 1000);
                                int mode = (Integer) data.get("mode");
                                Double surfaceTemperature = (Double) data.get("surfaceTemperature");
                                Double ambientTemperature = (Double) data.get("ambientTemperature");

                                logContentI(TAG, date + " temperature=" + bodyTemperatureValue);

                                builder.append(date);
                                builder.append(": ");
                                builder.append(mode == 0 ? "manual: " : "auto: ");
                                builder.append(bodyTemperatureValue);
                                builder.append(" surfaceTemperature=");
                                builder.append(surfaceTemperature);
                                builder.append(" ambientTemperature=");
                                builder.append(ambientTemperature);
                                builder.append('\n');
                            }
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    case 17957632: {
                        if (obj[0] == null) {
                            logContentE(TAG, "Invalid Instant Body Temperature event data");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "Instant Body Temperature event\n\n" + "invalid data"));
                        } else {
                            double bodyTemperatureValue = (Double) obj[0];
                            long timestamp = (Long) obj[1];
                            Date date = new Date(timestamp * 1000);
                            int mode = (Integer) obj[2];
                            // The surface and ambient readings are optional and appear as null in
                            // the text when they are missing.
                            final Double surfaceTemperature = obj[3] != null ? (Double) obj[3] : null;
                            final Double ambientTemperature = obj[4] != null ? (Double) obj[4] : null;

                            logContentI(TAG, "Instant Body Temperature: " + bodyTemperatureValue);
                            // in tenths of a degree, as the home tab reads it
                            OnNotifySensorData(14, (int) Math.round(bodyTemperatureValue * 10), 0);
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "Instant Body Temperature event\n\n" + date + ": " + (mode == 0 ? "manual: " : "auto: ") + "BodyTemperature: " + bodyTemperatureValue + ", surfaceTemperature: " + surfaceTemperature + ", ambientTemperature: " + ambientTemperature));
                        }
                    }
                    break;
                    // The monitoring setting reply is shown as text only. A reply that is neither
                    // null nor a Boolean is reported as not supported.
                    case 17958656: {
                        if (obj[0] == null) {
                            logContentE(TAG, "invalid response data");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_setBodyTemperatureMonitoringConf_pack response\n\n" + "invalid response data"));
                        } else if (obj[0] instanceof Boolean) {
                            logContentI(TAG, "set BodyTemperatureMonitoring: " + obj[0]);
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_setBodyTemperatureMonitoringConf_pack response\n\n" + obj[0]));
                        } else {
                            logContentW(TAG, "BodyTemperatureMonitoring no supported");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_setBodyTemperatureMonitoringConf_pack response\n\n" + "BodyTemperatureMonitoring not supported"));
                        }
                    }
                    break;
                    case 17959168: {
                        if (obj[0] == null) {
                            logContentE(TAG, "invalid response data");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getBodyTemperatureMonitoringConf_pack response\n\n" + "invalid response data"));
                            // Every branch posts a BodyTemperatureMonitoringConf. Its first
                            // argument is false only when the band replied with something other
                            // than a map. A null reply posts monitoring as off with all times and
                            // the interval at 0.
                            EventBus.getDefault().post(new Event.BodyTemperatureMonitoringConf(true,
                                    false, 0, 0, 0, 0, 0));
                        } else if (obj[0] instanceof HashMap) {
                            logContentI(TAG, "get BodyTemperatureMonitoring: " + obj[0]);
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getBodyTemperatureMonitoringConf_pack response\n\n" + obj[0]));
                            final HashMap<String, Object> conf = (HashMap<String, Object>) obj[0];
                            EventBus.getDefault().post(new Event.BodyTemperatureMonitoringConf(true,
                                    (Boolean) conf.get("enable"),
                                    (Integer) conf.get("startHour"),
                                    (Integer) conf.get("startMin"),
                                    (Integer) conf.get("endHour"),
                                    (Integer) conf.get("endMin"),
                                    (Integer) conf.get("interval")));
                        } else {
                            logContentW(TAG, "BodyTemperatureMonitoring no supported");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getBodyTemperatureMonitoringConf_pack response\n\n" + "BodyTemperatureMonitoring not supported"));
                            EventBus.getDefault().post(new Event.BodyTemperatureMonitoringConf(false,
                                    false, 0, 0, 0, 0, 0));
                        }
                    }
                    break;
                    case 18415872: {
                        // At least eleven values are required. sportType is passed on as the
                        // transaction id, timeInterval as the update cycle in seconds, disInterval
                        // as the duration, timestamp as the sport start time, and autoPause as the
                        // flag that decides whether fixes are sent to the band.
                        if (obj.length >= 11) {
                            int sportType = (Integer) obj[0];
                            int year = (Integer) obj[1];
                            int month = (Integer) obj[2];
                            int day = (Integer) obj[3];
                            int hour = (Integer) obj[4];
                            int minute = (Integer) obj[5];
                            int second = (Integer) obj[6];
                            int timeInterval = (Integer) obj[7];
                            int disInterval = (Integer) obj[8];
                            long timestamp = (Long) obj[9];
                            boolean autoPause = (Boolean) obj[10];
                            startGPSInterconn(sportType, timeInterval, disInterval, year, month, day, hour, minute, second,
                                    timestamp, autoPause);
                        } else {
                            logContentE(TAG, "0x01190100 invalid!");
                        }
                    }
                    break;
                    case 18416640: {
                        if (obj.length >= 2) {
                            int sportType = (Integer) obj[0];

                            boolean clearDataIfRunMoreTime = (Boolean) obj[1];

                            // The interconnect stops only when the second value is true, or when
                            // fewer than two values arrived.
                            if (clearDataIfRunMoreTime) {
                                stopGPSInterconn();
                            }
                        } else {
                            logContentE(TAG, "0x01190400 invalid!");
                            stopGPSInterconn();
                        }
                    }
                    break;
                    case 18416896: {
                        stopGPSInterconn();
                        // The recorded start time is reported once in a sport-info frame with the
                        // fixed values 5000 and 555, then cleared, so a repeated reply sends
                        // nothing.
                        if (mSportStartTime != null) {
                            byte[] setSport = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(mSportStartTime, 5000, 555);
                            KCTBluetoothManager.getInstance().sendCommand_a2d(setSport);

                            mSportStartTime = null;
                        }
                    }
                    break;
                    // The flash erase result is passed on as an EventBus event. obj[0] must be a
                    // Boolean.
                    case 33485312:
                        EventBus.getDefault().post(new Event.DFU.EraseFlashBeforeFirmwareUpgradeForBKResponse((Boolean) obj[0]));
                        break;
                    case -94: {
                        // history sleep
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                // zoneOffset is the phone's current UTC offset, formatted like
                                // +0100. It is stored with every row, whatever the offset was at
                                // the recorded time.
                                String zoneOffset = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());

                                String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                                BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                                String deviceAddress = currDeviceItem.getBleDeviceAddress() != null
                                        ? currDeviceItem.getBleDeviceAddress().replaceAll(":", "") : "";

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                                // obj[0] to obj[2] give the date shown in the text. The segments
                                // are read from obj[4], and each carries its own begin and end
                                // time in epoch seconds.
                                int sleepYear = (Integer) obj[0];
                                int sleepMonth = (Integer) obj[1];
                                int sleepDay = (Integer) obj[2];
                                builder.append("year: ");
                                builder.append(sleepYear);
                                builder.append('\n');
                                builder.append("month: ");
                                builder.append(sleepMonth);
                                builder.append('\n');
                                builder.append("day: ");
                                builder.append(sleepDay);
                                builder.append('\n');
                                builder.append("------------------------------\n");

                                ArrayList<HashMap<String, Object>> sleepList = (ArrayList<HashMap<String, Object>>) obj[4];

                                // lastBeginTime passes the last row time of one segment on to the
                                // next. offsetDay, once set, applies to every later row of this
                                // reply.
                                long lastBeginTime = 0;
                                int offsetDay = 0;
                                for (int i = 0; i < sleepList.size(); i++) {
                                    HashMap<String, Object> map = sleepList.get(i);
                                    int sleepMode = (Integer) map.get("mode");
                                    long sBeginTime = (Long) map.get("beginTime");

                                    Calendar calendar = Calendar.getInstance();

                                    long sEndTime = (Long) map.get("endTime");

                                    logContentE(TAG, "sleepYear = " + sleepYear + " ; " +
                                            " sleepMonth = " + sleepMonth + " ; " +
                                            " sleepDay = " + sleepDay + " ; " +
                                            " sleepMode = " + sleepMode + " ; " +
                                            "beginTime = " + sBeginTime + " ; " +
                                            " endTime = " + sEndTime);

                                    builder.append("sleepMode: ");
                                    builder.append(sleepMode);
                                    builder.append('\n');
                                    builder.append("beginTime: ");
                                    builder.append(sBeginTime);
                                    builder.append('\n');
                                    builder.append("endTime: ");
                                    builder.append(sEndTime);
                                    builder.append('\n');
                                    builder.append("------------------------------\n");

                                    // Each minute row stores a code for the segment's mode in the
                                    // slot that holds step deltas on type 1 rows: 31 for mode 0,
                                    // 11 for mode 1, 0 for mode 2 and 30 for any other mode. Sleep
                                    // rows use row type 1024.
                                    int distinctValue = 30;
                                    switch (sleepMode) {
                                        case 0:
                                            distinctValue = 31;
                                            break;
                                        case 1:
                                            distinctValue = 11;
                                            break;
                                        case 2:
                                            distinctValue = 0;
                                            break;
                                    }

                                    // Minutes are counted by dividing the seconds and flooring.
                                    // Begin 600 s and end 779 s give minutes 10 and 12, so two
                                    // rows are written, at 600 s and 660 s. Begin 590 s and end
                                    // 610 s still give one row.
                                    long beginMinute = sBeginTime / 60;
                                    long endMinute = sEndTime / 60;

                                    long lastBeginTimeOfCurrRun = lastBeginTime;
                                    // One sport_history row is written per whole minute in
                                    // [begin, end). When endTime is not at least one full minute
                                    // after beginTime, the segment writes nothing.
                                    for (int minuteStep = 0; minuteStep < endMinute - beginMinute; minuteStep++) {
                                        Date beginTime = new Date((minuteStep * 60 + sBeginTime) * 1000L);

                                        calendar.setTime(beginTime);
                                        int beginTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                                        // offsetDay is decided once per reply, at the first minute
                                        // of the first segment. If that minute falls before 12:00,
                                        // every row of the reply moves one day forward; otherwise
                                        // no row does. For the first segment
                                        // lastBeginTimeOfCurrRun is still 0, so only the hour
                                        // decides. A first segment starting at 01:30 therefore
                                        // dates all rows one day after the band's times.
                                        if ((i == 0 && minuteStep == 0) && (beginTimeHour < 12 || lastBeginTimeOfCurrRun > beginTime.getTime())) {
                                            // first begin time
                                            offsetDay = 1;
                                        }
                                        // The calendar is reset from the raw minute on each pass,
                                        // so the offset is added once per row and does not pile
                                        // up.
                                        calendar.add(Calendar.DAY_OF_YEAR, offsetDay);

                                        beginTime = calendar.getTime();

                                        lastBeginTimeOfCurrRun = beginTime.getTime();

                                        String recordBeginDate = sdf.format(beginTime);
                                        logContentE(TAG, "history_sleep recordBeginDate = " + recordBeginDate + ", sleep mode = " + sleepMode);
                                        // Each minute row is stored with epoch seconds, the
                                        // formatted local time and curDeviceType.
                                        IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, userId, deviceAddress, distinctValue, 0, 0, 0, zoneOffset,
                                                beginTime.getTime() / 1000L, 1024, recordBeginDate, curDeviceType);
                                    }
                                    lastBeginTime = lastBeginTimeOfCurrRun;
                                }
                            }
                            // Heart history is requested next whatever this reply held, so an
                            // empty sleep day does not stop the chain.
                            syn_historyHeart();
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    // Step history from a type 1 band. Each hourly record moves the persisted
                    // cursor to the end of its hour, and an empty reply moves it a whole day, so
                    // the next request starts after what has been stored.
                    case -93: {
                        // history step
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            String zoneOffset = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                            String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                            BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                            String deviceAddress = "";
                            if (currDeviceItem.getBleDeviceAddress() != null) {
                                deviceAddress = currDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                            }

                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");

                                // An empty reply moves the cursor forward a full day, capped at
                                // now. Midnight three days back becomes midnight two days back,
                                // and a cursor within the last day lands on the current time.
                                lastReadTimeMillis = lastReadTimeMillis + 24 * 60 * 60 * 1000L;
                                Date now = new Date();
                                if (lastReadTimeMillis > now.getTime()) {
                                    lastReadTimeMillis = now.getTime();
                                }
                                logContentI(TAG, "syn_historyStep rsp " + lastReadTimeMillis);

                                // The cursor is saved under a key built from the user id and the
                                // address without colons, the same key syn_historyStep reads, so
                                // each pairing of user and band resumes where its own last reply
                                // ended.
                                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", userId, deviceAddress), String.valueOf(lastReadTimeMillis));

                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(lastReadTimeMillis);
                                String datetime = sdf.format(cal.getTime());
                                Intent intent = new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATETIME");
                                intent.putExtra("datetime", datetime);
                                intent.putExtra("startdatetime", curStartSyncHistoryDatetime);
                                intent.putExtra("expiredhour", expiredSyncHistoryDataHours);
                                sendBroadcast(intent);
                            } else {
                                ArrayList<HashMap<String, Object>> stepList = (ArrayList<HashMap<String, Object>>) obj[0];

                                builder.append("------------------------------\n");

                                // Running totals of the last hour with steps. Hours with zero
                                // steps do not reset them, so the next non-zero hour gets its
                                // difference from the last non-zero hour.
                                int step = 0;
                                double distance = 0.00;
                                double calorie = 0.00;

                                for (int i = 0; i < stepList.size(); i++) {
                                    HashMap<String, Object> map = stepList.get(i);
                                    int runYear = (Integer) map.get("year");
                                    int runMonth = (Integer) map.get("month");
                                    int runDay = (Integer) map.get("day");
                                    int runHour = (Integer) map.get("hour");
                                    int runStep = (Integer) map.get("step");
                                    double calorieReal = (Double) map.get("calorie");
                                    double distanceReal = (Double) map.get("distance");

                                    logContentE(TAG, "runYear = " + runYear + " ; " +
                                            " runMonth = " + runMonth + " ; " +
                                            " runDay = " + runDay + " ; " +
                                            " runHour = " + runHour + " ; " +
                                            "runStep = " + runStep + " ; " +
                                            "calorie = " + calorieReal + " ; " +
                                            "distance = " + distanceReal);

                                    builder.append("year: ");
                                    builder.append(runYear);
                                    builder.append('\n');

                                    builder.append("month: ");
                                    builder.append(runMonth);
                                    builder.append('\n');

                                    builder.append("day: ");
                                    builder.append(runDay);
                                    builder.append('\n');

                                    builder.append("hour: ");
                                    builder.append(runHour);
                                    builder.append('\n');

                                    builder.append("step: ");
                                    builder.append(runStep);
                                    builder.append('\n');

                                    builder.append("calorie: ");
                                    builder.append(calorieReal);
                                    builder.append('\n');

                                    builder.append("distance: ");
                                    builder.append(distanceReal);
                                    builder.append('\n');

                                    builder.append("------------------------------\n");

                                    // The record's hour is formatted and parsed in the phone's
                                    // default time zone. A record for hour 14 starts at 14:00:00,
                                    // and the cursor then moves to 15:00.
                                    String recordBeginDate = String.format("%04d-%02d-%02d %02d:00:00",
                                            runYear, runMonth, runDay, runHour);
                                    logContentI(TAG, "recordBeginDate: " + recordBeginDate);

                                    try {
                                        Date beginTime = sdf.parse(recordBeginDate);

                                        double distanceDelta = 0;
                                        double calorieDelta = 0;
                                        int stepDelta = 0;
                                        // When runStep is not positive, totalStep keeps the
                                        // previous total and the stored deltas stay 0.
                                        int totalStep = step;

                                        // the band reports running totals; store the delta to the previous non-zero hour
                                        if (runStep > 0) {
                                            distanceDelta = distanceReal - distance;
                                            calorieDelta = calorieReal - calorie;

                                            // For example, step totals 100, 0, 300 store 100, 0
                                            // and 200; distances 0.5, 0, 1.25 km store 500, 0 and
                                            // 750 metres.
                                            stepDelta = runStep - step;
                                            totalStep = runStep;
                                        } else {
                                            calorieReal = calorie;
                                            distanceReal = distance;
                                        }

                                        // The cursor follows the last record in list order, so it
                                        // ends at the end of the hour of the final record, not of
                                        // the latest one.
                                        lastReadTimeMillis = beginTime.getTime();
                                        lastReadTimeMillis = lastReadTimeMillis + 60 * 60 * 1000L;
                                        logContentI(TAG, "syn_historyStep rsp 2 " + lastReadTimeMillis);

                                        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", userId, deviceAddress), String.valueOf(lastReadTimeMillis));

                                        String datetime = sdf.format(beginTime);
                                        Intent intent = new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATETIME");
                                        intent.putExtra("datetime", datetime);
                                        intent.putExtra("startdatetime", curStartSyncHistoryDatetime);
                                        intent.putExtra("expiredhour", expiredSyncHistoryDataHours);
                                        sendBroadcast(intent);

                                        // Step rows use row type 1 and epoch seconds, with the
                                        // distance and calorie deltas multiplied by 1000 and
                                        // truncated to ints.
                                        IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, userId, deviceAddress, stepDelta, (int) (distanceDelta * 1000.0), (int) (1000.0 * calorieDelta), 0, zoneOffset,
                                                beginTime.getTime() / 1000L, 1, recordBeginDate, curDeviceType);

                                        // the hour's steps, as stored in the database
                                        Intent googleFitIntent = new Intent("hamafit.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit");
                                        // The broadcast carries the same step delta as the stored
                                        // row and the hour start in milliseconds.
                                        googleFitIntent.putExtra("step", stepDelta);
                                        googleFitIntent.putExtra("timemillis", beginTime.getTime());
                                        sendBroadcast(googleFitIntent);

                                        // The totals move on only after a record is stored. A
                                        // record whose date does not parse leaves them, and the
                                        // cursor, unchanged.
                                        step = totalStep;
                                        calorie = calorieReal;
                                        distance = distanceReal;
                                    } catch (ParseException e) {
                                        logContentI(TAG, "recordBeginDate exception : " + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Sleep history is requested next, even when this reply was empty.
                            syn_historySleep();
                        }
                    }
                    break;
                    // Heart history from a type 1 band. Each sample is stored with its own time,
                    // and the next step of the chain is then scheduled.
                    case -92: {
                        // history heart rate
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            logContentI(TAG, "syn_historyHeart rsp");
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());

                                String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                                BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                                String deviceAddress = currDeviceItem.getBleDeviceAddress() != null
                                        ? currDeviceItem.getBleDeviceAddress().replaceAll(":", "") : "";

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                                ArrayList<HashMap<String, Object>> heartList = (ArrayList<HashMap<String, Object>>) obj[0];
                                builder.append("------------------------------\n");

                                for (int i = 0; i < heartList.size(); i++) {
                                    HashMap<String, Object> map = heartList.get(i);
                                    int heartYear = (Integer) map.get("year");
                                    int heartMonth = (Integer) map.get("month");
                                    int heartDay = (Integer) map.get("day");
                                    int heartHour = (Integer) map.get("hour");
                                    int heartMinute = (Integer) map.get("minute");
                                    int heartSecond = (Integer) map.get("second");
                                    int heart = (Integer) map.get("heart");
                                    logContentE(TAG, "heartYear = " + heartYear + " ; " +
                                            " heartMonth = " + heartMonth + " ; " +
                                            " heartDay = " + heartDay + " ; " +
                                            " heartHour = " + heartHour + " ; " +
                                            "heartMinute = " + heartMinute + " ; " +
                                            "heartSecond = " + heartSecond + " ; " +
                                            " heart = " + heart);

                                    builder.append("year: ");
                                    builder.append(heartYear);
                                    builder.append('\n');

                                    builder.append("month: ");
                                    builder.append(heartMonth);
                                    builder.append('\n');

                                    builder.append("day: ");
                                    builder.append(heartDay);
                                    builder.append('\n');

                                    builder.append("hour: ");
                                    builder.append(heartHour);
                                    builder.append('\n');

                                    builder.append("minute: ");
                                    builder.append(heartMinute);
                                    builder.append('\n');

                                    builder.append("second: ");
                                    builder.append(heartSecond);
                                    builder.append('\n');

                                    builder.append("heart: ");
                                    builder.append(heart);
                                    builder.append('\n');

                                    builder.append("------------------------------\n");

                                    // The band's local fields are formatted to seconds and parsed
                                    // in the phone's default time zone.
                                    String recordDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                                            heartYear, heartMonth, heartDay, heartHour, heartMinute, heartSecond);

                                    try {
                                        // Each sample becomes its own row in epoch seconds and is
                                        // also broadcast with its time in milliseconds. A sample
                                        // whose fields do not parse is skipped without stopping
                                        // the loop.
                                        Date beginTime = sdf.parse(recordDate);

                                        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(iBraceletplusHelper,
                                                heart, 0.0F, beginTime.getTime() / 1000L, 1, userId,
                                                deviceAddress);

                                        Intent googleFitIntent = new Intent("hamafit.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit");
                                        googleFitIntent.putExtra("bpm", heart);
                                        googleFitIntent.putExtra("timemillis", beginTime.getTime());
                                        sendBroadcast(googleFitIntent);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The next step of the chain waits five seconds, and it is scheduled
                            // even after an empty reply. Removing any pending run first keeps two
                            // heart replies in a row from queuing two runs.
                            if (actionAfterHeartrateHandler != null) {
                                actionAfterHeartrateHandler.removeCallbacks(actionAfterHeartrateRunnable);
                            }
                            actionAfterHeartrateHandler.postDelayed(actionAfterHeartrateRunnable, 5 * 1000L);
                        }
                    }
                    break;
                    // Sport data from a type 1 band: a list of session summaries, shown as text
                    // only, or a single session map that is saved with its GPS points or heart
                    // rate rows.
                    case -91: {
                        logContentE(TAG, "get sport data 0xA5");
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else if (obj[0] instanceof ArrayList) {
                                logContentE(TAG, "get sport data 0xA5 ArrayList");
                                ArrayList<HashMap<String, Object>> sportList = (ArrayList<HashMap<String, Object>>) obj[0];
                                builder.append("------------------------------\n");
                                for (int i = 0; i < sportList.size(); i++) {
                                    HashMap<String, Object> map = sportList.get(i);
                                    int sportYear = (Integer) map.get("year");
                                    int sportMonth = (Integer) map.get("month");
                                    int sportDay = (Integer) map.get("day");
                                    int sportStartHour = (Integer) map.get("startHour");
                                    int sportStartMin = (Integer) map.get("startMin");
                                    // startSec and endSec are optional, default to 0, and are only
                                    // shown when present.
                                    int sportStartSec = map.containsKey("startSec") ? (Integer) map.get("startSec") : 0;
                                    int sportEndHour = (Integer) map.get("endHour");
                                    int sportEndMin = (Integer) map.get("endMin");
                                    int sportEndSec = map.containsKey("endSec") ? (Integer) map.get("endSec") : 0;
                                    int sportType = (Integer) map.get("type");
                                    int sportStep = (Integer) map.get("step");
                                    float sportCalorie = (Float) map.get("calorie");
                                    logContentE(TAG, "sportSportYear = " + sportYear + " ;  sportMonth = "
                                            + sportMonth + " ;  sportDay = " + sportDay
                                            + " ;  sportStartHour = " + sportStartHour
                                            + " ; sportStartMin = " + sportStartMin
                                            + " ; sportEndHour = " + sportEndHour
                                            + " ;  sportEndMin = " + sportEndMin
                                            + " ;  sportType = " + sportType
                                            + " ;  sportStep = " + sportStep
                                            + " ;  sportCalorie = " + sportCalorie);
                                    builder.append("year: ");
                                    builder.append(sportYear);
                                    builder.append('\n');
                                    builder.append("month: ");
                                    builder.append(sportMonth);
                                    builder.append('\n');
                                    builder.append("day: ");
                                    builder.append(sportDay);
                                    builder.append('\n');
                                    builder.append("startHour: ");
                                    builder.append(sportStartHour);
                                    builder.append('\n');
                                    builder.append("startMin: ");
                                    builder.append(sportStartMin);
                                    builder.append('\n');
                                    builder.append("endMin: ");
                                    builder.append(sportEndMin);
                                    builder.append('\n');
                                    if (map.containsKey("startSec")) {
                                        builder.append("startSec: ");
                                        builder.append(sportStartSec);
                                        builder.append('\n');
                                    }
                                    builder.append("endHour: ");
                                    builder.append(sportEndHour);
                                    builder.append('\n');
                                    builder.append("endMin: ");
                                    builder.append(sportEndMin);
                                    builder.append('\n');
                                    if (map.containsKey("endSec")) {
                                        builder.append("endSec: ");
                                        builder.append(sportEndSec);
                                        builder.append('\n');
                                    }
                                    builder.append("type: ");
                                    builder.append(sportType);
                                    builder.append('\n');
                                    builder.append("step: ");
                                    builder.append(sportStep);
                                    builder.append('\n');
                                    builder.append("calorie: ");
                                    builder.append(sportCalorie);
                                    builder.append('\n');
                                    builder.append("------------------------------\n");
                                }
                            } else if (obj[0] instanceof HashMap) {
                                logContentE(TAG, "get sport data 0xA5 HashMap");
                                HashMap<String, Object> map = (HashMap<String, Object>) obj[0];
                                int type = (Integer) map.get("type");
                                int year = (Integer) map.get("year");
                                int month = (Integer) map.get("month");
                                int day = (Integer) map.get("day");
                                int hour = (Integer) map.get("hour");
                                int minute = (Integer) map.get("minute");
                                int second = (Integer) map.get("second");
                                int sportTime = (Integer) map.get("sportTime");
                                int sportDistance = (Integer) map.get("sportDistance");
                                int sportCalorie = (Integer) map.get("sportCalorie");
                                int sportStep = (Integer) map.get("sportStep");
                                int maxHeart = (Integer) map.get("maxHeart");
                                int avgHeart = (Integer) map.get("avgHeart");
                                int minHeart = (Integer) map.get("minHeart");
                                int maxFrequency = (Integer) map.get("maxFrequency");
                                int avgFrequency = (Integer) map.get("avgFrequency");
                                int minFrequency = (Integer) map.get("minFrequency");
                                int maxPace = (Integer) map.get("maxPace");
                                int avgPace = (Integer) map.get("avgPace");
                                int minPace = (Integer) map.get("minPace");
                                int gpsNumber = (Integer) map.get("gpsNumber");
                                logContentE(TAG, "type = " + type + " ;  year = " + year
                                        + " ;  month = " + month + " ;  day = " + day
                                        + " ; hour = " + hour + " ; minute = " + minute
                                        + " ;  second = " + second + " ;  sportTime = "
                                        + sportTime + " ;  sportDistance = " + sportDistance
                                        + " ;  sportCalorie = " + sportCalorie + " ;  sportStep = "
                                        + sportStep + " ;  maxHeart = " + maxHeart
                                        + " ;  avgHeart = " + avgHeart + " ; minHeart = "
                                        + minHeart + " ; maxFrequency = " + maxFrequency
                                        + " ;  avgFrequency = " + avgFrequency
                                        + " ;  minFrequency = " + minFrequency + " ;  maxPace = "
                                        + maxPace + " ;  avgPace = " + avgPace
                                        + " ; minPace = " + minPace + " ;  gpsNumber = "
                                        + gpsNumber);
                                builder.append("type: ");
                                builder.append(type);
                                builder.append('\n');
                                builder.append("year: ");
                                builder.append(year);
                                builder.append('\n');
                                builder.append("month: ");
                                builder.append(month);
                                builder.append('\n');
                                builder.append("day: ");
                                builder.append(day);
                                builder.append('\n');
                                builder.append("hour: ");
                                builder.append(hour);
                                builder.append('\n');
                                builder.append("minute: ");
                                builder.append(minute);
                                builder.append('\n');
                                builder.append("second: ");
                                builder.append(second);
                                builder.append('\n');
                                builder.append("sportTime: ");
                                builder.append(sportTime);
                                builder.append('\n');
                                builder.append("sportDistance: ");
                                builder.append(sportDistance);
                                builder.append('\n');
                                builder.append("sportCalorie: ");
                                builder.append(sportCalorie);
                                builder.append('\n');
                                builder.append("sportStep: ");
                                builder.append(sportStep);
                                builder.append('\n');
                                builder.append("maxHeart: ");
                                builder.append(maxHeart);
                                builder.append('\n');
                                builder.append("avgHeart: ");
                                builder.append(avgHeart);
                                builder.append('\n');
                                builder.append("minHeart: ");
                                builder.append(minHeart);
                                builder.append('\n');
                                builder.append("maxFrequency: ");
                                builder.append(maxFrequency);
                                builder.append('\n');
                                builder.append("avgFrequency: ");
                                builder.append(avgFrequency);
                                builder.append('\n');
                                builder.append("minFrequency: ");
                                builder.append(minFrequency);
                                builder.append('\n');
                                builder.append("maxPace: ");
                                builder.append(maxPace);
                                builder.append('\n');
                                builder.append("avgPace: ");
                                builder.append(avgPace);
                                builder.append('\n');
                                builder.append("minPace: ");
                                builder.append(minPace);
                                builder.append('\n');
                                builder.append("gpsNumber: ");
                                builder.append(gpsNumber);
                                builder.append('\n');

                                // The session start is built from the band's local fields in the
                                // phone's time zone, with the month moved to zero-based. The same
                                // calendar is reused below for the time of each GPS point.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month - 1);
                                calendar.set(Calendar.DAY_OF_MONTH, day);
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, second);
                                calendar.set(Calendar.MILLISECOND, 0);
                                long startTimeMillis = calendar.getTimeInMillis();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = new Date();
                                date.setTime(startTimeMillis);
                                String recordDate = sdf.format(date);
                                String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                                BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                                String deviceAddress;
                                if (currDeviceItem.getBleDeviceAddress() != null) {
                                    deviceAddress = currDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                                } else {
                                    deviceAddress = "";
                                }
                                // The running id joins the start time in milliseconds, the user id
                                // and the address without colons, the same way as the other sport
                                // reply builds it.
                                String runningId = String.valueOf(startTimeMillis) + "_" + userId + "_" + deviceAddress;
                                int sportType = translateKCTBandSportType(type);
                                IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper,
                                        runningId, recordDate, sportType, sportTime, sportDistance, sportStep, sportCalorie,
                                        avgPace, 1, deviceAddress, userId);

                                ArrayList<String> gpsList = (ArrayList<String>) map.get("gpsList");
                                builder.append("------------------------------\n");
                                if (gpsList != null && gpsList.size() != 0) {
                                    for (int i = 0; gpsList != null && i < gpsList.size(); i++) {
                                        String gpsData = gpsList.get(i);
                                        logContentE(TAG, "gpsDat = " + gpsData);
                                        builder.append("gpsDat: ");
                                        builder.append(gpsData);
                                        builder.append('\n');
                                        builder.append("------------------------------\n");
                                        String[] fields;
                                        // year|month|day|hour|minute|second|altitude|longitude|latitude
                                        if (gpsData != null && !gpsData.isEmpty()
                                                && (fields = gpsData.split("\\|")).length == 9) {
                                            calendar.set(Calendar.YEAR, Integer.parseInt(fields[0]));
                                            calendar.set(Calendar.MONTH, Integer.parseInt(fields[1]) - 1);
                                            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fields[2]));
                                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[3]));
                                            calendar.set(Calendar.MINUTE, Integer.parseInt(fields[4]));
                                            calendar.set(Calendar.SECOND, Integer.parseInt(fields[5]));
                                            calendar.set(Calendar.MILLISECOND, 0);
                                            long pointTimeMillis = calendar.getTimeInMillis();
                                            // first point gets the min heart rate, the middle one the average, the last one the max
                                            int pointHeart;
                                            // With five points, points 0, 2 and 4 get the minimum,
                                            // average and maximum heart rates, and points 1 and 3
                                            // get 0. With two points the second is the last and
                                            // gets the maximum. With a single point the first test
                                            // wins and it gets the minimum.
                                            if (i == 0) {
                                                logContentE(TAG, "save detail sport_runningID = " + runningId
                                                        + ", " + fields[7] + ", " + fields[8] + ", "
                                                        + minHeart + ", " + userId + ", " + deviceAddress);
                                                pointHeart = minHeart;
                                            } else if (i == gpsList.size() - 1) {
                                                logContentE(TAG, "save detail sport_runningID = " + runningId
                                                        + ", " + fields[7] + ", " + fields[8] + ", " + maxHeart
                                                        + ", " + userId + ", " + deviceAddress);
                                                pointHeart = maxHeart;
                                            } else if (i == gpsList.size() / 2) {
                                                logContentE(TAG, "save detail sport_runningID = " + runningId
                                                        + ", " + fields[7] + ", " + fields[8] + ", " + avgHeart
                                                        + ", " + userId + ", " + deviceAddress);
                                                pointHeart = avgHeart;
                                            } else {
                                                pointHeart = 0;
                                            }
                                            IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                                    runningId, Double.parseDouble(fields[7]),
                                                    Double.parseDouble(fields[8]), 0.0F,
                                                    Double.parseDouble(fields[6]), 0, 0.0F, pointHeart,
                                                    0.0F, userId, deviceAddress, pointTimeMillis);
                                        }
                                    }
                                } else {
                                    // no GPS points: store min, average and max heart rate at start, middle and end
                                    IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                            runningId, 0.0, 0.0, 0.0F, 0.0, 0, 0.0F, minHeart, 0.0F, userId, deviceAddress,
                                            startTimeMillis);
                                    // With no GPS points, sportTime in seconds places the three
                                    // rows. 1800 s gives rows at the start, 900000 ms later and
                                    // 1800000 ms later.
                                    int sportTimeMillis = sportTime * 1000;
                                    IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                            runningId, 0.0, 0.0, 0.0F, 0.0, 0, 0.0F, avgHeart, 0.0F, userId, deviceAddress,
                                            startTimeMillis + sportTimeMillis / 2);
                                    IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                            runningId, 0.0, 0.0, 0.0F, 0.0, 0, 0.0F, maxHeart, 0.0F, userId, deviceAddress,
                                            startTimeMillis + sportTimeMillis);
                                }

                                ArrayList<HashMap<String, Object>> heartRateList = (ArrayList<HashMap<String, Object>>) map.get("hearRateList");
                                builder.append("------------------------------\n");
                                for (int i = 0; heartRateList != null && i < heartRateList.size(); i++) {
                                    HashMap<String, Object> heartMap = heartRateList.get(i);
                                    long heartTimestamp = (Long) heartMap.get("timestamp");
                                    int heartRate = (Integer) heartMap.get("hearRate");
                                    builder.append("heartData: ");
                                    builder.append(heartTimestamp);
                                    builder.append("--");
                                    builder.append(heartRate);
                                    builder.append('\n');
                                    builder.append("------------------------------\n");
                                    logContentE(TAG, "heart data = " + builder.toString());
                                }
                            }
                            // As with the other sport reply, these broadcasts go out for every
                            // type 1 reply, and the text is posted on the EventBus twice.
                            sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
                            sendBroadcast(new Intent("himove_NOTIFY_OFF_LINE_DATA"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            sendBroadcast(new Intent("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    // A code of 0 means the bind succeeded, and any other code is logged as a
                    // failure. A reply without values gets a third message.
                    case 69: {
                        if (obj != null && obj.length > 0) {
                            int code = (Integer) obj[0];
                            if (code == 0) {
                                logContentE(TAG, getString(R.string.bind_device_success));
                            } else {
                                logContentE(TAG, getString(R.string.bind_device_fail));
                            }
                        } else {
                            logContentE(TAG, getString(R.string.bind_device_response));
                        }
                    }
                    break;
                    // Codes 70 and 71 send the take-picture broadcast and 72 sends the close
                    // broadcast. capturePicture applies the remote camera setting before sending
                    // either.
                    case 70:
                    case 71:
                        capturePicture(true);
                        logContentE(TAG, getString(R.string.take_photo));
                        break;
                    case 72:
                        capturePicture(false);
                        logContentE(TAG, getString(R.string.take_photo_close));
                        break;
                    // Clock dial status. On success, four values in fixed order (three Booleans,
                    // then the current dial id as an Integer) are passed on as an EventBus event.
                    case 18219520: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCurrentStatusResponse: error!");
                        } else {
                            final boolean supportCustom = (Boolean) obj[0];
                            final boolean supportSwitchDial = (Boolean) obj[1];
                            final boolean supportSetBackground = (Boolean) obj[2];
                            final int currentDialId = (Integer) obj[3];

                            logContentE(TAG, "InquireCurrentStatusResponse: supportCustom: " + supportCustom
                                    + ", supportSwitchDial: " + supportSwitchDial
                                    + ", supportSetBackground: " + supportSetBackground
                                    + ", currentDialId: " + currentDialId);

                            EventBus.getDefault().post(new Event.CustomClockDial.InquireCurrentStatusResponse(
                                    supportCustom, supportSwitchDial, supportSetBackground, currentDialId));
                        }
                    }
                    break;
                    case 18219521: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCurrentListResponse: error!");
                        } else {
                            final int numberOfCustomDialRoom = (Integer) obj[0];
                            final int numberOfPresetDialRoom = (Integer) obj[1];
                            final int numberOfUsedCustomDialRoom = (Integer) obj[2];
                            final int[] presetList = (int[]) obj[3];
                            final int[] customList = (int[]) obj[4];

                            // Dial ids are written in hex without padding, so {1, 255} prints as
                            // [0x1,0xff]. The same builder is cleared and reused for the second
                            // list.
                            StringBuilder builder = new StringBuilder();
                            builder.append("[");
                            String separator = "";
                            for (int preset : presetList) {
                                builder.append(separator);
                                builder.append("0x" + Integer.toHexString(preset));
                                separator = ",";
                            }
                            builder.append("]");
                            String presetListString = builder.toString();

                            builder.setLength(0);
                            builder.append("[");
                            separator = "";
                            for (int custom : customList) {
                                builder.append(separator);
                                builder.append("0x" + Integer.toHexString(custom));
                                separator = ",";
                            }
                            builder.append("]");
                            String customListString = builder.toString();


                            logContentE(TAG, "InquireCurrentStatusResponse: numberOfCustomDialRoom: "
                                    + numberOfCustomDialRoom
                                    + ", numberOfPresetDialRoom: " + numberOfPresetDialRoom
                                    + ", numberOfUsedCustomDialRoom: " + numberOfUsedCustomDialRoom
                                    + ", presetList: " + presetListString
                                    + ", customList: " + customListString);

                            EventBus.getDefault().post(new Event.CustomClockDial.InquireCurrentListResponse(
                                    numberOfCustomDialRoom, numberOfPresetDialRoom, numberOfUsedCustomDialRoom, presetList, customList));
                        }
                    }
                    break;
                    // Compatibility info for custom dials. On success the six values are passed on
                    // as one EventBus event.
                    case 18219522: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            // Six values are required in order: five Integers, then freeSpace as
                            // a Long.
                            final int magic = (Integer) obj[0];
                            final int supportVersion = (Integer) obj[1];
                            final int lcdWidth = (Integer) obj[2];
                            final int lcdHeight = (Integer) obj[3];
                            final int colorMode = (Integer) obj[4];
                            final long freeSpace = (Long) obj[5];


                            logContentE(TAG, "InquireCompatInfoResponse: magic: " + magic
                                    + ", supportVersion: " + supportVersion
                                    + ", lcdWH: " + lcdWidth + "x" + lcdHeight
                                    + ", colorMode: " + colorMode
                                    + ", freeSpace: " + freeSpace);

                            EventBus.getDefault().post(new Event.CustomClockDial.InquireCompatInfoResponse(
                                    magic, supportVersion, lcdWidth, lcdHeight, colorMode, freeSpace));
                        }
                    }
                    break;
                    // The four dial status replies from here on each carry one Integer status and
                    // differ only in the event type they post.
                    case 18220032: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            // This reply and the three that follow share the same log text. Only
                            // the type of the posted event tells them apart.
                            final int status = (Integer) obj[0];

                            logContentE(TAG, "InquireCompatInfoResponse: status: " + status);

                            EventBus.getDefault().post(new Event.CustomClockDial.SwitchToResponse(status));
                        }
                    }
                    break;
                    case 18220033: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            final int status = (Integer) obj[0];

                            logContentE(TAG, "InquireCompatInfoResponse: status: " + status);

                            EventBus.getDefault().post(new Event.CustomClockDial.DeleteResponse(status));
                        }
                    }
                    break;
                    case 18220034: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            final int status = (Integer) obj[0];

                            logContentE(TAG, "InquireCompatInfoResponse: status: " + status);

                            EventBus.getDefault().post(new Event.CustomClockDial.RequireSetBackgroundResponse(status));

                        }
                    }
                    break;
                    case 18220035: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            final int status = (Integer) obj[0];

                            logContentE(TAG, "InquireCompatInfoResponse: status: " + status);

                            EventBus.getDefault().post(new Event.CustomClockDial.RequirePushDialResponse(status));

                        }
                    }
                    break;
                    case 0: {
                        // MTK device configuration
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            // Configuration from a type 2 band. Every value is cast to String and
                            // posted as text, and nothing is stored.
                            HashMap<String, Object> map = (HashMap<String, Object>) obj[0];
                            logContentE(TAG, "name = " + (String) map.get("name"));
                            logContentE(TAG, "version = " + (String) map.get("version"));
                            logContentE(TAG, "display = " + (String) map.get("display"));
                            logContentE(TAG, "pedometer = " + (String) map.get("pedometer"));
                            logContentE(TAG, "sleep = " + (String) map.get("sleep"));
                            logContentE(TAG, "heart = " + (String) map.get("heart"));
                            logContentE(TAG, "sit = " + (String) map.get("sit"));
                            logContentE(TAG, "goal = " + (String) map.get("goal"));
                            logContentE(TAG, "sex = " + (String) map.get("sex"));
                            logContentE(TAG, "height = " + (String) map.get("height"));
                            logContentE(TAG, "weight = " + (String) map.get("weight"));
                            logContentE(TAG, "birth = " + (String) map.get("birth"));
                            logContentE(TAG, "alarm = " + (String) map.get("alarm"));
                            logContentE(TAG, "alart_type = " + (String) map.get("alart_type"));
                            logContentE(TAG, "battery = " + (String) map.get("battery"));
                            logContentE(TAG, "bt_address = " + (String) map.get("bt_address"));
                            logContentE(TAG, "software_version = " + (String) map.get("software_version"));
                            logContentE(TAG, "bloodpress = " + (String) map.get("bloodpress"));
                            logContentE(TAG, "oxygen = " + (String) map.get("oxygen"));
                            logContentE(TAG, "adaptlist = " + (String) map.get("adaptlist"));
                            logContentE(TAG, "crc = " + (String) map.get("crc"));
                            logContentE(TAG, "heart_set = " + (String) map.get("heart_set"));
                            logContentE(TAG, "drink_set = " + (String) map.get("drink_set"));
                            logContentE(TAG, "motion_set = " + (String) map.get("motion_set"));
                            String name = (String) map.get("name");
                            String version = (String) map.get("version");
                            String display = (String) map.get("display");
                            String pedometer = (String) map.get("pedometer");
                            String sleep = (String) map.get("sleep");
                            String heart = (String) map.get("heart");
                            String sit = (String) map.get("sit");
                            String goal = (String) map.get("goal");
                            String sex = (String) map.get("sex");
                            String height = (String) map.get("height");
                            String weight = (String) map.get("weight");
                            String birth = (String) map.get("birth");
                            String alarm = (String) map.get("alarm");
                            String alartType = (String) map.get("alart_type");
                            String battery = (String) map.get("battery");
                            String btAddress = (String) map.get("bt_address");
                            String softwareVersion = (String) map.get("software_version");
                            String bloodpress = (String) map.get("bloodpress");
                            String oxygen = (String) map.get("oxygen");
                            String adaptlist = (String) map.get("adaptlist");
                            String crc = (String) map.get("crc");
                            String heartSet = (String) map.get("heart_set");
                            String drinkSet = (String) map.get("drink_set");
                            String drinkSet2 = (String) map.get("drink_set");
                            EventBus.getDefault().post(new MessageEvent("rsp_info",
                                    "BLE_COMMAND_a2d_sendMTKConfig_pack response\n\nname: " + name + "\nversion: " + version
                                            + "\ndisplay: " + display + "\npedometer: " + pedometer + "\nsleep: " + sleep + "\nheart: " + heart
                                            + "\nsit: " + sit + "\ngoal: " + goal + "\nsex: " + sex + "\nheight: " + height + "\nweight: " + weight
                                            + "\nbirth: " + birth + "\nalarm: " + alarm + "\nalart_type: " + alartType + "\nbattery: " + battery
                                            + "\nbt_address: " + btAddress + "\nsoftware_version: " + softwareVersion + "\nbloodpress: " + bloodpress
                                            + "\noxygen: " + oxygen + "\nadaptlist: " + adaptlist + "\ncrc: " + crc + "\nheart_set: " + heartSet
                                            + "\ndrink_set: " + drinkSet + "\ndrink_set: " + drinkSet2 + "\n"));
                        }
                    }
                    break;
                    case 2: {
                        // flash command: device asks for data
                        if (obj != null && obj.length >= 3) {
                            // Offset, compression mode and block size are optional trailing values
                            // that default to 0, so a reply of exactly three values still posts
                            // RequireWriteResponse.
                            int packSum = (Integer) obj[0];
                            int packIndex = (Integer) obj[1];
                            boolean success = (Boolean) obj[2];
                            long offset = 0L;
                            if (obj.length > 3) {
                                offset = (Long) obj[3];
                            }
                            int cmprsMode = obj.length > 4 ? (Integer) obj[4] : 0;
                            int cmprsBlockSize = obj.length > 5 ? (Integer) obj[5] : 0;
                            logContentE(TAG, "BLE_COMMAND_a2d_setFlashCommand_pack(" + packSum + ", " + packIndex + ") -> "
                                    + (success ? "success" : "failure") + " offset=" + offset
                                    + " cmprsMode=" + cmprsMode + " cmprsBlockSize=" + cmprsBlockSize);
                            EventBus.getDefault().post(new Event.FlashCommand.RequireWriteResponse(packSum, packIndex, success, offset,
                                    cmprsMode, cmprsBlockSize));
                        }
                    }
                    break;
                    // Flash write acknowledgement: pack sum, pack index and success are passed on
                    // as one event. Replies with fewer than three values are ignored.
                    case 4: {
                        if (obj != null && obj.length >= 3) {
                            final int packSum = (Integer) obj[0];
                            final int packIndex = (Integer) obj[1];
                            boolean success = (Boolean) obj[2];

                            logContentE(TAG, "flash write response: pack_sum: " + packSum + ", pack_index: " + packIndex +
                                    ", success: " + success);

                            EventBus.getDefault().post(new Event.FlashCommand.WriteResponse(packSum, packIndex, success));
                        }
                    }
                    break;
                    // Flash data version: type and version are passed on as one event. Replies
                    // with fewer than two values are ignored.
                    case 6: {
                        if (obj != null && obj.length >= 2) {
                            int flashType = (Integer) obj[0];
                            int version = (Integer) obj[1];

                            logContentE(TAG, "flash type: " + flashType + ", version: " + version);

                            EventBus.getDefault().post(new Event.FlashCommand.InquireDataVersionResponse(
                                    flashType, version));
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		// Every bind returns the same LocalBinder, so all clients share this one service object.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * Looks up the BluetoothManager once and reads the adapter again on every call. Returns false
	 * when the system has no Bluetooth service or no adapter, and mBluetoothAdapter is then left
	 * null.
	 */
	public boolean initialize() {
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
		
		// The database comes first because onNotifyBleState(0) below writes through it.
		// iBraceletplusHelper is static, so every reader uses the helper of the most recently
		// created service.
		initDb();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The listener is registered on the shared manager singleton and removed in onDestroy.
        KCTBluetoothManager.getInstance().registerListener(iConnectListener);
        if(actionAfterHeartrateHandler == null)
            actionAfterHeartrateHandler = new android.os.Handler();

        // The first reconnect attempt runs three seconds after creation. Once a device address is
        // stored it uses mBluetoothAdapter, which only initialize() sets.
        mReconnectTask = new ReconnectTask();
        mHandler.execDelayed(mReconnectTask, 3000);

        // State 0 is stored and broadcast, so listeners start from that state before the first
        // connection event.
        onNotifyBleState(0);

        initThreads();

        //注册监听sms接收广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("INTEXFITRIST.NEWSMS_BROADCAST");
        filter.addAction("INTEXFITRIST.NEWCALL_BROADCAST");
        filter.addAction("INTEXFITRIST.ACTION_NOTIFY_NLS");
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered last, once the helper and the handlers it uses exist, and it
        // is unregistered in onDestroy.
        registerReceiver(receiver, filter);
	}

	private void initDb() {
		// Opens ibraceletplus.db at schema version 14. A new helper is created each time the
		// service is created.
		iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
    }
	
	/**
	 * Sends one alert to the band while it is connected in state 3. Every path returns true,
	 * including the null-number and disconnected cases, so the result says nothing about delivery.
	 */
	private boolean alertNotification(byte option, int packageId, int msgId, String packageName, String aliasTitle, String msg) {
		logContentI(TAG, String.format("alertNotification alarm sended flag[%1$d].", option));
		
		// A null packageName, which for SMS and calls holds the phone number, skips the alert
		// entirely.
		if (packageName == null) {
			return true; 
		}
		
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				msgId = SysUtils.getKctNotifyId(msgId);
				// Only option 0x80 changes the text: the alias title and a colon are put in front
				// of it, or packageName and a colon when the title is empty. A caller with no
				// contact name and an empty text therefore sends the number followed by a colon.
				if (option == (byte)0x80) {
					if (aliasTitle.isEmpty() == false) {
						msg = aliasTitle + ":" + msg;
					} else {
						msg = packageName + ":" + msg;
					}
				}
				
				// The text is cut to its first 64 chars, counting Java chars, before packing.
				if (msg.length() > 64) {
					msg = msg.substring(0, 64);
				}
		
				logContentI(TAG, String.format("alertNotification kctMessageId[%1$d] content[%2$s].", msgId, msg));
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_sendNotificationData_pack(msgId, msg);
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
				// For a type 2 band the alert goes through NotificationController instead of
				// sendCommand_a2d, so buffer stays null.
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

		// Stops a pending alarm run so it does not fire after the service is destroyed, and clears
		// the static flag so a later service can play an alarm again.
		if(playAlarmTimerHandler != null) {
			playAlarmTimerHandler.removeCallbacks(playAlarmTimerRunnable);
		}
		playAlarm = false;

		// The listener and receiver registered in onCreate are released here.
		KCTBluetoothManager.getInstance().unregisterListener(iConnectListener);
		unregisterReceiver(receiver);
	}
	
	/**
	 * Stores the state under cur_ble_state_kct and broadcasts it, so code reading the database and
	 * receivers of the broadcast see the same value. The states used here are 0 at creation, 1
	 * while connecting or pairing, 2 when connected and 4 after a drop or failure.
	 */
	public void onNotifyBleState(int state) {
		logContentI(TAG, "onNotifyBleState state : " + state);
		
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "cur_ble_state_kct", String.valueOf(state));
		
		Intent intent = new Intent("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
		intent.putExtra("state", state);
		sendBroadcast(intent);
	}

	/**
	 * Cancels the current scan timeout and the current scan. Returns true only if a scan callback
	 * was active. Clearing both fields also makes any leftover callback or timer fail its identity
	 * check.
	 */
	private boolean stopReconnectScan() {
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

	/**
	 * Connects with the options saved in the "bluetooth" preferences. When none are saved, the
	 * device type is 1 and all three flags are off.
	 */
	private void doReconnect(BluetoothDevice device) {
		SharedPreferences preference = mContext.getSharedPreferences("bluetooth", Context.MODE_PRIVATE);

		int deviceType = preference.getInt("deviceType", 1);
		boolean shouldPairBeforeConnectGatt = preference.getBoolean("shouldPairBeforeConnectGatt", false);
		boolean encryptIfSupported = preference.getBoolean("encryptIfSupported", false);
		boolean boundAuthIfSupported = preference.getBoolean("boundAuthIfSupported", false);

		logContentI(TAG, "doReconnect: " + device + " deviceType=" + deviceType + " shouldPairBeforeConnectGatt=" + shouldPairBeforeConnectGatt + " encryptIfSupported=" + encryptIfSupported + " boundAuthIfSupported=" + boundAuthIfSupported);
		// Any reconnect scan is stopped first, so a device already found does not trigger a second
		// connect from further scan results.
		stopReconnectScan();
		
		KCTBluetoothManager.getInstance().connect(device, deviceType, shouldPairBeforeConnectGatt, encryptIfSupported, boundAuthIfSupported);
	}
	
	/**
	 * Schedules a fresh attempt three seconds later. The new object replaces mReconnectTask, so an
	 * older task still queued becomes a no-op.
	 */
	public void onReconnectFail(){
		mReconnectTask = new ReconnectTask();
        mHandler.execDelayed(mReconnectTask, 3000);
	}
	
	
/*-----------------------------------------operation-------------------------------------------*/

	private void sync_systemData() {
		
		// Sends the system data frame built from this context to a type 1 band, or the language
		// frame to a type 2 band.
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
		
		// Sends the automatic heart measurement switch with a start and end of 0:00 and an
		// interval of 10 to either device type.
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("enable", bAuto);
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
	public void syn_gestureData(boolean _disable, boolean _offhand, boolean _top_offhand) {

		// The band takes the inverse of _disable as an int: true gives 0 and false gives 1. A type
		// 2 band gets one combined flag, true when either hand option is on, with the other four
		// function flags fixed to true.
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
			int bEnable = _disable ? 0 : 1;
			
			if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
				buffer = BLEBluetoothManager.BLE_COMMAND_a2d_setGestureData_pack(bEnable, _top_offhand, _offhand);
			} else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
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
		
		// Only a type 1 band gets a factory reset frame. For any other type, buffer stays null and
		// nothing is sent.
		if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
			byte[] buffer = null;
			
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

	/**
	 * Broadcasts one reading. The sensor types used here are 1 for heart rate, 4 for blood
	 * pressure with the low value in sensorDataMin, 18 for oxygen, and 14 for body temperature in
	 * tenths of a degree.
	 */
	private void OnNotifySensorData(int sensorType, int sensorData, int sensorDataMin) {
		Intent intent = new Intent("hamafit.ACTION_NOTIFY_SENSOR_DATA");
		intent.putExtra("sensorType", sensorType);
		intent.putExtra("sensorData", sensorData);
		intent.putExtra("sensorDataMin", sensorDataMin);
		sendBroadcast(intent);
	}

	/**
	 * When the setting is off, camera requests from the band are ignored.
	 */
	private void capturePicture(boolean enable){
		bEnableRemoteControlCamera =  Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true)));
		if (bEnableRemoteControlCamera == false) return;

		if(enable){
			sendBroadcast(new Intent("INTEXFITRIST.TAKE_PICTURE"));
		}
		else{
			sendBroadcast(new Intent("INTEXFITRIST.ACTION_TAKE_PICTURE_CLOSE"));
		}
	}

	/**
	 * Creates the alarm handler once, on the calling thread's looper. onCreate calls it, so
	 * playAlarmTimer can assume the handler exists.
	 */
	void initThreads() {
		if (playAlarmTimerHandler == null) {
			playAlarmTimerHandler = new android.os.Handler();
		}
	}

	/**
	 * A find-phone run plays one tone. With immediately true, the tone plays at once, the count
	 * becomes 1, and the run posted six seconds later only resets the count and clears playAlarm.
	 * With immediately false, the tone plays at six seconds and the run ends at twelve. While a
	 * run is active, further enabling calls return at once.
	 */
	private void playAlarmTimer(boolean enable, boolean immediately) {

		if (enable) {
			if (playAlarm) {
				return;
			}

			playAlarm = true;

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
			playAlarmTimerHandler.removeCallbacks(playAlarmTimerRunnable);
			playAlarm = false;
		}
	}

	/**
	 * Calls within 2000 ms of the last tone are ignored. Each player is released when it
	 * completes, and the time of the tone is recorded only when one was started.
	 */
	private void playAlarmTone() {
		long now = System.currentTimeMillis();
		long time_diff = now - lastAlarmTime;
		if (time_diff > 2000) {
			try {
				MediaPlayer player = MediaPlayer.create(this, R.raw.alarm);
				player.setOnCompletionListener(MediaPlayer::release);
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
				MediaPlayer.create(this, R.raw.alarm).start();
			}

			lastAlarmTime = now;
		}
	}

	/**
	 * The do-not-disturb acknowledgement is announced with the same broadcast that the drink
	 * reminder acknowledgement uses.
	 */
	private void syn_setDisturb_rsp() {
        Intent intent = new Intent("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
        this.sendBroadcast(intent);
    }

	/**
	 * The level is stored per device under DEVICE_POWER_MAC_ followed by the address without
	 * colons, and again under temp_battery_value through BleFragmentActivity's helper, then
	 * broadcast.
	 */
	private void syn_battery_rsp(int battery) {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String bleAddress = bleDeviceItem.getBleDeviceAddress() != null ? bleDeviceItem.getBleDeviceAddress().replaceAll(":","") : "";
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, String.format("DEVICE_POWER_MAC_%1$s", bleAddress), String.valueOf(battery));
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));

		Intent intent = new Intent("INTEXFITRIST.BATTERYDATA_BROADCAST");
		intent.putExtra("battery", battery);
		sendBroadcast(intent);
	}

	/**
	 * Only a type 1 band is asked for its battery. A type 2 band just gets a log line. The answer
	 * comes back as request code 65.
	 */
	private void syn_battery() {
        int state = KCTBluetoothManager.getInstance().getConnectState();

        if (state == 3) {
        	byte[] buffer = null;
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

    /**
     * 保存实时步数、距离、卡路里，并发送广播
     */
    public void OnNotifyRunningData(int stepCount, int distanceCount, int calorieCount)
    {
        // Stores the latest real-time totals under the temp_running_data_ keys, with a local
        // timestamp, then broadcasts them. Distance and calorie arrive already multiplied by 1000
        // by the real-time step reply.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timestamp = dateFormat.format(new Date());

        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_timestamp", timestamp);
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(stepCount));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_distance", String.valueOf(distanceCount));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_calorie", String.valueOf(calorieCount));

        // 发送广播
        Intent intent = new Intent("INTEXFITRIST.RUNNINGDATA_BROADCAST");
        intent.putExtra("stepCount", stepCount);
        intent.putExtra("distanceCount", distanceCount);
        intent.putExtra("calorieCount", calorieCount);
        sendBroadcast(intent);
    }

    /**
     * 同步实时步数
     */
    public void syn_realStep()
    {
        // Asks for real-time data kind 3 from a type 1 band, answered as request code -84, or for
        // the current totals from a type 2 band, answered as code 10.
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] stepCommand = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                stepCommand = BLEBluetoothManager.BLE_COMMAND_a2d_synRealData_pack(3);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                stepCommand = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(stepCommand);
        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * 同步实时心率
     */
    public void syn_realHeart()
    {
        // Asks for real-time data kind 2 from a type 1 band, answered as request code -85, or for
        // heart data from a type 2 band, answered as code 14.
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] heartBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                heartBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synRealData_pack(2);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                heartBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKHeart_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(heartBYTES);
        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Starts (bStart) or stops a measurement on the band: 4 blood pressure and 18 oxygen saturation on an MTK band
     * (its readings come as requestCodes 25 and 26), 14 body temperature on a BLE band (17957632). False when the band
     * can't take it.
     */
    public boolean syn_realSensor(int mode, boolean bStart)
    {
        byte[] sensorBYTES = null;
        int deviceType = KCTBluetoothManager.getInstance().getDeviceType();
        // The device type is read before the connection check, but nothing is sent unless the
        // state is 3.
        if (KCTBluetoothManager.getInstance().getConnectState() != 3)
        {
            return false;
        }
        if (mode == 4 && deviceType == 2)
        {
            sensorBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKBloodPressure_pack(bStart);
        } else if (mode == 18 && deviceType == 2)
        {
            sensorBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKOxygen_pack(bStart);
        } else if (mode == 14 && deviceType == 1)
        {
            sensorBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_measureBodyTemperature_pack(bStart);
        }
        if (sensorBYTES == null)
        {
            return false;
        }
        KCTBluetoothManager.getInstance().sendCommand_a2d(sensorBYTES);
        return true;
    }

    /**
     * 同步历史步数
     */
    public void syn_historyStep()
    {
        // Starts the history chain by requesting step data, and for a type 1 band sets the cursor
        // that the sleep, heart and sport requests read afterwards.
        logContentI(TAG, "syn_historyStep");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
            BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            String deviceAddress = "";
            if (bleDeviceItem.getBleDeviceAddress() != null)
            {
                deviceAddress = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                curDeviceType = bleDeviceItem.getType();
            }

            String key = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", userId, deviceAddress);

            // The cursor is loaded from the key built from user id and address. A missing key
            // reads as 0.
            lastReadTimeMillis = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(0)));
            logContentI(TAG, "syn_historyStep " + lastReadTimeMillis);
            if (lastReadTimeMillis == 0)
                lastReadTimeMillis = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", String.valueOf(0)));

            long nowMillis = System.currentTimeMillis();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastReadTimeMillis);

            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Hours since the cursor, by integer division. More than 168 hours, seven days, resets
            // the start to local midnight six days back, or one day back when the cursor was 0. A
            // cursor ten days old therefore starts the request six days back.
            expiredSyncHistoryDataHours = (nowMillis - lastReadTimeMillis) / (1 * 60 * 60 * 1000);

            // 超过7天未同步时，从6天前开始同步（从未同步过则从1天前开始）
            if (expiredSyncHistoryDataHours > (7L * 24))
            {
                calendar.setTimeInMillis(nowMillis);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                if (lastReadTimeMillis == 0)
                {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                } else
                {
                    calendar.add(Calendar.DAY_OF_MONTH, -6);
                }

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);

                lastReadTimeMillis = calendar.getTimeInMillis();
                logContentI(TAG, "syn_historyStep > 7 days " + lastReadTimeMillis);

                expiredSyncHistoryDataHours = (nowMillis - lastReadTimeMillis) / (1 * 60 * 60 * 1000);
            }

            // The sync progress broadcasts report this start together with the hours from it to
            // now.
            curStartSyncHistoryDatetime = lastReadTimeMillis;

            logContentI(TAG, "syn_historyStep: " + simpleDateFormat.format(calendar.getTime()));

            byte[] pedoBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                // A type 1 request starts at midnight of the cursor's day, not at the cursor's
                // hour, so a cursor at 15:00 asks for data from 00:00 of that same day.
                pedoBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(3, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                pedoBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKBurstRun_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(pedoBYTES);

        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * 同步历史睡眠
     */
    private void syn_historySleep()
    {
        // Requests sleep from midnight of the day before the cursor's day, so a night that began
        // the evening before is included. A type 1 reply comes back as request code -94 and a type
        // 2 reply as code 13.
        logContentI(TAG, "syn_historySleep");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] sleepBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastReadTimeMillis);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DAY_OF_YEAR, -1);

                logContentI(TAG, "syn_historySleep: " + simpleDateFormat.format(calendar.getTime()));

                sleepBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(1, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                sleepBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKBurstSleep_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(sleepBYTES);
        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * 同步历史心率
     */
    private void syn_historyHeart()
    {
        // Requests heart history from midnight of the day before the cursor's day. A type 1 reply
        // comes back as request code -92 and leads on to the next step of the chain.
        logContentI(TAG, "syn_historyHeart");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] heartBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastReadTimeMillis);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DAY_OF_YEAR, -1);

                logContentI(TAG, "syn_historyHeart: " + simpleDateFormat.format(calendar.getTime()));

                heartBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(2, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                heartBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKHeart_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(heartBYTES);
        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * 同步历史运动
     */
    private void syn_historySport()
    {
        // Requests sport history from midnight of the day before the cursor's day for a type 1
        // band, answered as request code -91, or the sport index list for a type 2 band, answered
        // as code 17.
        logContentI(TAG, "syn_historySport");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] moveBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastReadTimeMillis);

                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DAY_OF_YEAR, -1);

                logContentI(TAG, "syn_historySport: " + simpleDateFormat.format(calendar.getTime()));

                moveBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(4, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                moveBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportIndex_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(moveBYTES);
        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * 同步设置闹钟
     */
    public void syn_clock()
    {
        // Builds four alarm entries from the stored settings and sends them to a type 1 band; a
        // type 2 band only gets a log line.
        byte[] clockBYTES = null;
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                // Each alarm has an enable flag (default off), an hour and minute (default 7:00),
                // a seven-character repeat mask from Period_1 to Period_7 in order (the defaults
                // give 1111100), and type 1.
                ArrayList<HashMap<String, Object>> alarm_list = new ArrayList<HashMap<String, Object>>();
                HashMap<String, Object> map = new HashMap<String, Object>();

                // 闹钟1
                boolean key_activated = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock", String.valueOf(false)));
                int key_hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Hour_1", String.valueOf(7)));
                int key_minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Minute_1", String.valueOf(0)));
                int key_delay = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Smart_Alarm_1", String.valueOf(0)));

                String key_repeat = "";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_1", String.valueOf(true))))
                    key_repeat += "1";// 星期一
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_2", String.valueOf(true))))
                    key_repeat += "1";// 星期二
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_3", String.valueOf(true))))
                    key_repeat += "1";// 星期三
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_4", String.valueOf(true))))
                    key_repeat += "1";// 星期四
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_5", String.valueOf(true))))
                    key_repeat += "1";// 星期五
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_6", String.valueOf(false))))
                    key_repeat += "1";// 星期六
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Period_7", String.valueOf(false))))
                    key_repeat += "1";// 星期日
                else
                    key_repeat += "0";
                map.put("enable", key_activated);
                map.put("hour", key_hour);
                map.put("minute", key_minute);
                map.put("repeat", key_repeat);
                map.put("type", 1);
                alarm_list.add(map);

                map = new HashMap<String, Object>();
                // 闹钟2
                key_activated = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock", String.valueOf(false)));
                key_hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Hour_1", String.valueOf(7)));
                key_minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Minute_1", String.valueOf(0)));
                key_delay = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Smart_Alarm_1", String.valueOf(0)));

                key_repeat = "";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_1", String.valueOf(true))))
                    key_repeat += "1";// 星期一
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_2", String.valueOf(true))))
                    key_repeat += "1";// 星期二
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_3", String.valueOf(true))))
                    key_repeat += "1";// 星期三
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_4", String.valueOf(true))))
                    key_repeat += "1";// 星期四
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_5", String.valueOf(true))))
                    key_repeat += "1";// 星期五
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_6", String.valueOf(false))))
                    key_repeat += "1";// 星期六
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_2_Clock_Period_7", String.valueOf(false))))
                    key_repeat += "1";// 星期日
                else
                    key_repeat += "0";

                map.put("enable", key_activated);
                map.put("hour", key_hour);
                map.put("minute", key_minute);
                map.put("repeat", key_repeat);
                map.put("type", 1);
                alarm_list.add(map);

                map = new HashMap<String, Object>();
                // 闹钟3
                key_activated = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock", String.valueOf(false)));
                key_hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Hour_1", String.valueOf(7)));
                key_minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Minute_1", String.valueOf(0)));
                key_delay = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Smart_Alarm_1", String.valueOf(0)));

                key_repeat = "";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_1", String.valueOf(true))))
                    key_repeat += "1";// 星期一
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_2", String.valueOf(true))))
                    key_repeat += "1";// 星期二
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_3", String.valueOf(true))))
                    key_repeat += "1";// 星期三
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_4", String.valueOf(true))))
                    key_repeat += "1";// 星期四
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_5", String.valueOf(true))))
                    key_repeat += "1";// 星期五
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_6", String.valueOf(false))))
                    key_repeat += "1";// 星期六
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_3_Clock_Period_7", String.valueOf(false))))
                    key_repeat += "1";// 星期日
                else
                    key_repeat += "0";

                map.put("enable", key_activated);
                map.put("hour", key_hour);
                map.put("minute", key_minute);
                map.put("repeat", key_repeat);
                map.put("type", 1);
                alarm_list.add(map);

                map = new HashMap<String, Object>();
                // 闹钟4
                key_activated = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock", String.valueOf(false)));
                key_hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Hour_1", String.valueOf(7)));
                key_minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Minute_1", String.valueOf(0)));
                key_delay = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Smart_Alarm_1", String.valueOf(0)));

                key_repeat = "";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_1", String.valueOf(true))))
                    key_repeat += "1";// 星期一
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_2", String.valueOf(true))))
                    key_repeat += "1";// 星期二
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_3", String.valueOf(true))))
                    key_repeat += "1";// 星期三
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_4", String.valueOf(true))))
                    key_repeat += "1";// 星期四
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_5", String.valueOf(true))))
                    key_repeat += "1";// 星期五
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_6", String.valueOf(false))))
                    key_repeat += "1";// 星期六
                else
                    key_repeat += "0";
                if (Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_4_Clock_Period_7", String.valueOf(false))))
                    key_repeat += "1";// 星期日
                else
                    key_repeat += "0";

                map.put("enable", key_activated);
                map.put("hour", key_hour);
                map.put("minute", key_minute);
                map.put("repeat", key_repeat);
                map.put("type", 1);
                alarm_list.add(map);

                // The band acknowledges with request code 16916736, which triggers the
                // personal-info success broadcast.
                clockBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_setAlarmClock_pack(alarm_list);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                // MTK方案不支持设置闹钟
                logContentI(TAG, getString(R.string.device_not_support));
            }
            if (clockBYTES != null)
            {
                KCTBluetoothManager.getInstance().sendCommand_a2d(clockBYTES);
            }

        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Sends the drink reminder: the start time, the window end derived from the interval and
     * repeat count, the weekday mask and the interval.
     */
    public void syn_drink() {
        //同步喝水
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                boolean enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                        "Enable_DRINK", "false"));
                String startTime = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_DRINK_Hour", "7");
                String endTime = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_DRINK_Min", "30");

                int startTimeHour = Integer.parseInt(startTime);
                int endTimeHour = Integer.parseInt(endTime);

                int beginHour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_DRINK_Hour", "7"));   //开始小时

                int beginMinute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_DRINK_Min", "30"));     //开始分钟
                String [] weekDayStr={
                        "Enable_DRINGK_WATER_Period_1",
                        "Enable_DRINGK_WATER_Period_2",
                        "Enable_DRINGK_WATER_Period_3",
                        "Enable_DRINGK_WATER_Period_4",
                        "Enable_DRINGK_WATER_Period_5",
                        "Enable_DRINGK_WATER_Period_6",
                        "Enable_DRINGK_WATER_Period_7"
                };
                String [] defvalue={
                        "true",
                        "true",
                        "true",
                        "true",
                        "true",
                        "false",
                        "false"
                };
                String week_repeat="";
                // The repeat mask is built the same way as the alarms': one character per Period
                // key, in order, and the defaults give 1111100.
                for (int i=0;i<weekDayStr.length;i++) {
                    boolean enable_alarm_repeat = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, weekDayStr[i], defvalue[i]));
                    if (enable_alarm_repeat) {
                        week_repeat = week_repeat + "1";
                    } else {
                        week_repeat = week_repeat + "0";
                    }
                }

                int iterSlot = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_REPEAT_MINUTES", "30"));     //间隔分钟

                int iterAction = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_REPEAT_TIMES", "0"));     //重复次数

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("enable", enable);
                params.put("startHour", beginHour);
                params.put("startMin",beginMinute);
                // The window lasts one interval per reminder, including the first. With start
                // 7:30, an interval of 30 and a repeat count of 0 it ends at 8:00; with a repeat
                // count of 3 it ends at 9:30. The sum is not wrapped at midnight, so a window
                // ending after midnight gives endHour 24 or more.
                int interval = (iterAction+ 1) * iterSlot;
                params.put("endHour", (beginHour * 60 + beginMinute + interval) / 60);
                params.put("endMin", (beginHour * 60 + beginMinute + interval) % 60);
                params.put("repeat",week_repeat);
                params.put("interval",iterSlot);


                command = BLEBluetoothManager.BLE_COMMAND_a2d_setDrink_pack(params);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                Toast.makeText(this, getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Sends the sedentary reminder to a type 1 band. Start and end are whole hours (default 9 to
     * 18), the reminder time defaults to 30, the threshold is fixed at 1000, and the band
     * acknowledges as request code 16917760.
     */
    public void syn_sedentary() {
        //同步久坐
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                boolean enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                        "Enable_Alarm_Idle", "false"));
                int startTimeHour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                        "Enable_Alarm_Idle_Begin_Hour", "9"));     //开始小时
                int endTimeHour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                        "Enable_Alarm_Idle_End_Hour", "18"));     //结束小时
                int iterSlot = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                        "Enable_Alarm_Idle_Minutes", "30"));     //提醒间隔(分钟)
                String [] weekDayStr={
                        "Enable_Alarm_Idle_Period_1",
                        "Enable_Alarm_Idle_Period_2",
                        "Enable_Alarm_Idle_Period_3",
                        "Enable_Alarm_Idle_Period_4",
                        "Enable_Alarm_Idle_Period_5",
                        "Enable_Alarm_Idle_Period_6",
                        "Enable_Alarm_Idle_Period_7"
                };
                String [] defvalue={
                        "true",
                        "true",
                        "true",
                        "true",
                        "true",
                        "false",
                        "false"
                };
                String week_repeat="";
                for (int i=0;i<weekDayStr.length;i++) {
                    boolean enable_alarm_repeat = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, weekDayStr[i], defvalue[i]));
                    if (enable_alarm_repeat) {
                        week_repeat = week_repeat + "1";
                    } else {
                        week_repeat = week_repeat + "0";
                    }
                }

                params.put("enable", enable);
                params.put("start", startTimeHour);
                params.put("end",endTimeHour);
                params.put("time",iterSlot);


                params.put("threshold",1000);
                params.put("repeat",week_repeat);
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setSedentary_pack(params);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                Toast.makeText(this, getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }
    /**
     * Sends do-not-disturb to a type 1 band. The switch is read through BleFragmentActivity's
     * helper, the times through this service's helper.
     */
    public void syn_donotdisturb() {
        //同步免打扰
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {

                HashMap<String, Object> params = new HashMap<String, Object>();
                boolean enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "AaronLiModeActivity_switch", String.valueOf(false)));

                String startTimeStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_start_time", "22:00");
                String endTimeStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_end_time", "07:00");

                // Each time must have the HH:mm form. A value without a colon, or with non-numeric
                // parts, throws here. A window that crosses midnight, like the default 22:00 to
                // 07:00, is sent as it is.
                int startTimeHour = Integer.parseInt(startTimeStr.split(":")[0]);
                int startTimeMin = Integer.parseInt(startTimeStr.split(":")[1]);
                int endTimeHour = Integer.parseInt(endTimeStr.split(":")[0]);
                int endTimeMin = Integer.parseInt(endTimeStr.split(":")[1]);

                params.put("enable", enable);
                params.put("startHour",startTimeHour);
                params.put("startMin",startTimeMin);
                params.put("endHour",endTimeHour);
                params.put("endMin",endTimeMin);
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setDisturb_pack(params);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                Toast.makeText(this, getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Both flags read the same Turnthewrist_switch key, so they are always equal. A type 2 band
     * gets the combined flag with the other four function flags fixed to true.
     */
    private void syn_gesture() {
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            boolean enable_light_up =Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    "Turnthewrist_switch", String.valueOf(false))); //息屏抬腕
            boolean enable_bright_screen = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    "Turnthewrist_switch", String.valueOf(false)));   //点屏抬腕
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                int deviceModel = 1;
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setGestureData_pack(deviceModel, enable_light_up, enable_bright_screen);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                if(enable_light_up||enable_bright_screen){
                    command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKFunction_pack(true,true,true,true,true);
                }else{
                    command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKFunction_pack(false,true,true,true,true);
                }
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }


    /**
     * DistanceUnit, default 0, is read even when the band is not connected. It goes into both unit
     * arguments for a type 1 band, and a type 2 band always gets 0 and 0.
     */
    private void syn_unit() {
        byte[] command = null;
        int distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "DistanceUnit", "0"));

        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setUnit_pack(distanceUnit, distanceUnit);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKUnit_pack(0, 0);
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Sends the user profile. A type 1 band gets the stored values, and a type 2 band gets the
     * fixed values 10000, 1, 170 and 60 instead.
     */
    public void syn_profile() {
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                HashMap<String, Object> params = new HashMap<String, Object>();

                String usrHeightStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170");
                String usrWeightStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
                try {
                    Float.valueOf(usrHeightStr);
                } catch(Exception e){
                    usrHeightStr = "170";
                }
                try {
                    Float.valueOf(usrWeightStr);
                } catch(Exception e){
                    usrWeightStr = "65";
                }
                // A stored gender of 2 is sent as 0; every other value is sent unchanged.
                int sex = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));     //性别
                if(sex==2){
                    sex=0;
                }

                // Height and weight fall back to 170 and 65 when they do not parse, and are
                // truncated when sent, so 172.8 becomes 172. The age stays 18 when the birthday
                // cannot be parsed.
                float height = Float.valueOf(usrHeightStr);            //身高
                float weight =  Float.valueOf(usrWeightStr);            //体重
                int target = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "goal_step", String.valueOf(10000)));            //运动目标

                int age = 18;
                try{
                    String birth = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
                    age = SysUtils.getAge(new SimpleDateFormat("yyyy-MM-dd").parse(birth));      //年龄
                } catch (Exception e) {

                }

                params.put("sex",sex);
                params.put("weight",(int) weight);
                params.put("height",(int) height);
                params.put("age",age);
                params.put("goal",target);
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setInformation_pack(this, params);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(this, 10000, 1, 170, 60);
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    public void syn_firmware() {
        // Asks a type 1 band for its firmware data, answered as request code 19, or a type 2 band
        // for its configuration, answered as code 0.
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                command = BLEBluetoothManager.BLE_COMMAND_a2d_getFirmwareData_pack();
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKConfig_pack();
            }
            KCTBluetoothManager.getInstance().sendCommand_a2d(command);
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Marks the initialization as done, stores the version under device_fw_ followed by the
     * address without colons, and sends two broadcasts that carry the same values under different
     * extra names.
     */
    private void syn_firmware_rsp(String version,int braceletType, int platformCode) {
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ifit.initializationCommand", String.valueOf(true));

        logContentI(TAG, "read device fw : success");
        BleDeviceItem deviceItem=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        String deviceAddress = deviceItem.getBleDeviceAddress() != null ? deviceItem.getBleDeviceAddress().replaceAll(":", "") : "";

        logContentI(TAG, String.format("read device fw : success [%1$s]", version));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "device_fw_" + deviceAddress, version);
        Intent pushintent = new Intent("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        pushintent.putExtra("fwVer", version);
        pushintent.putExtra("braceletType", braceletType);
        pushintent.putExtra("platformCode", platformCode);
        sendBroadcast(pushintent);

        Intent pushintentvalue = new Intent("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");
        pushintentvalue.putExtra("deviceVersion", version);
        pushintentvalue.putExtra("braceletType", braceletType);
        pushintentvalue.putExtra("platformCode", platformCode);
        sendBroadcast(pushintentvalue);
    }


    /**
     * Only a type 1 band gets a firmware update frame. Its acknowledgement, request code 17, sets
     * isDFU and calls startOtaRsp.
     */
    public void startOta() {
        logContentI(TAG, "startOta");
        byte[] value = null;
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                value = BLEBluetoothManager.BLE_COMMAND_a2d_sendFirmwareUpdate_pack();
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {

            }

            KCTBluetoothManager.getInstance().sendCommand_a2d(value);
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    /**
     * Announces that the upgrade has started, with a localized progress message in the extra.
     */
    public void startOtaRsp() {
        logContentI(TAG, "startOtaRsp");
        Intent pushintentvalue = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        pushintentvalue.putExtra("message", getString(R.string.upgrade_new_firmware_version_file_proceeding));
        sendBroadcast(pushintentvalue);
    }



    private void startGPSInterconn(final int transactionIdentifier, final int cycle, final int duration, final int year, final int month, final int day, final int hour, final int minute, final int second, final long currentTime, final boolean enable) {
        logContentI(TAG,String.format("startGPSInterconn(%d, %d, %d, %d-%d-%d %d:%d:%d (%d), %b", transactionIdentifier, cycle, duration, year, month, day, hour, minute, second, currentTime, enable));
        // A positive duration, in seconds, schedules the stop. Once fixes arrive, the listener
        // replaces this stop with its own three-cycle watchdog, so the duration only limits the
        // wait for a first fix.
        if (duration > 0) {
            mHandler.execDelayed(mStartGPSInterconnLocationTimer, duration * 1000L);
        }

        // Without fine location permission, the band gets answer 0x02 and no listener is
        // registered. A stop scheduled above still fires and finds nothing to remove.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            byte[] command = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(transactionIdentifier, 0);
            KCTBluetoothManager.getInstance().sendCommand_a2d(command);

            // A listener left over from an earlier request is unregistered before the field
            // is replaced.
            if (mGPSInterconnLocationListener != null) {
                mLocationManager.removeUpdates(mGPSInterconnLocationListener);
            }

            mSportStartTime = new Date(currentTime);
            mGPSInterconnLocationListener = new GPSInterconnLocationListener(transactionIdentifier, cycle, mSportStartTime, enable);
            // cycle is in seconds, like duration, so it is scaled: LocationManager reads the minimum time in
            // milliseconds. A minimum distance of 0 means only time limits the rate.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycle * 1000L, 0, mGPSInterconnLocationListener);
        } else {
            // 权限不够
            byte[] command = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(transactionIdentifier, 0x02);
            KCTBluetoothManager.getInstance().sendCommand_a2d(command);
        }
    }

    /**
     * Safe to call repeatedly: it cancels every queued stop message and removes the listener if
     * there is one. It runs from the timer, from the band's stop replies and from the end-of-sport
     * reply.
     */
    private void stopGPSInterconn() {
        mHandler.cancel(mStartGPSInterconnLocationTimer);

        if (mGPSInterconnLocationListener != null) {
            mLocationManager.removeUpdates(mGPSInterconnLocationListener);
            mGPSInterconnLocationListener = null;
        }
    }

    // Maps a KCT band sport type to the app's sport type
    private int translateKCTBandSportType (int kctSportType) {
        // Maps each of the band's sport types 1 to 22 to a sport type of the app. Any other value
        // falls back to 4, the same result as band type 1.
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
        return 4;
    }

    /**
     * Logs to logcat and, when SAVE_LOG is 1, appends the message to ble.log under /hamafit/log/.
     * The file write is skipped only when both storage permissions are denied.
     */
    private void logContentI(String tag, String msg) {
        Log.i(tag, msg);

        if (CommonAttributes.SAVE_LOG == 1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            SysUtils.writeTxtToFile("[info]" + tag + ":" + msg, "/hamafit/log/", "ble.log");
        }
    }

    /**
     * Same as logContentI, with the warn level and a [warn] prefix in the file.
     */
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

    /**
     * Same as logContentI, with the error level and an [error] prefix in the file.
     */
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

    /**
     * The exception's stack trace goes only to logcat; the file gets just the message.
     */
    private void logContentE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
        
        if (CommonAttributes.SAVE_LOG == 1) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            SysUtils.writeTxtToFile("[error]" + tag + ":" + msg, "/hamafit/log/", "ble.log");
        }
    }

    /**
     * Writes only to logcat at debug level, never to the log file.
     */
    private void logContentD(String tag,String content) {
        Log.d(tag, content);
    }
}
