package com.evvivo.ibraceletplus.hamafit.kct;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.command.BLEBluetoothManager;
import com.kct.command.IReceiveListener;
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
 * This suppresses lint's API-level checks for the whole class, so calls above the minimum SDK are
 * not flagged anywhere in it.
 */
@SuppressLint("NewApi")
public class KCTBluetoothService extends Service {

    /**
     * TAG is the log tag for every message this callback writes.
     */
    private static final String TAG;

    /**
     * The firmware-info branch reads the "bluetooth" preferences through this context. The
     * bond-auth branches use the service's own getSharedPreferences instead.
     */
    private static final Context mContext;
    /**
     * This static helper is passed to every database call in the history branches and must be set
     * before any history response arrives.
     */
    public static IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * This callback only sets isDFU to true, when a type 1 device answers the firmware-update
     * request.
     */
    public static boolean isDFU;
    /**
     * This is the queue of sport record indexes still to fetch from a type 2 device. The head is
     * the record currently requested; the index reply refills the queue and each received record
     * removes its own index.
     */
    private final List<Integer> mMTKSportHistoryIndexList = new ArrayList<>();
    /**
     * This value is written as the device-type column of every step and sleep history row.
     */
    private String curDeviceType = "xMan";
    /**
     * The handler debounces the post-heart-history action; the heart-history branch uses it
     * unconditionally.
     */
    protected android.os.Handler actionAfterHeartrateHandler = null;

    /**
     * This counter is reset to 0 before each find-phone alarm starts.
     */
    protected int curPlayAlarmTimes = 0;

    /**
     * This is the epoch-millisecond start of the next band hour to read. It is persisted per user
     * and address after each step record, or after an empty reply.
     */
    private long lastReadTimeMillis = 0L;
    /**
     * Together with expiredSyncHistoryDataHours, this value is only forwarded in sync-progress
     * broadcasts as "startdatetime" and "expiredhour".
     */
    private long curStartSyncHistoryDatetime;
    private long expiredSyncHistoryDataHours;

    /**
     * This value is read and cleared when the GPS-interconnect stop reply arrives.
     */
    private Date mSportStartTime;

