package com.evvivo.ibraceletplus.hamafit.kct;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.command.BLEBluetoothManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Service that pushes stored settings to the band and serves its GPS requests. Each syn_ method
 * reads running data through IBraceletplusSQLiteHelper, builds a command for the connected device
 * type (1 or 2) and sends it with sendCommand_a2d.
 */
@SuppressLint("NewApi")
public class KCTBluetoothService extends Service {

    private static final String TAG;

    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    // Stops the GPS interconnect once the requested duration has elapsed
    private Runnable mStartGPSInterconnLocationTimer = new Runnable() {
        @Override
        public void run() {
            stopGPSInterconn();
        }
    };

    private LocationManager mLocationManager;
    private Date mSportStartTime;
    private GPSInterconnLocationListener mGPSInterconnLocationListener;


    private Handler mHandler = new Handler(this);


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

                // Integer.valueOf throws NumberFormatException if the stored value is not a plain
                // integer. Nothing here catches it.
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
                // Builds a seven character mask of '1' and '0', one per Period_1..Period_7 key in
                // that order. The defaults give "1111100".
                String weak_repeat="";
                for (int i=0;i<weekDayStr.length;i++) {
                    boolean enable_alram_repeat = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, weekDayStr[i], defvalue[i]));
                    if (enable_alram_repeat) {
                        weak_repeat = weak_repeat + "1";
                    } else {
                        weak_repeat = weak_repeat + "0";
                    }
                }

                int iterSlot = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_REPEAT_MINUTES", "30"));     //间隔分钟

                int iterAction = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_REPEAT_TIMES", "0"));     //重复次数

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("enable", enable);
                params.put("startHour", beginHour);
                params.put("startMin",beginMinute);
                // The end time is the start plus (repeats + 1) intervals, counted in minutes of
                // the day. With the defaults 7:30, 0 repeats and 30 minutes, that is 450 + 30 =
                // 480, giving endHour 8 and endMin 0. Nothing wraps at midnight: 23:00 with 2
                // repeats of 30 gives 1470, so endHour is 24.
                int interval = (iterAction+ 1) * iterSlot;
                params.put("endHour", (beginHour * 60 + beginMinute + interval) / 60);
                params.put("endMin", (beginHour * 60 + beginMinute + interval) % 60);
                params.put("repeat",weak_repeat);
                params.put("interval",iterSlot);


                command = BLEBluetoothManager.BLE_COMMAND_a2d_setDrink_pack(params);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                // Type 2 devices only get a toast. The command stays null, so nothing is sent.
                Toast.makeText(this, getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    public void syn_secondary() {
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
                // Same seven character day mask as the drink reminder, built from the Idle period
                // keys. The defaults give "1111100".
                String weak_repeat="";
                for (int i=0;i<weekDayStr.length;i++) {
                    boolean enable_alram_repeat = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, weekDayStr[i], defvalue[i]));
                    if (enable_alram_repeat) {
                        weak_repeat = weak_repeat + "1";
                    } else {
                        weak_repeat = weak_repeat + "0";
                    }
                }

                params.put("enable", enable);
                params.put("start", startTimeHour);
                params.put("end",endTimeHour);
                params.put("time",iterSlot);


                // The threshold is a fixed 1000 and does not come from the user's settings.
                params.put("threshold",1000);
                params.put("repeat",weak_repeat);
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
    public void syn_donotdisturb() {
        //同步免打扰
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {

                HashMap<String, Object> params = new HashMap<String, Object>();
                boolean enable = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "AaronLiModeActivity_switch", String.valueOf(false)));

                // Both times are stored as "HH:mm". A value without ':' makes index [1] throw, and
                // a non-numeric part makes parseInt throw. A range that crosses midnight, such as
                // 22:00 to 07:00, is sent unchanged.
                String startTimeStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_start_time", "22:00");
                String endTimeStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "AaronLiModeActivity_end_time", "07:00");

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

    private void syn_gesture() {
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            boolean enable_light_up =Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    "Turnthewrist_switch", String.valueOf(false))); //息屏抬腕
            boolean enable_bright_screen = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    "Turnthewrist_switch", String.valueOf(false)));   //点屏抬腕
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                // Type 1 devices always get model 1 here.
                int deviceModel = 1;
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setGestureData_pack(deviceModel, enable_light_up, enable_bright_screen);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                // Type 2 takes a single flag, set when either switch is on. The other four flags
                // are always sent as true.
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


    private void syn_unit() {
        byte[] command = null;
        // The unit setting is read before the connection check. Type 1 gets the same value for
        // both arguments.
        int format = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "DistanceUnit", "0"));

        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setUnit_pack(format, format);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                // Type 2 always gets 0, 0, whatever unit is stored.
                command = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKUnit_pack(0, 0);
            }
            if (command != null) {
                KCTBluetoothManager.getInstance().sendCommand_a2d(command);
            }
        } else {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

    public void syn_profile() {
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] command = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                HashMap<String, Object> params = new HashMap<String, Object>();

                String usrHeightStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170");
                String usrWeightStr = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65");
                // These parses only check the stored strings. An unparseable height or weight
                // falls back to 170 or 65 before the real parse below.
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
                int sex = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"));     //性别
                // Stored gender 2 is sent as 0. Any other value, including the default 1, is
                // passed through unchanged.
                if(sex==2){
                    sex=0;
                }

                float height = Float.valueOf(usrHeightStr);            //身高
                float weight =  Float.valueOf(usrWeightStr);            //体重
                int target = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "goal_step", String.valueOf(10000)));            //运动目标

                // Age stays 18 if the birthday cannot be parsed or getAge throws.
                int age = 18;
                try{
                    String birth = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01");
                    age = SysUtils.getAge(new SimpleDateFormat("yyyy-MM-dd").parse(birth));      //年龄
                } catch (Exception e) {

                }

                params.put("sex",sex);
                // The int casts truncate, so 172.8 cm is sent as 172.
                params.put("weight",(int) weight);
                params.put("height",(int) height);
                params.put("age",age);
                params.put("goal",target);
                command = BLEBluetoothManager.BLE_COMMAND_a2d_setInformation_pack(this, params);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                // Type 2 gets fixed values, and the stored profile is not read.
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
     * Marks initialization as done, then stores the firmware version under a key built from the
     * device address with its colons removed. For example "AA:BB:CC:DD:EE:FF" becomes
     * "device_fw_AABBCCDDEEFF". With no stored address, the key is just "device_fw_".
     */
    private void syn_firmware_rsp(String firmWare,int deviceType, int deviceModel) {
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "ifit.initializationCommand", String.valueOf(true));

        logContentI(TAG, "read device fw : success");
        BleDeviceItem deviceItem=IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

        String deviceAddress = deviceItem.getBleDeviceAddress() != null ? deviceItem.getBleDeviceAddress().replaceAll(":", "") : "";

        logContentI(TAG, String.format("read device fw : success [%1$s]", firmWare));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "device_fw_" + deviceAddress, firmWare);
        // Two broadcasts carry the same version, type and model under different actions and extra
        // names, so receivers of either action get it.
        Intent pushintent = new Intent("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        pushintent.putExtra("fwVer", firmWare);
        pushintent.putExtra("braceletType", deviceType);
        pushintent.putExtra("platformCode", deviceModel);
        sendBroadcast(pushintent);

        Intent pushintentvalue = new Intent("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");
        pushintentvalue.putExtra("deviceVersion", firmWare);
        pushintentvalue.putExtra("braceletType", deviceType);
        pushintentvalue.putExtra("platformCode", deviceModel);
        sendBroadcast(pushintentvalue);
    }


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

    public void startOtaRsp() {
        logContentI(TAG, "startOtaRsp");
        // Only broadcasts the start. No command is sent to the device here.
        Intent pushintentvalue = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START");
        sendBroadcast(pushintentvalue);
    }



    /**
     * currentTime is epoch milliseconds and becomes the sport start time. year..second appear only
     * in the log line.
     */
    private void startGPSInterconn(final int transactionIdentifier, final int cycle, final int duration, final int year, final int month, final int day, final int hour, final int minute, final int second, final long currentTime, final boolean enable) {
        logContentI(TAG,String.format("startGPSInterconn(%d, %d, %d, %d-%d-%d %d:%d:%d (%d), %b", transactionIdentifier, cycle, duration, year, month, day, hour, minute, second, currentTime, enable));
        // duration is in seconds and is scaled to milliseconds. If it is 0 or less, no timer is
        // set and updates run until stopGPSInterconn is called.
        if (duration > 0) {
            mHandler.execDelayed(mStartGPSInterconnLocationTimer, duration * 1000L);
        }

        // The device gets an answer for this transaction in both branches: 0 once fine location is
        // granted, 0x02 when it is not. The answer goes out before location updates are requested.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            byte[] command = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(transactionIdentifier, 0);
            KCTBluetoothManager.getInstance().sendCommand_a2d(command);

            // A listener left over from a different transaction is unregistered before the field
            // is replaced.
            if (mGPSInterconnLocationListener != null && mGPSInterconnLocationListener.transactionId != transactionIdentifier) {
                mLocationManager.removeUpdates(mGPSInterconnLocationListener);
            }

            mSportStartTime = new Date(currentTime);
            mGPSInterconnLocationListener = new GPSInterconnLocationListener(transactionIdentifier, cycle, mSportStartTime, enable);
            // cycle is used as the minimum time between updates, which LocationManager reads in
            // milliseconds. A minimum distance of 0 means only time limits the rate.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, cycle, 0, mGPSInterconnLocationListener);
        } else {
            // 权限不够
            byte[] command = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(transactionIdentifier, 0x02);
            KCTBluetoothManager.getInstance().sendCommand_a2d(command);
        }
    }

    /**
     * The timer is cancelled first so it cannot fire after a manual stop. With no active listener,
     * this call only cancels the timer.
     */
    private void stopGPSInterconn() {
        mHandler.cancel(mStartGPSInterconnLocationTimer);

        if (mGPSInterconnLocationListener != null) {
            mLocationManager.removeUpdates(mGPSInterconnLocationListener);
            mGPSInterconnLocationListener = null;
        }
    }

    private void logContentD(String TAG,String content) {
        Log.d(TAG, content);
    }
}
