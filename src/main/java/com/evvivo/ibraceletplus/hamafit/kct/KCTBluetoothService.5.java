package com.evvivo.ibraceletplus.hamafit.kct;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.command.BLEBluetoothManager;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Service that packs sync and alarm commands for KCT bands, sends them through the
 * KCTBluetoothManager singleton, and keeps the sync state in the SQLite helper.
 */
@SuppressLint("NewApi")
public class KCTBluetoothService extends Service
{

    private static final String TAG;

    /**
     * Replaced by the stored device type only when a device address is stored.
     */
    private String curDeviceType = "xMan";

    /**
     * Set by syn_historyStep and read by the sleep, heart and sport syncs to place their start
     * times.
     */
    private long lastReadTimeMillis = 0;

    /**
     * Shared formatter for the start time sent to the device and for log lines. It uses the
     * default locale and time zone.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private long expiredSyncHistoryDataHours;
    /**
     * Start of the window of the last history step request, in epoch milliseconds.
     */
    private long curStartSyncHistoryDatetime;


    /**
     * Static helper that every method here reads and writes through. It must be assigned before
     * any sync or alarm call.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;

    /**
     * 保存实时步数、距离、卡路里，并发送广播
     */
    public void OnNotifyRunningData(int stepCount, int distanceCount, int calorieCount)
    {
        // The timestamp uses the default locale and time zone, with second precision.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String timestamp = dateFormat.format(new Date());

        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_timestamp", timestamp);
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_step", String.valueOf(stepCount));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_distance", String.valueOf(distanceCount));
        IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_running_data_calorie", String.valueOf(calorieCount));