    /**
     * This single listener handles every device reply. requestCode selects the payload layout and
     * obj holds positional values whose types must match exactly, or the casts throw.
     */
    private IReceiveListener iReceiveCallback = new IReceiveListener() {

        @Override
        public void onReceive(int requestCode, boolean isOK, Object... obj) {
            // Replies with isOK false are dropped without logging.
            if (isOK) {
                switch (requestCode) {
                    case -85: {
                        // Branches gated on getDeviceType() handle only that device family;
                        // replies from other types fall through to break unprocessed.
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            // An empty String in obj[0] is the library's marker for a reply
                            // without data. Here, return leaves the whole callback.
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
                            // Here obj[0] must be an Integer; any other non-empty type throws
                            // ClassCastException.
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
                            // obj[0] is an Integer step count, and obj[1] and obj[2] are Float
                            // calorie and distance values.
                            int run = (Integer) obj[0];
                            float calorie = (Float) obj[1];
                            float distance = (Float) obj[2];
                            logContentE(TAG, "run = " + run + " ; calorie = " + calorie + " ;  distance = " + distance);
                            EventBus.getDefault().post(new MessageEvent("noti_info",
                                    "run: " + run + ", calorie: " + calorie + ", distance: " + distance));
                            // Distance and calorie are scaled by 1000 and truncated; for example
                            // 2.5F becomes 2500 and 0.5F becomes 500.
                            OnNotifyRunningData(run, (int) (distance * 1000.0F), (int) (calorie * 1000.0F));
                        }
                    }
                    break;
                    case -77:
                        logContentE(TAG, getString(R.string.syn_motion_status_response));
                        break;
                    case -76:
                        // At least two elements are required; they are concatenated with no
                        // separator.
                        logContentE(TAG, "" + obj[0] + obj[1]);
                        break;
                    case 10: {
                        if (obj[0] instanceof String && ((String) obj[0]).equals("")) {
                            logContentE(TAG, getString(R.string.data_empty));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack response\n\n" + "the data is empty"));
                        } else {
                            // Any payload other than the empty String or a list of String maps
                            // throws ClassCastException here.
                            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) obj[0];
                            // A null list and an empty list both produce the "empty" text.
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
                                    // Keys missing from a row are printed as "null" in both the
                                    // log and the text.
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
                    case 11: {
                        if (obj[0] instanceof String && ((String) obj[0]).equals("")) {
                            logContentE(TAG, getString(R.string.data_empty));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_retMTKBurstRun_pack response\n\n" + "the data is empty"));
                        } else {
                            // Each burst row carries its packet count and index along with the
                            // data fields.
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

                                    // The text labels "distances" and "calories" are plural while
                                    // the map keys are singular.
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
                        if (obj[0] instanceof String && ((String) obj[0]).equals("")) {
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
                    case 14: {
                        if (obj[0] instanceof String && ((String) obj[0]).equals("")) {
                            logContentE(TAG, getString(R.string.data_empty));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKHeart_pack response\n\n" + "the data is empty"));
                        } else {
                            // Each heart row is a String map with "date" and "heart" keys.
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
                    case 80:
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_findDevice_pack response\n\n" + "done"));
                        break;
                    case 81: {
                        logContentE(TAG, "Find phone");
                        // The repeat counter restarts at 0 so every find-phone request plays its
                        // alarm from the beginning.
                        curPlayAlarmTimes = 0;
                        playAlarmTimer(true, true);
                    }
                    break;
                    case -110:
                        logContentI(TAG, "BLE_COMMAND_a2d_setAutoHeartData_pack response");
                        break;
                    case -52:
                        logContentI(TAG, "BLE_COMMAND_a2d_sendReset_pack response");
                        break;
                    // The meaning of this code depends on device type: for type 1 it is a
                    // firmware-update reply, and for type 2 it is the list of stored sport record
                    // indexes.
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
                            // isDFU is set before the "ota" event is posted and before
                            // startOtaRsp() runs, so code reacting to either already sees it true.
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
                                // This splits the comma-separated index list, e.g. "3,5,7" gives
                                // [3,5,7]. The list is cleared first. If parsing fails partway, as
                                // with "3,x", the list keeps [3] and no request is sent, because
                                // the exception skips the send.
                                String[] indexes = ((String) obj[0]).split(",");
                                mMTKSportHistoryIndexList.clear();
                                for (String index : indexes) {
                                    mMTKSportHistoryIndexList.add(Integer.parseInt(index));
                                }
                                // request the first sport record; the rest follow one by one
                                if (!mMTKSportHistoryIndexList.isEmpty()) {
                                    // Only the head of the queue is requested; each later record
                                    // is requested from the record branch as the previous one
                                    // arrives.
                                    byte[] sportData = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportData_pack(mMTKSportHistoryIndexList.get(0));
                                    KCTBluetoothManager.getInstance().sendCommand_a2d(sportData);
                                }
                            } catch (Exception e) {
                                logContentE(TAG, "call BLE_COMMAND_a2d_sendMTKSportData_pack", e);
                            }
                        }
                    }
                    break;
                    // For type 2 devices there are two payload shapes: a HashMap carrying one
                    // complete sport record, or three Strings carrying a packet header.
                    case 18: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                return;
                            }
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

                                // Every payload element is joined with a leading ", ", so the
                                // posted text starts with ", ".
                                StringBuilder builder = new StringBuilder();
                                for (Object item : obj) {
                                    builder.append(", ");
                                    builder.append(item);
                                }
                                EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));

                                // If sport_index is missing or not a numeric String, the exception
                                // is logged and no further record is requested. The remaining
                                // indexes then stay in the list until the next index response
                                // clears it.
                                try {
                                    // Every entry equal to the received sport_index is removed,
                                    // including duplicates. The new head is then requested. For
                                    // example, [3,5,7] receiving 3 becomes [5,7] and requests 5;
                                    // receiving 5 out of order leaves [3,7] and requests 3 again.
                                    int sportIndex = Integer.parseInt((String) map.get("sport_index"));
                                    Iterator<Integer> iterator = mMTKSportHistoryIndexList.iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().equals(sportIndex)) {
                                            iterator.remove();
                                        }
                                    }
                                    // An empty list means every announced record has arrived, so
                                    // the request chain stops here.
                                    if (!mMTKSportHistoryIndexList.isEmpty()) {
                                        byte[] sportData = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKSportData_pack(mMTKSportHistoryIndexList.get(0));
                                        KCTBluetoothManager.getInstance().sendCommand_a2d(sportData);
                                    }
                                } catch (Exception e) {
                                    logContentE(TAG, "call BLE_COMMAND_a2d_sendMTKSportData_pack", e);
                                }
                                // This return ends the map branch so the three-string packet
                                // branch below is not also tried.
                                return;
                            }
                            // The three-String form is a packet header the device expects
                            // acknowledged. Payloads of any other length fall through without a
                            // reply.
                            if (obj.length == 3) {
                                String packSum = (String) obj[0];
                                String packIndex = (String) obj[1];
                                String sportIndex = (String) obj[2];
                                logContentE(TAG, "sport = " + packSum + " : " + packIndex + " : " + sportIndex);
                                try {
                                    // The acknowledgement echoes the three values parsed as ints.
                                    // If any of them is non-numeric, it is logged and no
                                    // acknowledgement is sent.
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
                    case 19: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            // The positions are fixed: obj[0] is the version String, obj[1] the
                            // braceletType Integer and obj[2] the platformCode Integer. Other
                            // types throw ClassCastException.
                            String version = (String) obj[0];
                            int braceletType = (Integer) obj[1];
                            int platformCode = (Integer) obj[2];

                            logContentE(TAG, "version = " + version + " ; " +
                                    " braceletType = " + braceletType + " ; " +
                                    " platformCode = " + platformCode);

                            // The values are stored as strings in the "bluetooth" preferences.
                            // apply() writes asynchronously, so a reader immediately afterwards
                            // may still see the old values on disk.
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

                            // For a type 1 device, each firmware-info reply runs the follow-up
                            // sync calls in this fixed order, after the values have been saved and
                            // the events posted.
                            syn_firmware_rsp(version, braceletType, platformCode);

                            syn_profile();

                            syn_unit();

                            syn_gesture();

                            syn_battery();

                            syn_realStep();

                            sync_systemData();
                        } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            // The pressure text header is built first so the empty, list and
                            // "empty" cases all post under the same heading.
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_sendMTKPressure_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                // Each pressure row uses the keys "highBp" and "lowBp".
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
                    case 21: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            // User info is posted as "noti_info", not "rsp_info"; a payload that
                            // is neither empty nor a map posts "empty".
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
                    case 22: {
                        // camera control
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder();
                            // Only a String action is interpreted. A "REQ" is answered only when a
                            // parameter follows, and the answer is the same for every parameter
                            // value.
                            if (obj.length > 0 && obj[0] instanceof String) {
                                String action = (String) obj[0];
                                switch (action) {
                                    case "":
                                        builder.append("camera: do nothing");
                                        break;
                                    case "REQ": {
                                        builder.append("device require APP camera\n\n");
                                        if (obj.length > 1) {
                                            // The camera parameter in obj[1] must be a String;
                                            // another type throws ClassCastException.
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
                                            // The reply is sent for every parameter value,
                                            // including unrecognised ones.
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
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    case 23: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("steps info:\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                // A non-empty payload must be a String map; other types throw
                                // ClassCastException.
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
                    case 24: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("heart rate:\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                // obj[0] is the date and obj[1] the heart value; both are printed
                                // as given.
                                logContentE(TAG, "heart_real = " + obj[0] + " : " + obj[1]);
                                builder.append("date: ");
                                builder.append(obj[0]);
                                builder.append('\n');
                                builder.append("heart: ");
                                builder.append(obj[1]);
                                builder.append('\n');
                            }
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    case 25: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("blood pressure\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else {
                                // Three elements are required: the date, then high and low
                                // pressure.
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
                            }
                            EventBus.getDefault().post(new MessageEvent("noti_info", builder.toString()));
                        }
                    }
                    break;
                    case 26: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder("Oxygen saturation\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                                return;
                            }
                            logContentE(TAG, "oxygen_real = " + obj[0] + " : " + obj[1]);
                            builder.append("date: ").append(obj[0]).append('\n').append("oxy: ").append(obj[1]).append('\n');
                        }
                    }
                    break;
                    case 32:
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_settime_pack response\n\n" + "done"));
                        break;
                    case 40: {
                        // find phone / find device
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                            StringBuilder builder = new StringBuilder();
                            // This branch only reports text; the alarm itself is started only by
                            // requestCode 81.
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
                            // The music value is only logged; nothing is posted.
                            logContentE(TAG, "music = " + obj[0]);
                        }
                    }
                    break;
                    case 47: {
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_getBraceletSet_pack response\n\n");
                            // The settings reply is positional. obj[0] to obj[8] must be present
                            // with these exact types; a missing map key throws on unboxing.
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
                            // notify_mode is logged but not added to the posted text.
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
                            // obj[9] to obj[12] are optional. When one is null, its heading and
                            // separators still appear with no values.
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
                                // Each part is zero-padded to two digits; for example 22, 30, 0,
                                // 7, 0, 0 gives "22:30:00 - 07:00:00".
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
                                // This uses the same padding without seconds; for example 22, 0,
                                // 6, 30 gives "22:00-06:30".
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

                        // Only the level is forwarded; the charging status is just logged and
                        // posted as text.
                        syn_battery_rsp(battery);
                    }
                    break;
                    case 67: {
                        // Code 0 means unbind succeeded and any other code means it failed. An
                        // empty or null payload logs only the generic response text.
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
                    case 100: {
                        logContentE(TAG, "BLE_COMMAND_a2d_setDisturb_pack reponse");
                        syn_setDisturb_rsp();
                    }
                    break;
                    case 3211316: {
                        // Access counts as granted only when obj[0] is Boolean true. A null, a
                        // false or any other type disconnects.
                        boolean granted = obj[0] instanceof Boolean ? (Boolean) obj[0] : false;
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_sendMTKBondAuth_pack response\n\n" + "granted: " + obj[0]));
                        if (granted) {
                            // After a grant, "reconnect" in the "bluetooth" preferences is set to
                            // false.
                            getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putBoolean("reconnect", false).apply();
                        } else {
                            KCTBluetoothManager.getInstance().disConnect_a2d();
                        }
                    }
                    break;
                    case 16916480: {
                        logContentI(TAG, "BLE_COMMAND_a2d_settime_pack response");
                        // The settime acknowledgement triggers the firmware request. That firmware
                        // reply (requestCode 19, type 1) then drives the rest of the settings
                        // sync.
                        syn_firmware();
                    }
                    break;
                    case 16916736: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setAlarmClock_pack response");
                        // The alarm-clock, information and sedentary replies all send the same
                        // personal-info-success broadcast.
                        sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
                    }
                    break;
                    case 16917248: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setInformation_pack response");
                        sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
                    }
                    break;
                    case 16917760: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setSedentary_pack response");
                        sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS"));
                    }
                    break;
                    case 16918528: {
                        logContentI(TAG, "BLE_COMMAND_a2d_setDrink_pack response");
                        // The drink reply uses a different broadcast from the other settings
                        // replies.
                        sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS"));
                    }
                    break;
                    case 17060352: {
                        Object obj1 = obj[0];
                        if (obj1 == null) {
                            logContentE(TAG, "SN: is null");
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getDeviceSN_pack response\n\nSN: no SN response"));
                        } else if (obj1 instanceof byte[]) {
                            // Serial number bytes are decoded as UTF-8. A null payload reports "no
                            // SN response"; any non-byte[] type reports unsupported.
                            String sn = new String((byte[]) obj1, StandardCharsets.UTF_8);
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
                        // Unlike the other bond-auth branch, a null result counts as granted and
                        // only an explicit false disconnects. A non-Boolean obj[0] throws
                        // ClassCastException on the cast.
                        if (granted == null || granted) {
                            getSharedPreferences("bluetooth", Context.MODE_PRIVATE).edit().putBoolean("reconnect", false).apply();
                        } else {
                            KCTBluetoothManager.getInstance().disConnect_a2d();
                        }
                    }
                    break;
                    case 17480192: {
                        logContentE(TAG, "get sport data 0x10ABA00");
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            if (obj[0] instanceof String && obj[0].equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");
                            } else if (obj[0] instanceof ArrayList) {
                                logContentE(TAG, "get sport data 0x10ABA00 ArrayList");
                                // Values that are lists are printed as indented key/value blocks;
                                // all other values are printed on one line each.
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
                                HashMap<String, Object> map = (HashMap<String, Object>) obj[0];
                                int type = (Integer) map.get("type");
                                // Here the timestamp is in milliseconds and is used without
                                // scaling. The body-temperature branches instead multiply their
                                // timestamps by 1000.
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

                                // Record dates use the phone's default locale and time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date date = new Date();
                                date.setTime(timestamp);
                                String recordDate = sdf.format(date);
                                // If no user id is stored, it falls back to the empty String,
                                // which then appears in runningId and in the cursor key.
                                String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                                BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                                String deviceAddress;
                                // Colons are stripped from the address, so "AA:BB:CC:DD:EE:FF" is
                                // stored as "AABBCCDDEEFF".
                                if (currDeviceItem.getBleDeviceAddress() != null) {
                                    deviceAddress = currDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                                } else {
                                    deviceAddress = "";
                                }
                                // runningId is "<timestamp>_<userId>_<address>". It links the
                                // summary row to every GPS detail row inserted below.
                                String runningId = String.valueOf(timestamp) + "_" + userId + "_" + deviceAddress;
                                // The band's sport type is translated to the app's type before it
                                // is stored.
                                int sportType = translateKCTBandSportType(type);
                                IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper,
                                        runningId, recordDate, sportType, sportTime, sportDistance, sportStep, sportCalorie, avgPace, 1,
                                        deviceAddress, userId);

                                ArrayList<String> gpsList = (ArrayList<String>) map.get("gpsList");
                                builder.append("------------------------------\n");
                                // One Calendar is reused for every point. Each point sets all
                                // fields down to MILLISECOND, so nothing carries over from the
                                // previous point.
                                Calendar calendar = Calendar.getInstance();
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
                                        // Only 9-field lines are stored. A non-numeric field in a
                                        // 9-field line throws NumberFormatException, which this
                                        // branch does not catch.
                                        if (fields.length == 9) {
                                            calendar.set(Calendar.YEAR, Integer.parseInt(fields[0]));
                                            // Calendar months are zero-based, so the band's month
                                            // 3 becomes index 2 (March).
                                            calendar.set(Calendar.MONTH, Integer.parseInt(fields[1]) - 1);
                                            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fields[2]));
                                            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fields[3]));
                                            calendar.set(Calendar.MINUTE, Integer.parseInt(fields[4]));
                                            calendar.set(Calendar.SECOND, Integer.parseInt(fields[5]));
                                            calendar.set(Calendar.MILLISECOND, 0);
                                            long timeInMillis = calendar.getTimeInMillis();
                                            // Longitude comes from field 7, latitude from field 8
                                            // and altitude from field 6, following the field order
                                            // listed above.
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

                                // The map keys "hearRateList" and "hearRate" are read exactly as
                                // spelled here and must match the payload's keys.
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
                            // Both sync-finish broadcasts and the text event are sent for every
                            // type 1 response, including empty or unrecognised payloads.
                            sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            sendBroadcast(new Intent("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    case 17616384: {
                        Boolean success = (Boolean) obj[0];
                        logContentE(TAG, "renameDevice: " + success);
                        EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_renameDevice_pack response\n\nsuccess: " + success));
                    }
                    break;
                    case 17631744: {
                        logContentI(TAG, "SOS Event");
                        EventBus.getDefault().post(new MessageEvent("noti_info", "SOS Event"));
                    }
                    break;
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
                                // temperature, timestamp and mode must be present with these exact
                                // types, or unboxing throws. The surface and ambient readings may
                                // be null and then print as "null".
                                double bodyTemperatureValue = (Double) data.get("temperature");
                                long timestamp = (Long) data.get("timestamp");
                                // The temperature timestamps are epoch seconds; for example 1000
                                // becomes 1,000,000 ms.
                                Date date = new Date(timestamp * 1000);
                                int mode = (Integer) data.get("mode");
                                Double surfaceTemperature = (Double) data.get("surfaceTemperature");
                                Double ambientTemperature = (Double) data.get("ambientTemperature");

                                logContentI(TAG, date + " temperature=" + bodyTemperatureValue);

                                builder.append(date);
                                builder.append(": ");
                                // Mode 0 is labelled manual; every other mode value is labelled
                                // auto.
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
                            // obj must hold at least five elements. The first three are required
                            // and typed; obj[3] and obj[4] may be null.
                            double bodyTemperatureValue = (Double) obj[0];
                            long timestamp = (Long) obj[1];
                            Date date = new Date(timestamp * 1000);
                            int mode = (Integer) obj[2];
                            final Double surfaceTemperature = obj[3] != null ? (Double) obj[3] : null;
                            final Double ambientTemperature = obj[4] != null ? (Double) obj[4] : null;

                            logContentI(TAG, "Instant Body Temperature: " + bodyTemperatureValue);
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "Instant Body Temperature event\n\n" + date + ": " + (mode == 0 ? "manual: " : "auto: ") + "BodyTemperature: " + bodyTemperatureValue + ", surfaceTemperature: " + surfaceTemperature + ", ambientTemperature: " + ambientTemperature));
                        }
                    }
                    break;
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
                            // Even a null payload posts a configuration event. It is marked
                            // supported (first argument true) with monitoring disabled and every
                            // time field zero.
                            EventBus.getDefault().post(new Event.BodyTemperatureMonitoringConf(true,
                                    false, 0, 0, 0, 0, 0));
                        } else if (obj[0] instanceof HashMap) {
                            logContentI(TAG, "get BodyTemperatureMonitoring: " + obj[0]);
                            EventBus.getDefault().post(new MessageEvent("rsp_info", "BLE_COMMAND_a2d_getBodyTemperatureMonitoringConf_pack response\n\n" + obj[0]));
                            final HashMap<String, Object> conf = (HashMap<String, Object>) obj[0];
                            // The six map entries must be present with these types, otherwise the
                            // cast or the unboxing throws before the event is posted.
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
                            // Only the unsupported path posts the configuration event with the
                            // first argument false.
                            EventBus.getDefault().post(new Event.BodyTemperatureMonitoringConf(false,
                                    false, 0, 0, 0, 0, 0));
                        }
                    }
                    break;
                    case 18415872: {
                        // Eleven positional values are required: sport type, the start date and
                        // time fields, two intervals, a timestamp and the auto-pause flag. Shorter
                        // payloads are only logged.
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
                            startGPSInterconn(sportType, year, month, day, hour, minute, second, timeInterval, disInterval,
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

                            // With a full payload the GPS session stops only when the flag is
                            // true. A payload shorter than two elements stops it unconditionally.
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
                        // The session always stops here. The sport info is sent only when a start
                        // time was recorded, and the field is then cleared, so a repeated reply
                        // sends nothing.
                        stopGPSInterconn();
                        if (mSportStartTime != null) {
                            // The numeric arguments are passed to the library as given.
                            byte[] setSport = BLEBluetoothManager.BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(mSportStartTime, 5000, 555);
                            KCTBluetoothManager.getInstance().sendCommand_a2d(setSport);

                            mSportStartTime = null;
                        }
                    }
                    break;
                    case 33485312:
                        // obj[0] must be a Boolean; null is passed through as is, and any other
                        // type throws ClassCastException.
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
                                // The current zone offset (pattern "Z", e.g. "+0100") is captured
                                // once per response and written into every row. Rows therefore
                                // carry the phone's offset at sync time, not the band's offset at
                                // the time recorded.
                                String zoneOffset = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());

                                String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                                BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                                String deviceAddress = currDeviceItem.getBleDeviceAddress() != null
                                        ? currDeviceItem.getBleDeviceAddress().replaceAll(":", "") : "";

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                                // obj[0] to obj[2] are the Integer year, month and day, and obj[4]
                                // is the list of sleep segments.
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

                                // Each segment map needs an Integer "mode" and Long "beginTime"
                                // and "endTime" values.
                                ArrayList<HashMap<String, Object>> sleepList = (ArrayList<HashMap<String, Object>>) obj[4];

                                long lastBeginTime = 0;
                                // offsetDay is local to one response, so each sleep response
                                // decides its own day shift from scratch.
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

                                    // This maps the sleep mode to the value stored in the first
                                    // data column: mode 0 becomes 31, 1 becomes 11 and 2 becomes
                                    // 0. Any other mode keeps the default 30.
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

                                    // The band's beginTime and endTime are epoch seconds. Integer
                                    // division by 60 truncates them to whole minutes, so a
                                    // trailing partial minute is dropped. For example, begin 3600
                                    // and end 3750 give minutes 60 and 62, which means two rows at
                                    // seconds 3600 and 3660.
                                    long minute = sBeginTime / 60;
                                    long iend = sEndTime / 60;

                                    // one sport_history record per sleep minute
                                    long lastBeginTimeOfCurrRun = lastBeginTime;
                                    // One row is written per whole minute in [begin, end). When
                                    // endTime is not at least one full minute after beginTime, the
                                    // segment writes nothing.
                                    for (int minuteStep = 0; minuteStep < iend - minute; minuteStep++) {
                                        Date beginTime = new Date((minuteStep * 60 + sBeginTime) * 1000L);

                                        calendar.setTime(beginTime);
                                        int beginTimeHour = calendar.get(Calendar.HOUR_OF_DAY);
                                        // The day shift fires only on the first minute of the
                                        // first segment. At that point lastBeginTimeOfCurrRun
                                        // still holds lastBeginTime, which starts at 0, so only
                                        // the before-noon test can fire. Once offsetDay is 1, it
                                        // stays 1 for every later minute and segment of this
                                        // response.
                                        if ((i == 0 && minuteStep == 0) && (beginTimeHour < 12 || lastBeginTimeOfCurrRun > beginTime.getTime())) {
                                            // first begin time
                                            offsetDay = 1;
                                        }
                                        // Every stored minute is moved by offsetDay days. For
                                        // example, if the first segment starts at 01:30 local
                                        // time, the 01:30 row and all rows after it are stored one
                                        // calendar day later than the band reported.
                                        calendar.add(Calendar.DAY_OF_YEAR, offsetDay);

                                        beginTime = calendar.getTime();

                                        lastBeginTimeOfCurrRun = beginTime.getTime();

                                        String recordBeginDate = sdf.format(beginTime);
                                        logContentE(TAG, "history_sleep recordBeginDate = " + recordBeginDate + ", sleep mode = " + sleepMode);
                                        // Sleep rows pass 1024 where step rows pass 1, which keeps
                                        // the two row kinds apart in the same table. The timestamp
                                        // is the day-shifted minute in epoch seconds.
                                        IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, userId, deviceAddress, distinctValue, 0, 0, 0, zoneOffset,
                                                beginTime.getTime() / 1000L, 1024, recordBeginDate, curDeviceType);
                                    }
                                    // The last stored minute of this segment is carried into the
                                    // next segment's lastBeginTimeOfCurrRun.
                                    lastBeginTime = lastBeginTimeOfCurrRun;
                                }
                            }
                            // Heart history is requested after every sleep response, empty or not,
                            // which continues the step → sleep → heart chain.
                            syn_historyHeart();
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    case -93: {
                        // history step
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            String zoneOffset = new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                            // User id and address are read before the empty check because the
                            // empty path also persists the cursor.
                            String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
                            BleDeviceItem currDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
                            String deviceAddress = "";
                            if (currDeviceItem.getBleDeviceAddress() != null) {
                                deviceAddress = currDeviceItem.getBleDeviceAddress().replaceAll(":", "");
                            }

                            if (obj[0] instanceof String && ((String) obj[0]).equals("")) {
                                logContentE(TAG, getString(R.string.data_empty));
                                builder.append("the data is empty");

                                // If no step data comes back, the cursor moves forward one day but
                                // never past now. For example, with the cursor at T and now at
                                // T+10h, T+24h is capped to T+10h.
                                lastReadTimeMillis = lastReadTimeMillis + 24 * 60 * 60 * 1000L;
                                Date now = new Date();
                                if (lastReadTimeMillis > now.getTime()) {
                                    lastReadTimeMillis = now.getTime();
                                }
                                logContentI(TAG, "syn_historyStep rsp " + lastReadTimeMillis);

                                // The key is built per user and per address, e.g.
                                // "User_42_Mac_AABBCCDDEEFF_Last_Read_Band_Data_Time_KCT".
                                // Changing this format orphans the stored cursors.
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

                                    // Step rows are hourly, so minutes and seconds are always
                                    // written as zero.
                                    String recordBeginDate = String.format("%04d-%02d-%02d %02d:00:00",
                                            runYear, runMonth, runDay, runHour);
                                    logContentI(TAG, "recordBeginDate: " + recordBeginDate);

                                    try {
                                        Date beginTime = sdf.parse(recordBeginDate);

                                        double distanceDelta = 0;
                                        double calorieDelta = 0;
                                        int stepDelta = 0;
                                        int totalStep = step;

                                        // the band reports running totals; store the delta to the previous hour
                                        if (runStep > 0) {
                                            distanceDelta = distanceReal - distance;
                                            calorieDelta = calorieReal - calorie;

                                            // The band reports running totals, so each stored hour
                                            // is the difference to the previous non-zero hour. For
                                            // example, step totals 100, 0, 300 store 100, 0 and
                                            // 200; distances 0.5, 0, 1.25 km store 500, 0 and 750
                                            // metres.
                                            stepDelta = runStep - step;
                                            totalStep = runStep;
                                        } else {
                                            // If an hour has zero steps, its delta stays 0 and the
                                            // previous totals are kept. This way the next non-zero
                                            // hour is compared against the last non-zero hour
                                            // instead of against zero.
                                            calorieReal = calorie;
                                            distanceReal = distance;
                                        }

                                        // The cursor becomes the start of the following hour.
                                        // Because it is persisted after every hour, an interrupted
                                        // sync resumes after the last stored hour instead of
                                        // re-reading the whole day.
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

                                        // Step deltas are stored with distance and calorie in
                                        // thousandths, kind 1, and the hour start as epoch
                                        // seconds.
                                        IBraceletplusSQLiteHelper.addSportHistoryData(iBraceletplusHelper, userId, deviceAddress, stepDelta, (int) (distanceDelta * 1000.0), (int) (1000.0 * calorieDelta), 0, zoneOffset,
                                                beginTime.getTime() / 1000L, 1, recordBeginDate, curDeviceType);

                                        // This broadcast carries runStep, the band's running
                                        // total, not the per-hour delta stored in the database.
                                        Intent intent4 = new Intent("hamafit.ACTION_NOTIFY_BLE_SYNC_STEP_GoogleFit");
                                        intent4.putExtra("step", runStep);
                                        intent4.putExtra("timemillis", beginTime.getTime());
                                        sendBroadcast(intent4);

                                        // These totals become the baseline for the next hour. On a
                                        // zero-step hour they are unchanged, because calorieReal
                                        // and distanceReal were reset to the previous totals
                                        // above.
                                        step = totalStep;
                                        calorie = calorieReal;
                                        distance = distanceReal;
                                    } catch (ParseException e) {
                                        logContentI(TAG, "recordBeginDate exception : " + e.toString());
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Sleep history is requested after every step response, including an
                            // empty one. Together with syn_historyHeart() in the sleep branch,
                            // this chains step, then sleep, then heart.
                            syn_historySleep();
                        }
                    }
                    break;
                    case -92: {
                        // history heart rate
                        if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                            logContentI(TAG, "syn_historyHeart rsp");
                            StringBuilder builder = new StringBuilder("BLE_COMMAND_a2d_synData_pack response\n\n");
                            if (obj[0] instanceof String && ((String) obj[0]).equals("")) {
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
                                    // in the phone's default time zone. The stored value is epoch
                                    // seconds.
                                    String recordDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                                            heartYear, heartMonth, heartDay, heartHour, heartMinute, heartSecond);

                                    try {
                                        Date beginTime = sdf.parse(recordDate);

                                        // Each heart value is stored with its band time as epoch
                                        // seconds.
                                        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(iBraceletplusHelper,
                                                heart, 0.0F, beginTime.getTime() / 1000L, 1, userId,
                                                deviceAddress);

                                        // The Google Fit broadcast carries the same beats per
                                        // minute and time as the stored row.
                                        Intent intent2 = new Intent("hamafit.ACTION_NOTIFY_BLE_SYNC_HEART_GoogleFit");
                                        intent2.putExtra("bpm", heart);
                                        intent2.putExtra("timemillis", beginTime.getTime());
                                        sendBroadcast(intent2);
                                    } catch (ParseException e) {
                                        // If a row's date cannot be parsed, only that row is
                                        // dropped; the rest of the list is still stored.
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The runnable is removed and re-posted on every heart-history
                            // response. It therefore runs only after 5 s pass with no further
                            // heart response, once per batch. The handler must be assigned before
                            // this branch runs.
                            if (actionAfterHeartrateHandler != null) {
                                actionAfterHeartrateHandler.removeCallbacks(actionAfterHeartrateRunnable);
                            }
                            actionAfterHeartrateHandler.postDelayed(actionAfterHeartrateRunnable, 5 * 1000L);
                        }
                    }
                    break;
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
                                    // startSec and endSec are optional in this payload; when
                                    // absent they default to 0 and are left out of the text.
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

                                // The start time is built from the band's local fields in the
                                // phone's default time zone. Milliseconds are cleared so the same
                                // fields always yield the same runningId.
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
                                // runningId is "<startMillis>_<userId>_<address>", e.g.
                                // "1000_u1_AABBCCDDEEFF". The summary row and every detail row
                                // share it.
                                String runningId = String.valueOf(startTimeMillis) + "_" + userId + "_" + deviceAddress;
                                int sportType = translateKCTBandSportType(type);
                                IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper,
                                        runningId, recordDate, sportType, sportTime, sportDistance, sportStep, sportCalorie,
                                        avgPace, 1, deviceAddress, userId);

                                ArrayList<String> gpsList = (ArrayList<String>) map.get("gpsList");
                                builder.append("------------------------------\n");
                                // A null or empty GPS list takes the three-point heart-rate path
                                // below instead.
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
                                            // The tests run in this order: first, then last, then
                                            // middle. For example, 5 points store min at index 0,
                                            // average at index 2 and max at index 4, and 0 at
                                            // indexes 1 and 3. With one point only min is stored;
                                            // with two points min and max are stored and no
                                            // average.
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
                                    // sportTime is in seconds. For example, 1800 s gives 1,800,000
                                    // ms, so the average lands 900,000 ms after the start and the
                                    // max at the end. The int product stays in range for sportTime
                                    // up to 2,147,483 seconds.
                                    int sportTimeMillis = sportTime * 1000;
                                    IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                            runningId, 0.0, 0.0, 0.0F, 0.0, 0, 0.0F, avgHeart, 0.0F, userId, deviceAddress,
                                            startTimeMillis + sportTimeMillis / 2);
                                    IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(iBraceletplusHelper,
                                            runningId, 0.0, 0.0, 0.0F, 0.0, 0, 0.0F, maxHeart, 0.0F, userId, deviceAddress,
                                            startTimeMillis + sportTimeMillis);
                                }

                                // The heart list key is read exactly as spelled here, for this
                                // payload as well.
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
                            // As in the other sport branch, the finish broadcasts are sent even
                            // for empty or unrecognised payloads.
                            sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                            sendBroadcast(new Intent("ACTION_NOTIFY_BLE_SYNC_SPORT_DATA_FINISH"));
                            EventBus.getDefault().post(new MessageEvent("rsp_info", builder.toString()));
                        }
                    }
                    break;
                    case 69: {
                        if (obj != null && obj.length > 0) {
                            // Code 0 means bind succeeded and any other code means it failed. An
                            // empty or null payload logs only the generic response text.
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
                    // Codes 70 and 71 both open the camera capture, and 72 closes it.
                    case 70:
                    case 71:
                        capturePicture(true);
                        logContentE(TAG, getString(R.string.take_photo));
                        break;
                    case 72:
                        capturePicture(false);
                        logContentE(TAG, getString(R.string.take_photo_close));
                        break;
                    case 18219520: {
                        // An empty String payload is the error marker. Otherwise four values are
                        // required: three Booleans, then the current dial id.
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
                            // Both lists must be primitive int[] arrays; an Integer[] or a List
                            // throws ClassCastException.
                            final int[] presetList = (int[]) obj[3];
                            final int[] customList = (int[]) obj[4];

                            StringBuilder builder = new StringBuilder();
                            builder.append("[");
                            String spliter = "";
                            for (int preset : presetList) {
                                builder.append(spliter);
                                // Each id is printed as lowercase hex, so [1,255] becomes
                                // "[0x1,0xff]".
                                builder.append("0x" + Integer.toHexString(preset));
                                spliter = ",";
                            }
                            builder.append("]");
                            String presetListString = builder.toString();

                            // setLength(0) empties the builder so the custom list reuses it
                            // without the preset text.
                            builder.setLength(0);
                            builder.append("[");
                            spliter = "";
                            for (int custom : customList) {
                                builder.append(spliter);
                                builder.append("0x" + Integer.toHexString(custom));
                                spliter = ",";
                            }
                            builder.append("]");
                            String customPresetListString = builder.toString();


                            logContentE(TAG, "InquireCurrentStatusResponse: numberOfCustomDialRoom: "
                                    + numberOfCustomDialRoom
                                    + ", numberOfPresetDialRoom: " + numberOfPresetDialRoom
                                    + ", numberOfUsedCustomDialRoom: " + numberOfUsedCustomDialRoom
                                    + ", presetList: " + presetListString
                                    + ", customList: " + customPresetListString);

                            EventBus.getDefault().post(new Event.CustomClockDial.InquireCurrentListResponse(
                                    numberOfCustomDialRoom, numberOfPresetDialRoom, numberOfUsedCustomDialRoom, presetList, customList));
                        }
                    }
                    break;
                    case 18219522: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            // Six values are required in order; freeSpace must be a Long.
                            final int magic = (Integer) obj[0];
                            final int supportVersion = (Integer) obj[1];
                            final int lcdWidth = (Integer) obj[2];
                            final int lcdHeight = (Integer) obj[3];
                            final int colorMode = (Integer) obj[4];
                            // freeSpace is the only Long in this payload; the other values are
                            // Integers.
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
                    case 18220032: {
                        if (obj[0] instanceof String && ((String) obj[0]).isEmpty()) {
                            logContentE(TAG, "InquireCompatInfoResponse: error!");
                        } else {
                            // The four status replies that follow share the same log text. Only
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
                            // Every config value must be a String or null; a missing key prints
                            // "null" in both the log and the text.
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
                            int packSum = (Integer) obj[0];
                            int packIndex = (Integer) obj[1];
                            boolean success = (Boolean) obj[2];
                            long offset = 0L;
                            // offset, compression mode and block size are optional trailing
                            // elements and default to 0 when the payload is shorter.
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
                    case 4: {
                        // All three values are required; a shorter or null payload is dropped
                        // without an event.
                        if (obj != null && obj.length >= 3) {
                            final int pack_sum = (Integer) obj[0];
                            final int pack_index = (Integer) obj[1];
                            boolean success = (Boolean) obj[2];

                            logContentE(TAG, "flash write response: pack_sum: " + pack_sum + ", pack_index: " + pack_index +
                                    ", success: " + success);

                            EventBus.getDefault().post(new Event.FlashCommand.WriteResponse(pack_sum, pack_index, success));
                        }
                    }
                    break;
                    case 6: {
                        // Both values are required; a shorter or null payload posts nothing.
                        if (obj != null && obj.length >= 2) {
                            int flashType = (Integer) obj[0];
                            int version = (Integer) obj[1];

                            logContentE(TAG, "flash type: " + flashType + ", version: " + version);

                            EventBus.getDefault().post(new Event.FlashCommand.InquireDataVersionResponse(
                                    flashType, version));
                        }
                    }
                    break;
                    // Unknown request codes are ignored.
                    default:
                        break;
                }
            }
        }
    };
}
