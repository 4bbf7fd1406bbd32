package com.evvivo.ibraceletplus.hamafit.kct;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.le.scanner.ScanSettings;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class KCTBluetoothService extends Service {

    private static final String TAG;

    private static final Context mContext;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private final List<Integer> mMTKSportHistoryIndexList = new ArrayList<>();

    private static final ScanSettings RECONNECT_SCAN_SETTINGS;

    private Handler mHandler = new Handler(this);

    private GPSInterconnLocationListener mGPSInterconnLocationListener;
    private LocationManager mLocationManager;

    private ReconnectScanCallback mReconnectScanCallback;

    private ReconnectTask mReconnectTask;

    private ReconnectScanTimer mReconnectScanTimer;
    private class ReconnectScanTimer implements Runnable {
        private BluetoothDevice device;

        private ReconnectScanTimer(BluetoothDevice device) {
            this.device = device;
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
    public class LocalBinder extends Binder
    {
        public KCTBluetoothService getService()
        {
            return KCTBluetoothService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    protected boolean missingCall = false;
    private byte lastflag = 0;
    protected int lastCallState = TelephonyManager.CALL_STATE_IDLE;

    private static boolean playAlarm;
    private static boolean playDelayAlarm;
    private static boolean musicPlaying;
    private long lastAlarmTime;
    private android.os.Handler playAlarmTimerHandler;
    private Runnable playAlarmTimerRunnable;
    public static boolean isDFU;

    @SuppressWarnings("unused")
    private long curStartSyncHistoryDatetime,
            expiredSyncHistoryDataHours;
    private Date mSportStartTime;

    private boolean bEnableRemoteControlMusic;
    private boolean bEnableRemoteControlCamera;
    private boolean bEnableNewSms;
    private boolean bEnableNewCall;

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            logContentI(TAG, "action " + action);
            if (action.equals("INTEXFITRIST.NEWSMS_BROADCAST")) {
                logContentI(
                        TAG,
                        "received social message: ACTION_NEW_SMS");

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
                        String.format("sms incoming number : %0$s", _number));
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
                alertNotification((byte) 0x40, 0,
                        1, _number, phoneName,
                        _content);
                missingCall = true;
                lastflag = 0x40;
                logContentI(TAG,
                        " alarm occure sms arrived");
            } else if (action.equals("INTEXFITRIST.NEWCALL_BROADCAST")) {
                bEnableNewCall = Boolean
                        .valueOf(IBraceletplusSQLiteHelper
                                .getRunningData(iBraceletplusHelper,
                                        "nls_Enable_New_Call",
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

                if (lastCallState != state) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            missingCall = false;
                            lastflag = -128;
                            logContentI(TAG, String.format(" get name : %0$s", ""));
                            String phoneNM = "";
                            try {
                                phoneNM = SysUtils
                                        .getContactNameFromPhoneBook(
                                                KCTBluetoothService.this,
                                                number);
                            } catch (Exception e) {
                                logContentI(TAG, String.format(" error: %0$s", e));
                            }
                            logContentI(TAG, String.format(" phone name : %0$s", phoneNM));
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
                lastCallState = state;
            } else if ("INTEXFITRIST.ACTION_NOTIFY_NLS".equals(action)) {
                logContentI(TAG, "ACTION_NOTIFY_NLS receive");
                String pckgNam = intent
                        .getStringExtra("notification_package");
                String user = intent
                        .getStringExtra("notification_user");
                String txt = intent
                        .getStringExtra("notification_text");
                if (pckgNam == null || txt == null)
                    return;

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
}
