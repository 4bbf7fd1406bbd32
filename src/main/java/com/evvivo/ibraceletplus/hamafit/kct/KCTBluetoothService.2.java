package com.evvivo.ibraceletplus.hamafit.kct;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.bluetooth.callback.IConnectListener;
import com.kct.command.BLEBluetoothManager;
import com.kct.command.KCTBluetoothCommand;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("NewApi")
public class KCTBluetoothService extends Service
{
    private static final String TAG;

    /**
     * A value of 0 falls on a day long before today, so the first run after start always syncs
     * step history.
     */
    private long lastReadTimeMillis = 0;

    public static boolean isDFU;
    private BluetoothAdapter mBluetoothAdapter;
    private static final Context mContext;
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    private Handler mHandler = new Handler(this);
    private ReconnectTask mReconnectTask;

    private IConnectListener iConnectListener = new IConnectListener()
    {

        @Override
        public void onScanDevice(BluetoothLeDevice leDevice)
        {
        }

        @Override
        public void onConnectState(int arg0,int state)
        {
            // Every state is posted unfiltered, including states the switch ignores.
            EventBus.getDefault().post(new MessageEvent("connect_state", Integer.valueOf(state)));
            logContentE("[DeviceScanActivity]", "state = " + state);
            boolean deviceExist = true;

            // Maps raw states to notify codes: 2, 5, 7, 8 and 9 give 1; 3 gives 2; 4, 6 and 10
            // give 4. Any other state notifies nothing.
            switch(state) {

                case 2: // '\002'
                    onNotifyBleState(1);
                    break;

                case 3: // '\003'
                    logContentI(TAG, "onConnectState state : 3");
                    onNotifyBleState(2);
                    break;

                case 4: // '\004'
                	onNotifyBleState(4);
                    break;

                case 5: // '\005'
                    onNotifyBleState(1);
                    logContentI(TAG, "waiting device accept...");
                    break;

                case 6: // '\006'
                    onNotifyBleState(4);
                    break;

                case 7: // '\007'
                    logContentI(TAG, "paring...");
                    onNotifyBleState(1);
                    break;

                case 8: // '\b'
                    logContentI(TAG, "paring...");
                    onNotifyBleState(1);
                    break;

                case 9: // '\t'
                    logContentI(TAG, "connecting...");
                    onNotifyBleState(1);
                    break;

                case 10: // '\n'
                	onNotifyBleState(4);
                    break;
                default:
                    break;
            }

            Context context=mContext;
            // state 4: disconnected; schedule a reconnect unless a firmware update is running
            if (state==4&&!isDFU){

                BleDeviceItem bleItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                // 异常断开连接
                String model;
                if (null != bleItem.getBleDeviceAddress()) {
                    model = bleItem.getType();
                    deviceExist = true;
                }else {
                    // With no stored address, deviceExist is false, so no reconnect is scheduled
                    // even if this model passes the check below.
                    model = "xMan";
                    deviceExist =false;
                }

                    if (!SdkUtil.isKCTDevice(model)) {
                        return;
                    }

                    SharedPreferences preferences  = context.getSharedPreferences("bluetooth",
                            context.MODE_PRIVATE);

                    String address=bleItem.getBleDeviceAddress();
                        // A reconnect needs a non-empty stored address, a stored device and an
                        // enabled adapter. Otherwise the disconnect is only reported.
                        if (!TextUtils.isEmpty(address) && deviceExist
                                && mBluetoothAdapter.isEnabled()) {
                            // The first callback argument is read as the connection status code.
                            int status = arg0;
                            BluetoothDevice device=null;
                            try {
                                device = mBluetoothAdapter.getRemoteDevice(address);
                            } catch (Exception e) {
                                logContentE(TAG, "try reconnect error: " + e,
                                        e);
                                // An address the adapter rejects ends the handling here, so no
                                // reconnect is scheduled.
                                return;
                            }

                            // 避免当绑定状态下 连接直接返回133无法连接
                            if (status == 133
                                    && device.getBondState() == BluetoothDevice.BOND_BONDED
                                    && !preferences.getBoolean(
                                    "shouldPairBeforeConnectGatt", false)) {
                                // When the "shouldPairBeforeConnectGatt" preference is unset, it
                                // reads as false and the unpair goes ahead.
                                KCTBluetoothManager.getInstance().unPair(device);
                            }

                            // Cancelling the pending task first means repeated disconnect
                            // callbacks leave at most one reconnect queued, which runs 3000 ms
                            // after the latest one.
                            mHandler.cancel(mReconnectTask);
                            mReconnectTask = new ReconnectTask();
                            mHandler.execDelayed(mReconnectTask, 3000L);
                        }
                }
        }

        @Override
        public void onConnectDevice(BluetoothDevice arg0)
        {
            // The time is sent only in connect state 3. Device types other than 1 and 2 produce no
            // packet, so nothing is sent.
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
            logContentI(TAG, "onCommand_d2a: " + SysUtils.printHexString(command));
            // Subscribers get the raw bytes before either parser runs.
            EventBus.getDefault().post(new MessageEvent("receive_data", command));
            // Type 2 uses the MTK parser. Every other type goes to the default parser.
            if(KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                KCTBluetoothCommand.getInstance().d2a_MTK_command(command,iReceiveCallback);
            }else
            {
                KCTBluetoothCommand.getInstance().d2a_command_Parse(mContext, command,iReceiveCallback);
            }

        }
    };

    protected android.os.Handler actionAfterHeartrateHandler = null;
    /**
     * Both times are cut to local midnight, so this compares calendar days. A read at 08:30 today
     * becomes 00:00 today, which is not before today's midnight, so only sport history is synced.
     */
    protected Runnable actionAfterHeartrateRunnable = new Runnable() {
        @Override
        public void run() {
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

    private String curDeviceType = "xMan"; //用于判断当前设备类型

}