        // 发送广播
        Intent intent = new Intent("INTEXFITRIST.RUNNINGDATA_BROADCAST");
        // The extras carry the same values that were just stored, so receivers need not read them
        // back.
        intent.putExtra("stepCount", stepCount);
        intent.putExtra("distanceCount", distanceCount);
        intent.putExtra("calorieCount", calorieCount);
        sendBroadcast(intent);
    }

    /**
     * 同步实时步数
     */
    private void syn_realStep()
    {
        // Commands go out only in connect state 3. In any other state only a log line is written.
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] stepCommand = null;
            // Device types 1 and 2 need different packers. Selector 3 here means real-time steps,
            // and 2 in syn_realHeart means heart rate. For any other type the command stays null.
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
     * 同步历史步数
     */
    public void syn_historyStep()
    {
        logContentI(TAG, "syn_historyStep");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
            BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
            // The address is stored with colons removed, so it fits as one token in the key.
            String deviceAddress = "";
            if (bleDeviceItem.getBleDeviceAddress() != null)
            {
                deviceAddress = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                curDeviceType = bleDeviceItem.getType();
            }

            // The last-read time is stored per user and per device, so each band paired to an
            // account keeps its own sync point. With no stored address, the Mac part of the key is
            // empty.
            String key = String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", userId, deviceAddress);

            // A missing entry defaults to "0", which means never read. A stored value that is not
            // a number makes Long.valueOf throw NumberFormatException.
            lastReadTimeMillis = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, key, String.valueOf(0)));
            logContentI(TAG, "syn_historyStep " + lastReadTimeMillis);
            if (lastReadTimeMillis == 0)
                lastReadTimeMillis = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", String.valueOf(0)));

            long nowMillis = System.currentTimeMillis();

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastReadTimeMillis);

            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Whole hours since the last read, truncated by integer division. 200 hours is 8 days
            // 8 hours, which is over the 168-hour limit. A stored value of 0 gives the hours since
            // the epoch, so a first sync always takes the branch below.
            expiredSyncHistoryDataHours = (nowMillis - lastReadTimeMillis) / (1 * 60 * 60 * 1000);

            // 超过7天未同步时，从6天前开始同步（从未同步过则从1天前开始）
            if (expiredSyncHistoryDataHours > (7L * 24))
            {
                // Rebuilds the start from the current day instead of the stale last-read time.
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

                // The hour count is recomputed so it matches the shifted start. For example,
                // starting six days back at midnight and running at 10:00 gives 6*24+10 = 154
                // hours.
                expiredSyncHistoryDataHours = (nowMillis - lastReadTimeMillis) / (1 * 60 * 60 * 1000);
            }

            // In the normal path this keeps the raw stored time, not the truncated time sent
            // below, so the two can differ by up to a day. Inside the over-seven-days branch both
            // are the same value.
            curStartSyncHistoryDatetime = lastReadTimeMillis;

            // Logs the same calendar time that is sent to type-1 devices below.
            logContentI(TAG, "syn_historyStep: " + simpleDateFormat.format(calendar.getTime()));

            byte[] pedoBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                // Selector 3 asks for step history from the start time, formatted as
                // yyyy-MM-dd-HH-mm-ss. The history methods use 3 for steps, 1 for sleep, 2 for
                // heart and 4 for sport.
                pedoBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(3, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                // The type-2 packer takes no start time, so the window computed above only shapes
                // the type-1 request.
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
        logContentI(TAG, "syn_historySleep");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] sleepBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                Calendar calendar = Calendar.getInstance();
                // This reads the field left by the last syn_historyStep run, so call that method
                // first. If it has never run, the field is still 0 and the start is built from the
                // epoch.
                calendar.setTimeInMillis(lastReadTimeMillis);

                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                // Sleep, heart and sport requests start one day before the step start. add()
                // crosses month and year boundaries, so a start of the 1st asks from the last day
                // of the previous month.
                calendar.add(Calendar.DAY_OF_YEAR, -1);

                logContentI(TAG, "syn_historySleep: " + simpleDateFormat.format(calendar.getTime()));

                sleepBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(1, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                // The type-2 packer takes no date, so lastReadTimeMillis has no effect on this
                // request.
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
        logContentI(TAG, "syn_historyHeart");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] heartBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastReadTimeMillis);

                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                calendar.add(Calendar.DAY_OF_YEAR, -1);

                logContentI(TAG, "syn_historyHeart: " + simpleDateFormat.format(calendar.getTime()));

                heartBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(2, simpleDateFormat.format(calendar.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                // Type 2 uses the same packer as syn_realHeart for both real-time and history
                // heart data.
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
        logContentI(TAG, "syn_historySport");
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            byte[] moveBYTES = null;
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(lastReadTimeMillis);

                calendar.set(Calendar.HOUR, 0);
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
        byte[] clockBYTES = null;
        if (KCTBluetoothManager.getInstance().getConnectState() == 3)
        {
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1)
            {
                // Builds four alarm maps in order 1 to 4. Each map has enable, hour, minute, a
                // repeat string and type 1.
                ArrayList<HashMap<String, Object>> alarm_list = new ArrayList<HashMap<String, Object>>();
                HashMap<String, Object> map = new HashMap<String, Object>();

                // 闹钟1
                boolean key_activated = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock", String.valueOf(false)));
                // The defaults are 07:00 and disabled. A stored value that is not a number makes
                // Integer.valueOf throw NumberFormatException.
                int key_hour = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Hour_1", String.valueOf(7)));
                int key_minute = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Minute_1", String.valueOf(0)));
                int key_delay = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Alarm_1_Clock_Smart_Alarm_1", String.valueOf(0)));

                // Seven characters, Monday first. The defaults switch Monday to Friday on and the
                // weekend off, giving "1111100".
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

                // Each alarm needs a fresh map because the list keeps references. Reusing one map
                // would leave four entries pointing at the last alarm's values.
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

                // The list order sets which device slot each alarm fills.
                clockBYTES = BLEBluetoothManager.BLE_COMMAND_a2d_setAlarmClock_pack(alarm_list);
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2)
            {
                // MTK方案不支持设置闹钟
                logContentI(TAG, getString(R.string.device_not_support));
            }
            // Only type 1 builds alarm bytes. For type 2 and any other type nothing is sent and
            // only a log line may be written.
            if (clockBYTES != null)
            {
                KCTBluetoothManager.getInstance().sendCommand_a2d(clockBYTES);
            }

        } else
        {
            logContentI(TAG, getString(R.string.app_device_error_not_available));
        }
    }

}
