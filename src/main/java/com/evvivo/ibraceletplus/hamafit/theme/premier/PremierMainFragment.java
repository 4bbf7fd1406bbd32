/*
 * Shows a wearable band's daily totals for steps, distance and calories, the previous night's
 * sleep ring, and the latest heart-rate, temperature, blood-pressure and blood-oxygen readings,
 * and lets the user start and stop those health tests. onCreateView reads the user id, device
 * address and cached values through the SQLite helper, registers three broadcast receivers, finds
 * the views and draws the first values. Broadcasts from the Bluetooth service then drive every
 * refresh: running-data events rerun OnNotifyRunningData, sensor readings pass through
 * calcDataHandler to the round views and the database, and switch replies or device events flip
 * the four test flags. The four flags and the static sensor_type are the shared state that tab
 * clicks, disconnects and onDestroy read to stop a running test. onResume starts a 4-second loop
 * that asks BluetoothLeService for current data, onPause stops it, and onDetach unregisters the
 * receivers.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.OtaActivity;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.SyncDataActivity;
import com.evvivo.ibraceletplus.hamafit.utils.Constants;
import com.evvivo.ibraceletplus.hamafit.utils.LoadingDialog;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SleepItem;
import com.evvivo.ibraceletplus.hamafit.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.hamafit.widget.DrawCG;
import com.evvivo.ibraceletplus.hamafit.widget.SportAttr;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.command.BLEBluetoothManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.imid.view.PullScrollView;
import me.imid.view.StepRoundView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one onClick method serves every tab and both halves of
 * the sport/sleep switch wired in initUI. The four measurement buttons use their own anonymous
 * listeners instead.
 */
public class PremierMainFragment extends Fragment implements View.OnClickListener {

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    protected static final String TAG = "PremierMainFragment";
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    protected boolean isSleep = false;
    protected int curType = 1;
    /**
     * The static bitmaps are shared by every instance of the class. Inside this class they are
     * only read or replaced through the static accessors further down, and nothing here loads
     * them.
     */
    private static Bitmap ring_base_bmp = null;
    /**
     * Holds the default device type until initUI or initSleepChart reads the stored device's type.
     * SdkUtil.isKCTDevice on this value chooses between the KCT SDK path and the
     * BluetoothLeService path in almost every method.
     */
    private String curDeviceType = "xMan";
    /**
     * Created in onCreateView. While it is still null, onResume does not start the sync loop, and
     * a running syncCurDataRunnable does not repost itself.
     */
    private Handler syncCurDataHandler = null;
    private static Bitmap small_ring_base_bmp = null;
    private static Bitmap main_item_normal_bmp = null;
    private static Bitmap main_item_selected_bmp = null;
    private static Bitmap main_item_running_bmp = null;
    private static Bitmap main_item_sleep_bmp = null;
    private static Bitmap main_item_friend_bmp = null;
    private static Bitmap main_item_health_bmp = null;
    private static Bitmap ring_sleep_base_bmp = null;
    private static Bitmap ring_sleep_action_bmp = null;
    private static Bitmap ring_sleep_mode_bmp = null;
    private static Bitmap ring_edit_goal_bmp = null;
    private static Paint mRingBmpPaint;
    private static Bitmap ring_sleep_action_sleeping_bmp = null;
    private PremierMainActivity mainActivity = null;
    private View mRootView;

    private Handler autoSyncHandler = new Handler();
    /**
     * Polling loop. Each run sends a "syncCurData" command to BluetoothLeService and then reposts
     * itself 4 seconds later, so once onResume starts it, it keeps running until onPause removes
     * it.
     */
    Runnable syncCurDataRunnable = new Runnable() {
        @Override
        public void run() {
            Intent bindIntent = new Intent(mainActivity, BluetoothLeService.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("cmd", "syncCurData");
            bindIntent.putExtras(mBundle);
            bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startService(bindIntent);

            if (syncCurDataHandler != null) {
                syncCurDataHandler.postDelayed(this, 4 * 1000);
            }
        }
    };
    /**
     * The stored device address with every ':' removed, or empty when no device is stored.
     * Together with uid it keys the per-user, per-device records.
     */
    private String macid = "";
    private String uid = "";
    /**
     * Today's totals from recorded running sessions, summed by initSport. OnNotifyRunningData adds
     * them on top of the band's counts for non-KCT devices only. sportCalorie is kept in
     * thousandths until it is divided by 1000.
     */
    private int sportStep = 0;
    private int sportDistance = 0;
    private int sportCalorie = 0;
    /**
     * Set by syn_historyStep to the start of the history window it asks the KCT device for.
     */
    private long curStartSyncHistoryDatetime = 0;
    private TextView tvConnectState;
    private ImageView ivBattery;
    private DrawCG mBatteryDrawCG;
    private double dCurBatteryProgress;
    private String curDate;
    /**
     * The yyyy-MM-dd day key. curDate is formatted with it, isToday compares in the same form, and
     * initSport matches running-history keys against it by prefix.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private AlertDialog showingDialog = null;
    private LoadingDialog operatingDialog;
    /**
     * Milliseconds of the last band-data read. A value of 0 means nothing has been read yet, which
     * syn_historyStep treats specially.
     */
    private long lastReadTimeMillis = 0l;
    private long expiredSyncHistoryDataHours;
    /**
     * Formats the start time sent inside the KCT data-sync command, for example
     * yyyy-MM-dd-HH-mm-ss.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    /**
     * Main receiver for service broadcasts, registered in onCreateView and unregistered in
     * onDetach. Dynamically registered receivers run on the main thread, so the handlers below can
     * update views directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("INTEXFITRIST.RUNNINGDATA_BROADCAST")) {
                OnNotifyRunningData();
            } else if (action.equals("INTEXFITRIST.BLESTATECHANGED_BROADCAST")) {
                int nState = intent.getIntExtra("state", 0);
                onNotifyBleState(nState);
            } else if (action.equals("INTEXFITRIST.WEATHER_DATA_3")) {
            } else if (action.equals("INTEXFITRIST.RSSIDATA_BROADCAST")) {
                int rssi = intent.getIntExtra("rssi", 0);
                onNotifyBleRssi(rssi);
            } else if (action.equals("INTEXFITRIST.BATTERYDATA_BROADCAST")) {
                int battery = intent.getIntExtra("battery", 0);
                // The battery level is cached under temp_battery_value so that onCreateView can
                // redraw the icon before the next battery broadcast arrives.
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(battery));
                onNotifyBatteryData(battery);
            } else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE")) {
                int errorCode = intent.getIntExtra("error_code", 200);
                onNotifyAuthDevice(errorCode);
            } else if (action.equals("pulzz.autoSyncAfterSetdeviceTime")) {
                if (!isSetDeviceTimeout) {
                    autoSyncHandler.post(autoSyncRunnableSetTimeSuccess);
                    isSetDevicetimesuccess = true;
                }
            } else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                // A newly reported device version can change which tabs apply, so tab visibility
                // is recomputed.
                initShowView();
            } else if(action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage")){
                int error_code = intent.getIntExtra("errorCode", 0);
                newServerFwVer = intent.getStringExtra("firmwareVer");
                String nServerFwVerSub ="";
                char[] chfw = newServerFwVer.toCharArray();
                for (int i = 9; i < chfw.length; i++){
                    nServerFwVerSub += String.valueOf((int)chfw[i]);
                }
                intent.getStringExtra("url");
                String nFwVerSub ="";
                // Precondition: fwVer must already hold the device version here, because its field
                // starts as null.
                chfw = fwVer.toCharArray();
                for (int i = 9; i < chfw.length; i++){
                    nFwVerSub += String.valueOf((int)chfw[i]);
                }
                int nServerFwVer = 0;
                int nFwVer = 0;
                // A failed parse, including a concatenation too long for an int, leaves that side
                // at 0. A failed server value therefore never shows the dialog, while a failed
                // device value makes any positive server value look newer.
                try {
                    nServerFwVer = Integer.valueOf(nServerFwVerSub);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    nFwVer = Integer.valueOf(nFwVerSub);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // firmwareUpgradeHandler always puts errorCode 0, and a missing extra also reads
                // as 0.
                if (error_code == 0) {
                    if (nServerFwVer > nFwVer) {
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(R.string.app_info)
                                .setMessage(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), newServerFwVer))
                                .setPositiveButton(R.string.action_upgrade, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent = new Intent();

                                        intent.setClass(mainActivity, OtaActivity.class);

                                        startActivity(intent);

                                    }
                                })
                                .setNegativeButton(R.string.action_cancel, null)
                                .show();

                    }
                }
            }
        }
    };

    /**
     * The latest heart and temperature readings as strings. calcDataHandler sets them, and
     * saveToDb resets both to "0" after every insert.
     */
    private String Data_Heart = "0";
    private String Data_Temperature = "0";
    /**
     * Handles the measurement lifecycle: success or error replies to a sensor switch requested by
     * startExercise, incoming sensor values, and starts or stops begun on the device itself.
     * Registered in onCreateView and unregistered in onDetach.
     */
    BroadcastReceiver receiver_heart = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Success reply to startExercise. The LoadingDialog that startExercise opened is
            // closed and the flag for the current sensor_type is flipped. A test that was off now
            // shows the stop label and starts its round view unless that view's thread already
            // runs. With no dialog, as for KCT devices where startExercise opens none, nothing
            // changes.
            if (action.equals("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    switch (sensor_type) {
                        case 1:
                            // Stopping a heart or temperature test here only resets the label,
                            // because the button handler has already ended the round view before
                            // sending the stop.
                            if (bHeartStart) {
                                getheartdata.setText(R.string.heart_start_bt);
                            }else {
                                getheartdata.setText(R.string.heart_stop_bt);
                                if (!heartRoundView.getThreadState()){
                                    heartRoundView.startTest();
                                }
                            }
                            bHeartStart = !bHeartStart;
                            break;
                        case 4:
                            if (bBloodPressure) {
                                getBloodpressure.setText(R.string.heart_start_bt);
                                bloodpressureRoundView.endTest();
                            }else {
                                getBloodpressure.setText(R.string.heart_stop_bt);
                                if (!bloodpressureRoundView.getThreadState()){
                                    bloodpressureRoundView.startTest();
                                }

                            }
                            bBloodPressure = !bBloodPressure;
                            break;
                        case 14:
                            if (b_body_temperature_Start) {
                                getTemperaturedata.setText(R.string.heart_start_bt);
                            }else {
                                getTemperaturedata.setText(R.string.heart_stop_bt);
                                if (!temperatureRoundView.getThreadState()){
                                    temperatureRoundView.startTest();
                                }
                            }
                            b_body_temperature_Start = !b_body_temperature_Start;
                            break;
                        case 18:
                            if (bBloodOxygen) {
                                getBloodoxygen.setText(R.string.heart_start_bt);
                                bloodoxygenRoundView.endTest();
                            }else {
                                getBloodoxygen.setText(R.string.heart_stop_bt);
                                if (!bloodoxygenRoundView.getThreadState()){
                                    bloodoxygenRoundView.startTest();
                                }
                            }
                            bBloodOxygen = !bBloodOxygen;
                            break;

                    }

                }

            } else if (action.equals("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR")) {

                // Show Error Dialog
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    // Error reply. The loading dialog is closed, and the error dialog's OK button
                    // sends a new start request for the same sensor_type, which opens another
                    // loading dialog. None of the test flags change on this path.
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.app_info)
                            .setMessage(getResources().getString(R.string.action_switch_sensor_heart_mode_error))
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startExercise(sensor_type, true);
                                }
                            })
                            .show();
                }

            } else if (action.equals("hamafit.ACTION_NOTIFY_SENSOR_DATA")) {
                // The type defaults to 1 (heart rate) when the extra is missing. sensor_type is
                // overwritten with the reported type before the zero check, so even a dropped zero
                // reading changes which type later messages are matched against.
                int currentSensorType = intent.getIntExtra("sensorType", 1);
                int data = intent.getIntExtra("sensorData", 0);
                int dataMin = intent.getIntExtra("sensorDataMin", 0);
                sensor_type = currentSensorType;
                // A zero value is treated as "no reading" and is neither shown nor stored.
                if (data == 0) {
                    return;
                }
                Bundle b = new Bundle();
                b.putInt("sensorData", data);
                b.putInt("sensorDataMin", dataMin);
                // Handed to calcDataHandler as what=2, with the type in obj and the values in the
                // bundle. The handler drops the message if sensor_type has changed by the time it
                // runs.
                Message msg = Message.obtain();
                msg.obj = Integer.valueOf(currentSensorType);
                msg.what = 2;
                msg.setData(b);
                calcDataHandler.sendMessage(msg);
            }
            else if (action.equals("DevcieControlAppHeartSwitch")){
                // Start or stop of a measurement begun on the device. It is ignored while another
                // fragment is current in the activity; when mainActivity is null the check is
                // skipped and the event is applied. Both branches flip the reported type's flag
                // and set its button label. They differ only for heart rate: state 0 also ends the
                // heart round view, while the other branch only relabels it.
                int sensorState = intent.getIntExtra("sensorData", 0);
                int sensorType = intent.getIntExtra("sensorType", 1);
                if (mainActivity != null
                        && !mainActivity.getmCurFragmentName().equalsIgnoreCase("PremierMainFragment")){
                    return;
                }
                if (sensorState == 0) {
                    switch (sensorType) {
                        case 1:
                            if (bHeartStart) {
                                heartRoundView.endTest();
                                getheartdata.setText(R.string.heart_start_bt);
                            }else {
                                getheartdata.setText(R.string.heart_stop_bt);
                            }
                            bHeartStart = !bHeartStart;
                            break;
                        case 4:
                            if (bBloodPressure) {
                                bloodpressureRoundView.endTest();
                                getBloodpressure.setText(R.string.heart_start_bt);
                            }else {
                                getBloodpressure.setText(R.string.heart_stop_bt);
                            }
                            bBloodPressure = !bBloodPressure;
                            break;
                        case 14:
                            if (b_body_temperature_Start) {
                                temperatureRoundView.endTest();
                                getTemperaturedata.setText(R.string.heart_start_bt);
                            }else {
                                getTemperaturedata.setText(R.string.heart_stop_bt);
                            }
                            b_body_temperature_Start = !b_body_temperature_Start;

                            break;
                        case 18:
                            if (bBloodOxygen) {
                                bloodoxygenRoundView.endTest();
                                getBloodoxygen.setText(R.string.heart_start_bt);
                            }else {
                                getBloodoxygen.setText(R.string.heart_stop_bt);
                            }
                            bBloodOxygen = !bBloodOxygen;
                            break;
                    }
                }
                else {
                    switch (sensorType) {
                        case 1:
                            if (bHeartStart) {
                                getheartdata.setText(R.string.heart_start_bt);

                            }else {
                                getheartdata.setText(R.string.heart_stop_bt);
                            }
                            bHeartStart = !bHeartStart;
                            break;
                        case 4:
                            if (bBloodPressure) {
                                bloodpressureRoundView.endTest();
                                getBloodpressure.setText(R.string.heart_start_bt);
                            }else {
                                getBloodpressure.setText(R.string.heart_stop_bt);
                            }
                            bBloodPressure = !bBloodPressure;
                            break;
                        case 14:
                            if (b_body_temperature_Start) {
                                temperatureRoundView.endTest();
                                getTemperaturedata.setText(R.string.heart_start_bt);
                            }else {
                                getTemperaturedata.setText(R.string.heart_stop_bt);
                            }
                            b_body_temperature_Start = !b_body_temperature_Start;
                            break;
                        case 18:
                            if (bBloodOxygen) {
                                bloodoxygenRoundView.endTest();
                                getBloodoxygen.setText(R.string.heart_start_bt);
                            }else {
                                getBloodoxygen.setText(R.string.heart_stop_bt);
                            }
                            bBloodOxygen = !bBloodOxygen;
                            break;
                    }
                }
            }
        }
    };
    /**
     * Main-thread handler that applies one sensor reading: it updates the summary label and unit,
     * draws into the round view when that type's test is active, and stores the value through
     * saveToDb. Only what == 2 does any work; what == 1 is accepted and ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler calcDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String uid = IBraceletplusSQLiteHelper.getRunningData(
                    iBraceletplusHelper, "userid", "");
            BleDeviceItem item = IBraceletplusSQLiteHelper
                    .getBleDeviceInfo(iBraceletplusHelper);
            String macid = "";
            if (item.getBleDeviceAddress() != null) {
                macid = item.getBleDeviceAddress().replaceAll(":", "");
            }

            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    int type = (Integer) msg.obj;
                    Bundle b = msg.getData();
                    int data = b.getInt("sensorData");
                    int dataMin = b.getInt("sensorDataMin");
                    // Readings whose type no longer matches sensor_type are dropped. For example,
                    // a late heart value (type 1) is discarded after the user has switched to
                    // temperature (14).
                    if (sensor_type != type) {
                        return;
                    }
                    switch (type) {
                        case 1:
                            // heart rate
                            Data_Heart = String.valueOf(data);
                            // KCT devices have no heart test button, so their readings are drawn
                            // into the heart ring even while bHeartStart is false.
                            if (bHeartStart || SdkUtil.isKCTDevice(curDeviceType)){
                                heartRoundView.setProgcess(1, data, 220, R.string.heart_rate_history, "BPM", "", R.color.white);
                            }
                            tv_main_heartrate.setText(Data_Heart);
                            tv_main_heartrate_unit.setText("BPM");
                            // Heart rate is stored as data type 1, with the value as the high
                            // field and 0 as the low field.
                            saveToDb(1, Data_Heart, "" + 0);
                            break;
                        case 4:
                            // blood pressure
                            if (bBloodPressure){
                                // One blood-pressure reading completes the test. The ring shows
                                // "high/low", then the test is ended, the label reset and the flag
                                // cleared here instead of waiting for a switch reply. The reading
                                // is stored as data type 17, with data as the high field and
                                // dataMin as the low field.
                                bloodpressureRoundView.setBloodPressureProgcess(4, data + "/" + dataMin, 220,R.string.bloodpressure, "mmHg", "", R.color.white);
                                bloodpressureRoundView.endTest();
                                getBloodpressure.setText(R.string.heart_start_bt);
                                bBloodPressure = false;
                            }
                            tv_main_bloodpressure.setText(data + "/" +dataMin);
                            tv_main_bloodpressure_unit.setText("mmHg");
                            saveToDb(17, String.valueOf(data), String.valueOf(dataMin));

                            break;
                        case 14:
                            // body temperature
                            Data_Temperature = String.valueOf(data);
                            // The temperature ring is only updated during a started temperature
                            // test, but the summary label and the database are always updated.
                            if (b_body_temperature_Start){
                                temperatureRoundView.setProgcess(14, data, 220, R.string.temperature_rate_history, "", "", R.color.white);
                            }
                            // Temperature arrives in tenths of a degree. A value of 365 is
                            // multiplied by 0.1 and printed by decimalFormat as 36.5.
                            tv_main_temperature.setText(decimalFormat.format(Integer.parseInt(Data_Temperature) * 0.1));
                            tv_main_temperature_unit.setText("℃");
                            saveToDb(14, Data_Temperature ,"" + 0);
                            break;
                        case 18:
                            // blood oxygen
                            if (bBloodOxygen){
                                // Blood oxygen is drawn as a "NN%" string on a 100 scale. Unlike
                                // blood pressure, a reading does not end the test.
                                bloodoxygenRoundView.setBloodPressureProgcess(18, data + "%", 100,R.string.bloodoxygen, "SpO2", "", R.color.white);

                            }
                            tv_main_bloodoxygen.setText(data + "%");
                            saveToDb(18, String.valueOf(data), "" + 0);
                            break;
                    }

                    break;
            }
        }
    };
    /**
     * Registered separately in onCreateView. Its branches only log, or do nothing, so refreshing
     * after a version change is left to the main receiver, which also listens for
     * ACTION_NOTIFY_GET_DEVICEVERSION.
     */
    BroadcastReceiver receiver_getdeviceVersion = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION")) {
                if (mainActivity != null
                        && mainActivity.getmCurFragmentName().equalsIgnoreCase("PremierMainFragment")){
                    Log.i("BroadcastReceiver=","get receiver_getdeviceVersion isPremierMainFragment");
                }
            }
            else if (action.equals("INTEXFITRIST.ACTION_SPORT_GET_SUCCESS")) {
                if (mainActivity != null) {
                    if (mainActivity.getmCurFragmentName().equalsIgnoreCase("PremierMainFragment")){
                    }
                }
            }
            else if (action.equals("INTEXFITRIST.ACTION_SPORT_GET_FAILURE")) {
            }

        }
    };
    private PullScrollView pullScrollView;//向下拉刷新
    /**
     * curTestType records the sensor type of the last health tab opened in onClick: 1, 14, 4 or
     * 18.
     */
    @SuppressLint("SimpleDateFormat")
    private int curTestType = 1;
    private LinearLayout change_type_ll,change_sport_ll,change_sleep_ll,main_sport_ll,main_sleep_ll,sleep_type_ll;
    private TextView change_sport_tx,change_sleep_tx,sleep_light_tv,sleep_awake_tv,sleep_deep_tv;
    private ImageView change_sport_iv,change_sleep_iv;
    /**
     * Set by the sport/sleep switch in onClick: true after the sport half is chosen, false after
     * the sleep half.
     */
    private boolean isShowSport = true;
    private TextView tv_main_step_unit,tv_main_distance_unit,tv_main_cal_unit,tv_main_bloodpressure_unit,tv_main_temperature_unit,tv_main_heartrate_unit;
    /**
     * Counts the scan restarts made by mUpdateReceiver after scan timeouts. Restarts stop once it
     * reaches 10.
     */
    protected int otaTryTimes = 0;
    /**
     * True only after initOtaTest has registered mUpdateReceiver. onDetach unregisters it only in
     * that case, because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean bOtaReceiverRegistered = false;
    /**
     * Active only in the update-recovery path started by initOtaTest. It watches scan results for
     * a device advertising the stored otaName, offers to open OtaActivity, and restarts the scan
     * when a scan times out.
     */
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("INTEXFITRIST.SCANDEVICEDATA_BROADCAST")) {
                String device_name = intent.getStringExtra("device_name");
                if (device_name == null) {
                    return;
                }
                // showingDialog is assigned once and never cleared in this class, so the update
                // prompt appears at most once per fragment instance.
                if (showingDialog != null) {
                    return;
                }
                // The expected name comes from the running data value otaName, falling back to
                // CommonAttributes.NORDIC_OTA_NAME. isAdded guards getResources, which throws on a
                // fragment that is not attached.
                if ((device_name.equalsIgnoreCase(IBraceletplusSQLiteHelper
                        .getRunningData(iBraceletplusHelper, "otaName",
                                String.valueOf(CommonAttributes.NORDIC_OTA_NAME)))) && isAdded()) {
                    showingDialog = new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.app_info)
                            .setMessage(
                                    getResources()
                                            .getString(
                                                    R.string.ota_update))
                            .setNegativeButton(
                                    R.string.action_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();

                                    intent.setClass(mainActivity, OtaActivity.class);

                                    startActivity(intent);
                                }
                            })
                            .show();
                }
            }
            else if (action.equals("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT")) {
                // Each timeout, up to 10 in total, stops and restarts the BLE scan on the UI
                // thread, and the counter grows by one inside the posted runnable.
                if (otaTryTimes < 10 && isAdded()) {
                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Log.e("PremierMainFragment", "ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT and continue");
                            otaTryTimes++;
                            mainActivity.scanLeDevice(false);
                            mainActivity.scanLeDevice(true);
                        }
                    });

                }

            }
        }
    };
    private TextView tv_main_step, tv_main_distance, tv_main_cal, tv_main_cal2,tv_main_heartrate,tv_main_sleep,tv_main_bloodpressure,tv_main_temperature,tv_main_bloodoxygen;//步数，公里，卡路里
    private ImageView iv_main_step, iv_main_distance, iv_main_cal,iv_main_cal2,iv_main_heartrate,iv_main_sleep,iv_main_bloodpressure,iv_main_temperature,iv_main_bloodoxygen;
    private RelativeLayout ll_bg,sleep_layout;
    private LinearLayout ll_main_tab_step, ll_main_tab_distance, ll_main_tab_cal,ll_main_tab_cal2, ll_main_tab_heartrate, ll_main_tab_sleep,ll_main_tab_bloodpressure,ll_main_tab_temperature,ll_main_tab_bloodoxygen;

    /**
     * Initial totals computed in initUI from cached running data. OnNotifyRunningData computes its
     * own values later and does not update these fields.
     */
    private int nTodayStepCount;
    private int nTodayDistanceCount;
    private int nTodayCalorieCount;
    /**
     * The sleep ring chart, filled by initSleepChart for the night ending on curDate.
     */
    private DupSleepTasksView mSleepTasksView;
    /**
     * newServerFwVer is written by the firmware-version broadcast; fwVer is the device version it
     * is compared with.
     */
    protected String newServerFwVer;
    protected String fwVer = null;
    protected String fwProjectCode;
    protected String hwVer;
    /**
     * Receives the server reply from firmwareUpgradeRunnable on the looper of the thread that
     * created the fragment. It reads updateInfo.versionCode and updateInfo.fwUrl from the JSON and
     * rebroadcasts them with errorCode 0 so the main receiver can compare versions. An empty or
     * malformed reply throws JSONException, which is only logged, so no broadcast is sent.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = data.getString("result");
            try {
                JSONObject jsonObj;
                jsonObj = new JSONObject(result);
                JSONObject upgradeInfo = jsonObj.getJSONObject("updateInfo");
                // The (String) casts fail with ClassCastException if the JSON holds numbers, and
                // the general catch below swallows that.
                String versionCode = (String) upgradeInfo.get("versionCode");
                String url = (String) upgradeInfo.get("fwUrl");
                Intent it = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
                it.putExtra("errorCode", 0);
                it.putExtra("firmwareVer", versionCode);
                it.putExtra("url", url);
                mainActivity.sendBroadcast(it);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();

            }
            return true;
        }
    });
    /**
     * Fallback for the set-time step. If no success broadcast has arrived by the time it runs, it
     * marks the timeout, which makes later success broadcasts ignored, and starts a manual history
     * sync.
     */
    Runnable autoSyncRunnable = new Runnable() {
        @Override
        public void run() {
            if (isSetDevicetimesuccess){
                return;
            }
            isSetDeviceTimeout = true;
            mainActivity.syncHistoryDataManual(true);
        }
    };
    /**
     * Shared by the main receiver and autoSyncRunnable, which decide between them which path runs.
     * Neither flag is reset in this class.
     */
    private boolean isSetDeviceTimeout = false;
    private boolean isSetDevicetimesuccess = false;
    /**
     * The last BLE state, taken from broadcasts or from PremierMainActivity.getBleState(). States
     * 0 and 1 (disconnected and connecting, in onNotifyBleState's labels) block refreshes and
     * tests.
     */
    private int bleConnectState = 0;
    /**
     * Posted when setting the device time succeeds. Its body is empty, so success only records the
     * flag.
     */
    Runnable autoSyncRunnableSetTimeSuccess = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Selects which daily metric the large step ring shows. Tab clicks change it and
     * OnNotifyRunningData reads it.
     */
    protected Integer curSportFlag = SportAttr.SPORT_FLAG_STEP;
    private StepRoundView stepRoundView, heartRoundView,temperatureRoundView,bloodpressureRoundView,bloodoxygenRoundView;
    private Button getheartdata,getTemperaturedata,getBloodpressure,getBloodoxygen;
    LayoutInflater mInflater;
    private ImageView arrowImg;
    private TextView tipsTxt;
    private Handler handler;
    /**
     * Static, so it is shared by all instances and survives re-creation of the fragment. It holds
     * the sensor of the most recent test request or reading (1 heart rate, 4 blood pressure, 14
     * body temperature, 18 blood oxygen), and stop requests, switch replies and incoming readings
     * all act on it.
     */
    private static int sensor_type = 1;
    /**
     * Each flag is true while that test runs. Switch replies, device events, blood-pressure
     * results and disconnects flip it; the buttons only send requests.
     */
    private boolean bHeartStart = false;//开始心率检测或者结束
    private boolean b_body_temperature_Start = false;//开始体温检测或者结束
    private boolean bBloodPressure = false;//开始血压检测测或者结束
    private boolean bBloodOxygen = false;//开始血氧检测或者结束

    /**
     * Static accessors for the shared bitmaps and paint. Nothing in this class assigns
     * ring_base_bmp, ring_sleep_base_bmp, small_ring_base_bmp, the two item bitmaps or
     * mRingBmpPaint, so these getters return whatever was set elsewhere or null.
     */
    public static Bitmap getRingBmp() {
        return ring_base_bmp;
    }

    public static Bitmap getRingSleepBmp() {
        return ring_sleep_base_bmp;
    }

    public static Bitmap getSmallRingBmp() {
        return small_ring_base_bmp;
    }


    public static Bitmap getMainItemNormalBmp() {
        return main_item_normal_bmp;
    }

    public static Bitmap getMainItemSelectedBmp() {
        return main_item_selected_bmp;
    }

    public static Paint getRingBmpPaint() {
        return mRingBmpPaint;
    }

    public static Bitmap getMain_item_running_bmp() {
        return main_item_running_bmp;
    }

    public static void setMain_item_running_bmp(Bitmap main_item_running_bmp) {
        PremierMainFragment.main_item_running_bmp = main_item_running_bmp;
    }

    public static Bitmap getMain_item_sleep_bmp() {
        return main_item_sleep_bmp;
    }

    public static void setMain_item_sleep_bmp(Bitmap main_item_sleep_bmp) {
        PremierMainFragment.main_item_sleep_bmp = main_item_sleep_bmp;
    }

    public static Bitmap getMain_item_friend_bmp() {
        return main_item_friend_bmp;
    }

    public static void setMain_item_friend_bmp(Bitmap main_item_friend_bmp) {
        PremierMainFragment.main_item_friend_bmp = main_item_friend_bmp;
    }

    public static Bitmap getMain_item_health_bmp() {
        return main_item_health_bmp;
    }

    public static void setMain_item_health_bmp(Bitmap main_item_health_bmp) {
        PremierMainFragment.main_item_health_bmp = main_item_health_bmp;
    }

    public static Bitmap getRing_sleep_action_bmp() {
        return ring_sleep_action_bmp;
    }

    public static void setRing_sleep_action_bmp(Bitmap ring_sleep_action_bmp) {
        PremierMainFragment.ring_sleep_action_bmp = ring_sleep_action_bmp;
    }

    public static Bitmap getRing_sleep_mode_bmp() {
        return ring_sleep_mode_bmp;
    }

    public static void setRing_sleep_mode_bmp(Bitmap ring_sleep_mode_bmp) {
        PremierMainFragment.ring_sleep_mode_bmp = ring_sleep_mode_bmp;
    }

    public static Bitmap getRing_edit_goal_bmp() {
        return ring_edit_goal_bmp;
    }

    public static void setRing_edit_goal_bmp(Bitmap ring_edit_goal_bmp) {
        PremierMainFragment.ring_edit_goal_bmp = ring_edit_goal_bmp;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PremierMainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the screen in a fixed order: stored identity and device, receivers, round views,
     * initUI (which draws into the round views, so they must be found first), initSport before
     * OnNotifyRunningData (so session totals are included), initShowView, initOtaTest, and finally
     * pull-to-refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mainActivity = (PremierMainActivity) getActivity();
        // Without an activity the fragment gets no view, and none of the fields below are set.
        if (mainActivity == null) {
            return null;
        }
        // Creating this handler is what allows onResume to start the 4-second sync loop.
        syncCurDataHandler = new Handler();
        iBraceletplusHelper = BleFragmentActivity.iBraceletplusHelper;
        // Sleeping_Mode is stored as the text "true" or "false". When it is true, only a toast is
        // shown and the view is still built normally.
        String isInSleepingMode = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Sleeping_Mode", String.valueOf(false));
        if(Boolean.valueOf(isInSleepingMode) == true){
            enterSleepingMode();
        }

        mRootView = inflater.inflate(R.layout.fragment_main_premier, container, false);

        curDate = sdf.format(new Date());
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        final BleDeviceItem item = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(iBraceletplusHelper);
        if (item.getBleDeviceAddress() != null ) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
        }

        //register the receiver
        IntentFilter mIntf = new IntentFilter();
        mIntf.addAction("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");
        mIntf.addAction("INTEXFITRIST.ACTION_SPORT_GET_SUCCESS");
        mIntf.addAction("INTEXFITRIST.ACTION_SPORT_GET_FAILURE");
        mainActivity.registerReceiver(receiver_getdeviceVersion, mIntf);

        // Shows the last cached battery level before any battery broadcast arrives. The stored
        // value must be numeric, because Integer.valueOf throws otherwise.
        onNotifyBatteryData(Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "temp_battery_value", String.valueOf(0))));

        mIntf = new IntentFilter();
        mIntf.addAction("INTEXFITRIST.RUNNINGDATA_BROADCAST");
        mIntf.addAction("INTEXFITRIST.BATTERYDATA_BROADCAST");
        mIntf.addAction("INTEXFITRIST.BLESTATECHANGED_BROADCAST");
        mIntf.addAction("INTEXFITRIST.WEATHER_DATA_3");
        mIntf.addAction("INTEXFITRIST.RSSIDATA_BROADCAST");
        mIntf.addAction("INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE");
        mIntf.addAction("pulzz.autoSyncAfterSetdeviceTime");
        mIntf.addAction("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");

        // ACTION_NOTIFY_GET_DEVICEVERSION is also in receiver_getdeviceVersion's filter, so each
        // such broadcast reaches both receivers, and only this one refreshes the tabs.
        mainActivity.registerReceiver(receiver,mIntf);

        mIntf = new IntentFilter();
        mIntf.addAction("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS");
        mIntf.addAction("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR");
        mIntf.addAction("hamafit.ACTION_NOTIFY_SENSOR_DATA");
        mIntf.addAction("DevcieControlAppHeartSwitch");
        mainActivity.registerReceiver(receiver_heart, mIntf);


        // The round views are found before initUI because initUI draws the stored readings into
        // them.
        stepRoundView = mRootView.findViewById(R.id.stepRoundView);
        heartRoundView = mRootView.findViewById(R.id.heaertRoundView);
        temperatureRoundView = mRootView.findViewById(R.id.temperatureRoundView);
        bloodpressureRoundView = mRootView.findViewById(R.id.bloodpressureRoundView);
        bloodoxygenRoundView = mRootView.findViewById(R.id.bloodoxygenRoundView);

        initUI(mRootView);
        initSport();
        OnNotifyRunningData();
        initShowView();
        initOtaTest();
        handler = new Handler();

        arrowImg = mRootView.findViewById(R.id.head_arrowImageView);
        tipsTxt = mRootView.findViewById(R.id.head_tipsTextView);
        pullScrollView = mRootView.findViewById(R.id.PullScrollView);
        pullScrollView.setParameter(arrowImg, tipsTxt);
        pullScrollView.setNopull(false);//是否允许加头部
        // Pull-to-refresh. The header closes after 300 ms whatever happens next. A nonzero
        // Gear_Auth_Flag or a band in state 0 or 1 shows a dialog and stops. Otherwise
        // SyncDataActivity opens with request code 6 and a history sync starts.
        pullScrollView.setOnRefreshListener(new PullScrollView.onRefreshListener() {
            @Override
            public void refresh() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullScrollView.stopRefresh();
                    }
                }, 300);
                String str = IBraceletplusSQLiteHelper.getRunningData(
                        iBraceletplusHelper,
                        "Gear_Auth_Flag",
                        String.valueOf(0));
                if (Integer.valueOf(str) != 0) {

                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.app_warning)
                            .setMessage(R.string.app_auth_error_499)
                            .setPositiveButton(R.string.action_ok, null).show();
                    return;
                }
                bleConnectState = PremierMainActivity.getBleState();
                if (bleConnectState == 0 || bleConnectState == 1) {

                    new AlertDialog.Builder(mainActivity)
                            .setTitle(R.string.app_info)
                            .setMessage(R.string.app_device_disconnected)
                            .setPositiveButton(R.string.action_ok, null)
                            .show();
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(mainActivity, SyncDataActivity.class);
                startActivityForResult(intent, 6);
                // Uses the device type captured when the view was created: KCT devices sync
                // through the KCT service, and all others through the activity's manual sync.
                if (SdkUtil.isKCTDevice(item.getType())) {
                    //kct
                    CrashApplication.getmKCTBluetoothService().syn_historyStep();
                }else{
                    mainActivity.syncHistoryDataManual(true);
                }
            }
        });
        return mRootView;
    }
    /**
     * Builds and sends a KCT history-sync command, but only when the KCT manager reports connect
     * state 3; otherwise it just logs. The window starts at the last read time truncated to the
     * hour, and may be moved back by the week rule below. The chosen start is also kept in
     * curStartSyncHistoryDatetime.
     */
    private void syn_historyStep() {
        if (KCTBluetoothManager.getInstance().getConnectState() == 3) {
            byte[] curCommand = null;
            String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper
                    , "userid", "");
            BleDeviceItem item = IBraceletplusSQLiteHelper
                    .getBleDeviceInfo(iBraceletplusHelper);
            String macid = "";
            if (item.getBleDeviceAddress() != null) {
                macid = item.getBleDeviceAddress().replaceAll(":", "");
            }


            // The key embeds userid and macid, for example
            // User_u1_Mac_0011_Last_Read_Band_Data_Time_KCT. The value is in milliseconds and
            // defaults to 0.
            String strLastReadTimeMillis = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    String.format("User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", userid, macid), String.valueOf(0));
            lastReadTimeMillis = Long.valueOf(strLastReadTimeMillis);
            // When the per-device value is 0, a value stored under the template key itself is
            // tried next.
            if (lastReadTimeMillis == 0) {
                strLastReadTimeMillis = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                        "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT", String.valueOf(0));
                lastReadTimeMillis = Long.valueOf(strLastReadTimeMillis);
            }
            long crtReadTimeMillis = System.currentTimeMillis();
            Calendar startCalendarTime = Calendar.getInstance();
            startCalendarTime.setTimeInMillis(lastReadTimeMillis);
            startCalendarTime.set(Calendar.MINUTE,0);
            startCalendarTime.set(Calendar.SECOND,0);
            startCalendarTime.set(Calendar.MILLISECOND,0);

            // Integer division by 3,600,000 ms gives whole hours since the last read; for example,
            // 170 h 59 min gives 170. Only more than 168 hours (7*24) resets the window.
            expiredSyncHistoryDataHours = (crtReadTimeMillis - lastReadTimeMillis)/(60*60*1000);
            if (expiredSyncHistoryDataHours > 7*24){
                startCalendarTime.setTimeInMillis(crtReadTimeMillis);
                // A device that was never read (time 0) always lands here, because its age in
                // hours is huge, and it gets the three-day window. Otherwise the window starts at
                // midnight six days back; for example, a read 10 days ago becomes a start six days
                // ago at 00:00, and the age in hours is recomputed from that start.
                if (lastReadTimeMillis == 0) {
                    startCalendarTime.add(Calendar.DATE,-3);
                }else{
                    startCalendarTime.add(Calendar.DATE,-6);
                }
                startCalendarTime.set(Calendar.HOUR_OF_DAY, 0);
                startCalendarTime.set(Calendar.MINUTE, 0);
                startCalendarTime.set(Calendar.SECOND, 0);
                lastReadTimeMillis = startCalendarTime.getTimeInMillis();
                expiredSyncHistoryDataHours = (crtReadTimeMillis - lastReadTimeMillis)/(60*60*1000);
            }
            curStartSyncHistoryDatetime = lastReadTimeMillis;
            Log.i(TAG, "syn_historyStep: " +  simpleDateFormat.format(startCalendarTime.getTime()));
            // Device type 1 gets a data-sync packet carrying the start time in yyyy-MM-dd-HH-mm-ss
            // form. Type 2 gets a burst-run packet that carries no time.
            if (KCTBluetoothManager.getInstance().getDeviceType() == 1) {
                curCommand = BLEBluetoothManager.BLE_COMMAND_a2d_synData_pack(3, simpleDateFormat.format(startCalendarTime.getTime()));
            } else if (KCTBluetoothManager.getInstance().getDeviceType() == 2) {
                curCommand = BLEBluetoothManager.BLE_COMMAND_a2d_sendMTKBurstRun_pack();
            }

            KCTBluetoothManager.getInstance().sendCommand_a2d(curCommand);
        }else {
            Log.i(TAG, getString(R.string.app_device_error_not_available));
        }
    }
    /**
     * Finds all views, shows the last stored reading of each health type, wires the tabs to
     * onClick and the four measurement buttons to their own listeners, and fills today's step,
     * distance and calorie labels from cached values. It must run after the round views are found.
     */
    private void initUI(View v) {

        // The second pattern replaces the first, so values print with grouping and one decimal,
        // for example 36.5 or 1,234.5.
        decimalFormat = new DecimalFormat(",##0"); // 格式化设置
        decimalFormat.applyPattern(",##0.0");

        tv_main_step = v.findViewById(R.id.tv_main_step);
        tv_main_distance = v.findViewById(R.id.tv_main_distance);
        tv_main_cal = v.findViewById(R.id.tv_main_cal);
        tv_main_cal2 = v.findViewById(R.id.tv_main_cal2);
        tv_main_sleep = v.findViewById(R.id.tv_main_sleep);
        tv_main_heartrate = v.findViewById(R.id.tv_main_heartrate);
        tv_main_temperature = v.findViewById(R.id.tv_main_temperature);
        tv_main_bloodpressure = v.findViewById(R.id.tv_main_bloodpressure);
        tv_main_bloodoxygen = v.findViewById(R.id.tv_main_bloodoxygen);
        change_sport_tx = v.findViewById(R.id.change_sport_tx);
        change_sleep_tx = v.findViewById(R.id.change_sleep_tx);
        sleep_deep_tv = v.findViewById(R.id.sleep_deep_tv);
        sleep_light_tv = v.findViewById(R.id.sleep_light_tv);
        sleep_awake_tv = v.findViewById(R.id.sleep_awake_tv);

        tv_main_step_unit = v.findViewById(R.id.tv_main_step_unit);
        tv_main_distance_unit = v.findViewById(R.id.tv_main_distance_unit);
        tv_main_cal_unit = v.findViewById(R.id.tv_main_cal_unit);
        tv_main_heartrate_unit = v.findViewById(R.id.tv_main_heartrate_unit);
        tv_main_temperature_unit = v.findViewById(R.id.tv_main_temperature_unit);
        tv_main_bloodpressure_unit = v.findViewById(R.id.tv_main_bloodpressure_unit);

        String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper
                , "userid", "");
        BleDeviceItem item = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(iBraceletplusHelper);
        String macid = "";
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "") ;
            // curDeviceType only changes when a device address is stored.
            curDeviceType = item.getType();
        }

        sdf.format(new Date());
        // The most recent stored reading per data type for this user and device. Temperature and
        // heart are passed to Integer.parseInt below, so they must be numeric. Blood pressure
        // combines types 4 and 17 into one "high/low" text.
        String Temperature = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper,
                14, userid, macid);
        String heart = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper,
                1, userid, macid);
        String BloodPressure = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo2(iBraceletplusHelper,
                4, 17, userid, macid);
        String BloodOxygen = IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(iBraceletplusHelper,
                18, userid, macid);
        tv_main_temperature.setText(decimalFormat.format(Integer.parseInt(Temperature) * 0.1));
        tv_main_temperature_unit.setText("℃");

        tv_main_heartrate.setText(""+Integer.parseInt(heart));
        tv_main_heartrate_unit.setText("BPM");

        // Any "0/0" inside the text counts as "no pressure reading" and shows "-/-". Likewise,
        // "0%" oxygen shows "--%".
        if (BloodPressure.indexOf("0/0") != -1) {
            BloodPressure = "-/-";
        }
        tv_main_bloodpressure.setText(BloodPressure);
        tv_main_bloodpressure_unit.setText("mmHg");

        if (BloodOxygen.equals("0%")) {
            BloodOxygen = "--%";
        }
        tv_main_bloodoxygen.setText(BloodOxygen);

        temperatureRoundView.setProgcess(14, Integer.parseInt(Temperature), 100, R.string.temperature_rate_history, "", "",R.color.white);
        heartRoundView.setProgcess(1, Integer.parseInt(heart), 220, R.string.heart_rate_history, "BPM", "",R.color.white);
        bloodpressureRoundView.setBloodPressureProgcess(4, BloodPressure, 100, R.string.bloodpressure, "mmHg", "",R.color.white);
        bloodoxygenRoundView.setBloodPressureProgcess(18, BloodOxygen, 100, R.string.bloodoxygen, "SpO2", "",R.color.white);

        iv_main_step = v.findViewById(R.id.iv_main_step);
        iv_main_distance = v.findViewById(R.id.iv_main_distance);
        iv_main_cal = v.findViewById(R.id.iv_main_cal);
        iv_main_cal2 = v.findViewById(R.id.iv_main_cal2);
        iv_main_sleep = v.findViewById(R.id.iv_main_sleep);
        iv_main_heartrate = v.findViewById(R.id.iv_main_heartrate);
        iv_main_temperature = v.findViewById(R.id.iv_main_temperature);
        iv_main_bloodpressure = v.findViewById(R.id.iv_main_bloodpressure);
        iv_main_bloodoxygen = v.findViewById(R.id.iv_main_bloodoxygen);
        change_sport_iv= v.findViewById(R.id.change_sport_iv);
        change_sleep_iv= v.findViewById(R.id.change_sleep_iv);


        ll_bg = v.findViewById(R.id.ll_bg);
        ll_main_tab_step = v.findViewById(R.id.ll_main_tab_step);
        ll_main_tab_distance = v.findViewById(R.id.ll_main_tab_distance);
        ll_main_tab_cal = v.findViewById(R.id.ll_main_tab_cal);
        ll_main_tab_cal2 = v.findViewById(R.id.ll_main_tab_cal2);
        ll_main_tab_sleep = v.findViewById(R.id.ll_main_tab_sleep);
        ll_main_tab_heartrate = v.findViewById(R.id.ll_main_tab_heartrate);
        ll_main_tab_temperature = v.findViewById(R.id.ll_main_tab_temperature);
        ll_main_tab_bloodpressure = v.findViewById(R.id.ll_main_tab_bloodpressure);
        ll_main_tab_bloodoxygen = v.findViewById(R.id.ll_main_tab_bloodoxygen);
        change_type_ll = v.findViewById(R.id.change_type_ll);
        change_sport_ll = v.findViewById(R.id.change_sport_ll);
        change_sleep_ll = v.findViewById(R.id.change_sleep_ll);
        main_sport_ll = v.findViewById(R.id.main_sport_ll);
        main_sleep_ll = v.findViewById(R.id.main_sleep_ll);
        sleep_type_ll = v.findViewById(R.id.sleep_type_ll);
        mSleepTasksView = v.findViewById(R.id.sleep_tasks_view);
        sleep_layout = v.findViewById(R.id.sleep_layout);

        ll_main_tab_step.setOnClickListener(this);
        ll_main_tab_distance.setOnClickListener(this);
        ll_main_tab_cal.setOnClickListener(this);
        ll_main_tab_cal2.setOnClickListener(this);
        ll_main_tab_sleep.setOnClickListener(this);
        ll_main_tab_heartrate.setOnClickListener(this);
        ll_main_tab_temperature.setOnClickListener(this);
        ll_main_tab_bloodpressure.setOnClickListener(this);
        ll_main_tab_bloodoxygen.setOnClickListener(this);
        change_sport_ll.setOnClickListener(this);
        change_sleep_ll.setOnClickListener(this);

        // Today's cached counts. Non-KCT devices derive distance and calories from steps through
        // BleFragmentActivity. KCT devices use their own stored distance and calories, with
        // calories in thousandths, so 153000 becomes 153.
        nTodayStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
        nTodayDistanceCount = BleFragmentActivity.calcDistance(nTodayStepCount);
        if (SdkUtil.isKCTDevice(curDeviceType))
            nTodayDistanceCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    BleFragmentActivity.iBraceletplusHelper, "temp_running_data_distance", String.valueOf(0)));
        nTodayCalorieCount = BleFragmentActivity.calcCalorie(nTodayStepCount);
        if (SdkUtil.isKCTDevice(curDeviceType))
            nTodayCalorieCount = (int) (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    BleFragmentActivity.iBraceletplusHelper, "temp_running_data_calorie", String.valueOf(0))) / 1000.0f);

        tv_main_step.setText("" + nTodayStepCount);
        tv_main_distance.setText("" + nTodayDistanceCount);
        tv_main_cal.setText("" + nTodayCalorieCount);
        tv_main_cal2.setText("" + nTodayCalorieCount);

        getheartdata = v.findViewById(R.id.getheartdata);
        getTemperaturedata = v.findViewById(R.id.getTemperaturedata);
        getBloodpressure = v.findViewById(R.id.getBloodpressure);
        getBloodoxygen = v.findViewById(R.id.getBloodoxygen);

        // Heart test button. It refuses with a dialog when no device is stored, when the band is
        // in state 0 or 1, or while a temperature or blood-pressure test runs. Otherwise it sets
        // sensor_type and asks to stop the running test, or to start one with the ring reset to 0.
        // bHeartStart itself only flips when receiver_heart gets the reply or a device event.
        getheartdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bleConnectState = PremierMainActivity.getBleState();
                BleDeviceItem item = IBraceletplusSQLiteHelper
                        .getBleDeviceInfo(iBraceletplusHelper);
                if (item.getBleDeviceAddress() == null || (bleConnectState == 0 || bleConnectState == 1)) {
                    ShowAlertDialog(R.string.app_device_error_not_available);
                    return;
                }
                if (b_body_temperature_Start)
                {
                    ShowAlertDialog(R.string.testting_body_temperature);
                    return;
                }
                if (bBloodPressure){
                    ShowAlertDialog(R.string.bloodpressure_testing);
                    return;
                }
                sensor_type = 1;
                if (bHeartStart){
                    startExercise(sensor_type,false);
                    heartRoundView.endTest();
                }else {
                    startExercise(sensor_type,true);
                    heartRoundView.setProgcess(1, 0, 200, R.string.heart_rate_history, "BPM", "",R.color.white);
                }

            }
        });
        // Temperature button. It uses the same gating and is blocked by running heart and
        // blood-pressure tests. A start resets the ring to 0 with 47 as the third argument.
        getTemperaturedata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bleConnectState = PremierMainActivity.getBleState();
                BleDeviceItem item = IBraceletplusSQLiteHelper
                        .getBleDeviceInfo(iBraceletplusHelper);
                if (item.getBleDeviceAddress() == null || (bleConnectState == 0 || bleConnectState == 1)) {
                    ShowAlertDialog(R.string.app_device_error_not_available);
                    return;
                }
                if (bHeartStart){
                    ShowAlertDialog(R.string.testting_body_heart);
                    return;
                }
                if (bBloodPressure)
                {
                    ShowAlertDialog(R.string.bloodpressure_testing);
                    return;
                }
                sensor_type = 14;
                if (b_body_temperature_Start){
                    startExercise(sensor_type,false);
                    temperatureRoundView.endTest();
                }else{
                    startExercise(sensor_type,true);
                    temperatureRoundView.setProgcess(14, 0, 47, R.string.temperature_rate_history, "", "",R.color.white);
                }

            }
        });
        // Blood-pressure button, blocked by running heart and temperature tests. A start resets
        // the ring text to "-/-".
        getBloodpressure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bleConnectState = PremierMainActivity.getBleState();
                BleDeviceItem item = IBraceletplusSQLiteHelper
                        .getBleDeviceInfo(iBraceletplusHelper);
                if (item.getBleDeviceAddress() == null || (bleConnectState == 0 || bleConnectState == 1)) {
                    ShowAlertDialog(R.string.app_device_error_not_available);
                    return;
                }
                if (bHeartStart){
                    ShowAlertDialog(R.string.testting_body_heart);
                    return;
                }
                if (b_body_temperature_Start)
                {
                    ShowAlertDialog(R.string.testting_body_temperature);
                    return;
                }
                sensor_type = 4;
                if (bBloodPressure){
                    startExercise(sensor_type,false);
                    bloodpressureRoundView.endTest();
                }else{
                    startExercise(sensor_type,true);
                    bloodpressureRoundView.setBloodPressureProgcess(4, "-/-", 100, R.string.bloodpressure, "mmHg", "",R.color.white);
                }

            }
        });
        // Blood-oxygen button, blocked while any of the other three tests runs. A start resets the
        // ring text to "--%".
        getBloodoxygen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int bleConnectState = PremierMainActivity.getBleState();
                BleDeviceItem item = IBraceletplusSQLiteHelper
                        .getBleDeviceInfo(iBraceletplusHelper);
                if (item.getBleDeviceAddress() == null || (bleConnectState == 0 || bleConnectState == 1)) {
                    ShowAlertDialog(R.string.app_device_error_not_available);
                    return;
                }
                if (bHeartStart){
                    ShowAlertDialog(R.string.testting_body_heart);
                    return;
                }
                if (b_body_temperature_Start)
                {
                    ShowAlertDialog(R.string.testting_body_temperature);
                    return;
                }
                if (bBloodPressure){
                    ShowAlertDialog(R.string.bloodpressure_testing);
                    return;
                }
                sensor_type = 18;
                if (bBloodOxygen){
                    startExercise(sensor_type,false);
                    bloodoxygenRoundView.endTest();
                }else {
                    startExercise(sensor_type,true);
                    bloodoxygenRoundView.setBloodPressureProgcess(18, "--%", 100, R.string.bloodoxygen, "SpO2", "",R.color.white);
                }

            }
        });
    }

    /**
     * Shows an information dialog with the given message and an OK button that only closes it.
     */
    private void ShowAlertDialog(int resStringId) {
        new AlertDialog.Builder(mainActivity)
                .setTitle(R.string.app_info)
                .setMessage(
                        getResources().getString(resStringId))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }


    /**
     * Compares the argument with today's date in the same yyyy-MM-dd form. curDate is only
     * recomputed in onCreateView and onResume, so after midnight it stays on the old day until
     * then.
     */
    private boolean isToday(String datetime) {
        SimpleDateFormat sdf_today = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf_today.format(new Date());
        return today.equalsIgnoreCase(datetime);
    }
    /**
     * Hides the optional tabs and shows the second calorie tab by default, then enables tabs
     * according to the device version.
     */
    private void initShowView() {

        sleep_type_ll.setVisibility(View.GONE);
        change_type_ll.setVisibility(View.VISIBLE);
        ll_main_tab_cal.setVisibility(View.GONE);
        ll_main_tab_cal2.setVisibility(View.VISIBLE);
        ll_main_tab_sleep.setVisibility(View.GONE);
        ll_main_tab_temperature.setVisibility(View.GONE);
        ll_main_tab_bloodpressure.setVisibility(View.GONE);
        ll_main_tab_bloodoxygen.setVisibility(View.GONE);

        String fwVersion = mainActivity.getdeviceVersion();

        // Only a 12-character version is examined, using its characters 4 to 7. A null or
        // otherwise-sized version keeps the default tab set.
        if (fwVersion != null && fwVersion.length() == 12) {

            // substring(4, 8) has four characters, so "W4S_" must match all of them, as in
            // "xxxxW4S_yyyy". That match adds the temperature and sleep tabs and the sleep summary
            // row. W6S or W8SA switch to the first calorie tab and hide sleep and temperature.
            if (fwVersion.substring(4, 8).startsWith("W4S_")) {//值温度，睡眠的显示
                ll_main_tab_temperature.setVisibility(View.VISIBLE);
                ll_main_tab_sleep.setVisibility(View.VISIBLE);
                sleep_type_ll.setVisibility(View.VISIBLE);
                change_type_ll.setVisibility(View.GONE);
            } else if (fwVersion.substring(4, 8).startsWith("W6S") || fwVersion.substring(4, 8).startsWith("W8SA")) { //卡路里与卡路里的显示
                ll_main_tab_cal.setVisibility(View.VISIBLE);
                ll_main_tab_cal2.setVisibility(View.GONE);
                ll_main_tab_sleep.setVisibility(View.GONE);
                ll_main_tab_temperature.setVisibility(View.GONE);
            }
            // Model checks in Constants decide whether the oxygen and blood-pressure tabs appear.
            // Either one also switches to the first calorie tab. These checks apply in addition to
            // the W4S_/W6S branch above.
            if(Constants.bOxygen(fwVersion.substring(4, 8))){
                ll_main_tab_cal.setVisibility(View.VISIBLE);
                ll_main_tab_cal2.setVisibility(View.GONE);
                ll_main_tab_bloodoxygen.setVisibility(View.VISIBLE);
            }
            if(Constants.bBlood(fwVersion.substring(4, 8))){
                ll_main_tab_cal.setVisibility(View.VISIBLE);
                ll_main_tab_cal2.setVisibility(View.GONE);
                ll_main_tab_bloodpressure.setVisibility(View.VISIBLE);
            }


        }
    }
    /**
     * Runs the firmware query on a new thread. The reply comes back through firmwareUpgradeHandler
     * and then as a broadcast to the main receiver.
     */
    protected void startGetFirmwareUpgradeInfoThread(String projectcode) {
        new Thread(new firmwareUpgradeRunnable(projectcode)).start();
    }

    /**
     * Carries the project code into the worker thread and posts the raw reply to
     * firmwareUpgradeHandler; the reply is empty on any failure.
     */
    class firmwareUpgradeRunnable implements Runnable {


        String projectCode;

        firmwareUpgradeRunnable(String projectCode) {
            this.projectCode = projectCode;
        }

        @Override
        public void run() {
            String result = firmwareUpgrade(projectCode);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            firmwareUpgradeHandler.sendMessage(msg);
        }
    }

    /**
     * POSTs method=bracelet.firmwareupgrade as a form entity to the URL built from the
     * fw_upgrade_xml string with the project code inserted, and returns the response body. Any
     * exception, including getString on a detached fragment, is logged and turns into the empty
     * string, which the handler then fails to parse.
     */
    private String firmwareUpgrade(String projectCode) {
        try {
            String url = String.format(getString(R.string.fw_upgrade_xml), projectCode);
            HttpPost httpRequest = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Post Method
            params.add(new BasicNameValuePair("method", "bracelet.firmwareupgrade"));
            httpRequest.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
            return EntityUtils.toString(httpResponse.getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return "";

    }

    /**
     * Unregisters the receivers from the activity they were registered on, and does nothing when
     * no activity is available. mUpdateReceiver is only unregistered when initOtaTest registered
     * it, and clearing the flag prevents a second unregister.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        BleFragmentActivity lastFragmentActivity = ((BleFragmentActivity) getActivity());
        if(lastFragmentActivity == null){
            return;
        }
        getActivity().unregisterReceiver(receiver);
        getActivity().unregisterReceiver(receiver_heart);
        getActivity().unregisterReceiver(receiver_getdeviceVersion);
        if (bOtaReceiverRegistered) {
            getActivity().unregisterReceiver(mUpdateReceiver);
            bOtaReceiverRegistered = false;
        }
    }

    /**
     * Created in initUI and used to format temperatures, so calcDataHandler relies on initUI
     * having run first.
     */
    private DecimalFormat decimalFormat;

    /**
     * Recomputes the step, distance and calorie totals for curDate, redraws the large ring for the
     * selected metric, and fills the three summary labels. It can be called repeatedly from
     * broadcasts, tab clicks and onResume, and it returns early without an activity.
     */
    @SuppressLint("StringFormatMatches")
    public void OnNotifyRunningData() {
        BleFragmentActivity lastFragmentActivity = ((BleFragmentActivity) getActivity());
        if(lastFragmentActivity == null){
            return;
        }
        String userid = IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "userid", "");
        IBraceletplusSQLiteHelper.getBindedDevices(iBraceletplusHelper).getAllItems().entrySet().iterator();

        BleDeviceItem item = IBraceletplusSQLiteHelper
                .getBleDeviceInfo(iBraceletplusHelper);
        String macid = "";
        if (item.getBleDeviceAddress() != null ) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
        }
        int nStepCount = 0;
        int nCalorieCount = 0;
        int nDistanceCount = 0;

        SportHistoryItem stepItem = null;
        // A past curDate or a missing device reads that date's stored sport history. Today with a
        // device reads the live cached running values instead.
        if (!isToday(curDate) || macid.isEmpty()) {
            stepItem = IBraceletplusSQLiteHelper
                    .getSportHistoryByDate(iBraceletplusHelper, userid, macid, curDate,
                            1);
            nStepCount = stepItem.getStep();
            // Calories are stored in thousandths; float division and a truncating cast turn 153400
            // into 153.
            nCalorieCount = (int) (stepItem.getCalorie()/1000.0f);
            nDistanceCount = stepItem.getDistance();
        } else {
            nStepCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    BleFragmentActivity.iBraceletplusHelper, "temp_running_data_step", String.valueOf(0)));
            nCalorieCount = (int) (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    BleFragmentActivity.iBraceletplusHelper, "temp_running_data_calorie", String.valueOf(0))) / 1000.0f);
            nDistanceCount = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                    BleFragmentActivity.iBraceletplusHelper, "temp_running_data_distance", String.valueOf(0)));
        }

        // Goals default to 10000 steps, a distance of 10000 (shown as 10.0 after dividing by 1000)
        // and 500 calories.
        int tempGoalStep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, "goal_step", String.valueOf(10000)));
        int tempGoalDistance = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, "goal_distance", String.valueOf(10000)));

        int tempGoalCalorie = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, "goal_calorie", String.valueOf(500)));

        // from db need calculate total distance
        int tNTodayStepCount = nStepCount;
        // Non-KCT devices derive distance and calories from steps. KCT devices convert their own
        // distance with getUnitDistance and take nCalorieCount directly.
        int tNTodayDistanceCount = BleFragmentActivity.calcDistance(nStepCount);//
        if (SdkUtil.isKCTDevice(curDeviceType))
            tNTodayDistanceCount = (int) BleFragmentActivity.getUnitDistance(nDistanceCount);
        int tNTodayCalorieCount = BleFragmentActivity.calcCalorie(nStepCount); //
        if (SdkUtil.isKCTDevice(curDeviceType)) {
            sportCalorie = (int) (sportCalorie / 1000.0f);
            tNTodayCalorieCount = nCalorieCount;
        }

        // Non-KCT only: recorded session totals are added. For example, 6000 band steps plus 1500
        // session steps show 7500. Session distance goes through getUnitDistance, and session
        // calories are divided by 1000 before being added.
        if (!SdkUtil.isKCTDevice(curDeviceType)) {
            tNTodayStepCount += sportStep;
            tNTodayDistanceCount = (int) (tNTodayDistanceCount + BleFragmentActivity.getUnitDistance(sportDistance));
            tNTodayCalorieCount += (int) (sportCalorie / 1000.0f);
        }

        // Only the remaining distance is clamped at 0.
        int toDayGoalStepLeft = tempGoalStep - tNTodayStepCount;
        int toDayGoalDistanceLeft = tempGoalDistance - tNTodayDistanceCount;
        if (toDayGoalDistanceLeft < 0) {
            toDayGoalDistanceLeft = 0;
        }
        int toDayGoalCalorieLeft = tempGoalCalorie - tNTodayCalorieCount;

        String strUnit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "DistanceUnit", "0");

        int unit = Integer.valueOf(strUnit);

        String unitString = "";
        String mainProgressLabelTitle = "";
        String mainProgressLabelValue = "";

        String labelValue = "";
        String labelTitle = "";

        // Both unit cases divide the distance by 1000 and round half-up to three decimals, for
        // example 7523 becomes 7.523, and they differ only in the unit label. Any other unit value
        // leaves the distance text empty.
        switch (unit) {
            case 0:
                unitString = getResources().getString(R.string.distance_unit_km);
                double distanceCount = tNTodayDistanceCount;
                BigDecimal distanceBig = new BigDecimal(distanceCount / 1000.0d);
                distanceBig = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP);
                mainProgressLabelTitle = String.valueOf(distanceBig.doubleValue());
                // left
                distanceBig = new BigDecimal(toDayGoalDistanceLeft / 1000.0d);
                distanceBig = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP);

                // goal
                distanceBig = new BigDecimal(tempGoalDistance / 1000.0d);
                distanceBig = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP);
                labelValue = String.valueOf(distanceBig.doubleValue());
                break;
            case 1:
                unitString = getResources().getString(R.string.distance_unit_mile);
                distanceCount = tNTodayDistanceCount;
                distanceBig = new BigDecimal(distanceCount / 1000.0d);
                distanceBig = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP);
                mainProgressLabelTitle = String.valueOf(distanceBig.doubleValue());
                // left
                distanceBig = new BigDecimal(toDayGoalDistanceLeft / 1000.0d);
                distanceBig = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP);

                // goal
                distanceBig = new BigDecimal(tempGoalDistance / 1000.0d);
                distanceBig = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP);
                labelValue = String.valueOf(distanceBig.doubleValue());
                break;
        }


        if (curSportFlag == SportAttr.SPORT_FLAG_STEP) {

            // The percent is an integer and truncates, so 7500 of 10000 gives 75. A stored goal of
            // 0 throws ArithmeticException here, and the same holds for the distance and calorie
            // percents.
            int completePercent = tNTodayStepCount * 100 / tempGoalStep;

            mainProgressLabelValue = String.format(getResources().getString(R.string.main_completed_desc), completePercent + "%");

            // goal
            labelTitle = String.format(getResources().getString(R.string.main_goal_desc),
                    Integer.valueOf(tempGoalStep));

            stepRoundView.setProgcess(0,
                    tNTodayStepCount,
                    tempGoalStep,
                    R.string.step,
                    mainProgressLabelValue, labelTitle, R.color.white);

        } else if (curSportFlag == SportAttr.SPORT_FLAG_DISTANCE) {

            // The distance ring gets the raw distance and goal for the arc, the rounded text as
            // its title, and labelValue (the goal divided by 1000) as the goal line. For example,
            // 7523 of 10000 shows 75%.
            int unit_dis = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                    "DistanceUnit", "0"));

            switch (unit_dis) {
                case 0:
                    int distance = tNTodayDistanceCount;

                    int goalDistance = tempGoalDistance;
                    int percent = distance * 100 / goalDistance;

                    stepRoundView.setDistanceProgcess(0, curSportFlag,
                            distance,
                            mainProgressLabelTitle,
                            goalDistance,
                            R.string.running_distance_km,
                            String.format(getResources().getString(R.string.main_completed_desc), percent + "%"),
                            String.format(getResources().getString(R.string.main_goal_desc), labelValue), R.color.white
                    );
                    break;

                default:
                    distance = tNTodayDistanceCount;
                    goalDistance = tempGoalDistance;
                    percent = distance * 100 / goalDistance;

                    stepRoundView.setDistanceProgcess(0, curSportFlag,
                            distance,
                            mainProgressLabelTitle,
                            goalDistance,
                            R.string.running_distance_mi,
                            String.format(getResources().getString(R.string.main_completed_desc), percent + "%"),
                            String.format(getResources().getString(R.string.main_goal_desc), labelValue), R.color.white
                    );
                    break;
            }

        } else if (curSportFlag == SportAttr.SPORT_FLAG_CALORIE) {

            int calorie = tNTodayCalorieCount;
            int goalCalorie = tempGoalCalorie;
            // For example, 230 of 500 calories gives 46%.
            int percent = calorie * 100 / goalCalorie;
            stepRoundView.setProgcess(0,
                    calorie,
                    goalCalorie,
                    R.string.main_calorie,
                    String.format(getResources().getString(R.string.main_completed_desc), percent + "%"),
                    String.format(getResources().getString(R.string.main_goal_desc), Integer.valueOf(tempGoalCalorie)),R.color.white
            );
        }
        // main_step
        tv_main_step.setText("" + tNTodayStepCount);
        // The summary labels are written for every metric, not only the one shown in the ring.
        tv_main_step_unit.setText(getResources().getString(R.string.step_unit));
        // main_distance
        tv_main_distance.setText(mainProgressLabelTitle);
        tv_main_distance_unit.setText(unitString);
        // main_cal
        tv_main_cal.setText("" + tNTodayCalorieCount);
        tv_main_cal2.setText("" + tNTodayCalorieCount);
        tv_main_cal_unit.setText(getResources().getString(R.string.calorie));
    }

    /**
     * Sums every recorded running session for this macid and uid whose key starts with curDate.
     * The totals are reset first, so calling it again does not double-count.
     */
    private void initSport() {
        sportStep = 0;
        sportDistance = 0;
        sportCalorie = 0;
        HashMap<String, RunningHistoryKeyInfoItem> items = IBraceletplusSQLiteHelper
                .getRunningHistoryKeyinfos2(null,
                        new ArrayList<>(), macid, uid).getAllItem();
        for (String key : items.keySet()) {
            if (key.startsWith(curDate)) {
                RunningHistoryKeyInfoItem item = items.get(key);
                sportStep += item.totalstep;
                sportDistance += item.totaldistance;
                sportCalorie += item.totalcalories;
            }
        }
        Log.i(TAG,
                "initSport " + sportStep + " " + sportDistance + " "
                        + sportCalorie);
    }

    /**
     * The runnable reposts itself, so it must be removed here or it keeps sending sync commands
     * while the fragment is paused.
     */
    @Override
    public void onPause() {
        if (syncCurDataHandler != null) {
            syncCurDataHandler.removeCallbacks(syncCurDataRunnable);
        }
        super.onPause();
    }

    /**
     * Refreshes the date and identity, which may have changed while paused. It restarts the sync
     * loop, removing first so only one copy is queued, redraws the sleep chart, and recomputes
     * session totals before the running data, which adds them.
     */
    @Override
    public void onResume() {
        super.onResume();
        curDate = sdf.format(new Date());
        uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        {
            BleDeviceItem item = IBraceletplusSQLiteHelper
                    .getBleDeviceInfo(iBraceletplusHelper);
            if (item.getBleDeviceAddress() != null) {
                macid = item.getBleDeviceAddress().replaceAll(":", "");
            }
        }
        if (syncCurDataHandler != null) {
            syncCurDataHandler.removeCallbacks(syncCurDataRunnable);
            syncCurDataHandler.postDelayed(syncCurDataRunnable,
                    4 * 1000);
        }
        if (mSleepTasksView != null) {
            initSleepChart(curDate);
        }
        initSport();
        OnNotifyRunningData();
    }

    /**
     * First stops a running test when the user leaves it. Tapping a sport tab or the sport/sleep
     * switch sends a stop for sensor_type. Tapping a different health tab sends a stop too, while
     * tapping the running test's own tab does not. The round view of every running test is ended
     * on any tap. Then the background, highlighted icon, visible ring and button, and the selected
     * metric are updated.
     */
    @Override
    public void onClick(View v) {
        if (b_body_temperature_Start || bHeartStart || bBloodPressure || bBloodOxygen){
            switch (v.getId()) {
                case R.id.ll_main_tab_step:
                case R.id.ll_main_tab_distance:
                case R.id.ll_main_tab_cal:
                case R.id.ll_main_tab_cal2:
                case R.id.ll_main_tab_sleep:
                case R.id.change_sport_ll:
                case R.id.change_sleep_ll:
                    // These cases fall through into default, which only breaks, so each case sends
                    // exactly one stop.
                    startExercise(sensor_type, false);
                default:
                    break;
            }
        }
        if (b_body_temperature_Start){
            switch (v.getId()){
                case R.id.ll_main_tab_heartrate:
                case R.id.ll_main_tab_bloodpressure:
                case R.id.ll_main_tab_bloodoxygen:
                    startExercise(sensor_type, false);
                default:
                    break;
            }
            temperatureRoundView.endTest();
        }
        if (bHeartStart){
            switch (v.getId()){
                case R.id.ll_main_tab_temperature:
                case R.id.ll_main_tab_bloodpressure:
                case R.id.ll_main_tab_bloodoxygen:
                    startExercise(sensor_type, false);
                default:
                    break;
            }
            heartRoundView.endTest();
        }
        if (bBloodPressure){
            switch (v.getId()){
                case R.id.ll_main_tab_heartrate:
                case R.id.ll_main_tab_temperature:
                case R.id.ll_main_tab_bloodoxygen:
                    startExercise(sensor_type, false);
                default:
                    break;
            }
            bloodpressureRoundView.endTest();
        }
        if (bBloodOxygen){
            switch (v.getId()){
                case R.id.ll_main_tab_heartrate:
                case R.id.ll_main_tab_temperature:
                case R.id.ll_main_tab_bloodpressure:
                    startExercise(sensor_type, false);
                default:
                    break;
            }
            bloodoxygenRoundView.endTest();
        }

        switch (v.getId()) {
            case R.id.ll_main_tab_step:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_step_bg));
                iv_main_step.setImageResource(R.drawable.main_step_press);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                // Setting the metric before OnNotifyRunningData makes the ring redraw with the new
                // metric right away.
                curSportFlag = SportAttr.SPORT_FLAG_STEP;
                OnNotifyRunningData();
                stepRoundView.setVisibility(View.VISIBLE);
                sleep_layout.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                break;
            case R.id.ll_main_tab_distance:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_distance_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance_press);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                curSportFlag = SportAttr.SPORT_FLAG_DISTANCE;
                OnNotifyRunningData();
                stepRoundView.setVisibility(View.VISIBLE);
                sleep_layout.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);

                break;
            case R.id.ll_main_tab_cal:
            case R.id.ll_main_tab_cal2:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_cal_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal_press);
                iv_main_cal2.setImageResource(R.drawable.main_cal_press);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                curSportFlag = SportAttr.SPORT_FLAG_CALORIE;
                OnNotifyRunningData();
                stepRoundView.setVisibility(View.VISIBLE);
                sleep_layout.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);

                break;
            case R.id.ll_main_tab_sleep:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_sleep_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep_press);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                sleep_layout.setVisibility(View.VISIBLE);
                stepRoundView.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                // The sleep chart is redrawn for curDate each time the sleep tab opens.
                initSleepChart(curDate);
                break;
            case R.id.ll_main_tab_heartrate:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_heart_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart_press);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                sleep_layout.setVisibility(View.GONE);
                stepRoundView.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.VISIBLE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                // KCT devices hide the heart test button; calcDataHandler draws their heart
                // readings without a started test.
                if (SdkUtil.isKCTDevice(curDeviceType)) {
                    getheartdata.setVisibility(View.GONE);
                }else{
                    getheartdata.setVisibility(View.VISIBLE);
                }
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                curTestType = 1;
                break;
            case R.id.ll_main_tab_temperature:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_temperature_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature_press);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                sleep_layout.setVisibility(View.GONE);
                stepRoundView.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.VISIBLE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.VISIBLE);
                curTestType = 14;
                break;
            case R.id.ll_main_tab_bloodpressure:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_bloodpressure_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure_press);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen);
                sleep_layout.setVisibility(View.GONE);
                stepRoundView.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.VISIBLE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.VISIBLE);
                getBloodoxygen.setVisibility(View.GONE);
                curTestType = 4;
                break;
            case R.id.ll_main_tab_bloodoxygen:
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_bloodoxygen_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                iv_main_bloodoxygen.setImageResource(R.drawable.main_bloodoxygen_press);
                sleep_layout.setVisibility(View.GONE);
                stepRoundView.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.VISIBLE);
                curTestType = 18;
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.VISIBLE);
                break;
            case R.id.change_sport_ll:
                // The sport/sleep switch. The sport half also resets the selected metric to steps,
                // just like the step tab.
                isShowSport = true;
                change_sport_tx.setTextColor(getResources().getColor(R.color.white));
                change_sleep_tx.setTextColor(getResources().getColor(R.color.white_50));
                change_sport_iv.setVisibility(View.VISIBLE);
                change_sleep_iv.setVisibility(View.INVISIBLE);
                main_sleep_ll.setVisibility(View.GONE);
                main_sport_ll.setVisibility(View.VISIBLE);
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_step_bg));
                iv_main_step.setImageResource(R.drawable.main_step_press);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                curSportFlag = SportAttr.SPORT_FLAG_STEP;
                OnNotifyRunningData();
                stepRoundView.setVisibility(View.VISIBLE);
                sleep_layout.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                break;
            case R.id.change_sleep_ll:
                isShowSport = false;
                change_sport_tx.setTextColor(getResources().getColor(R.color.white_50));
                change_sleep_tx.setTextColor(getResources().getColor(R.color.white));
                change_sport_iv.setVisibility(View.INVISIBLE);
                change_sleep_iv.setVisibility(View.VISIBLE);
                main_sleep_ll.setVisibility(View.VISIBLE);
                main_sport_ll.setVisibility(View.GONE);
                ll_bg.setBackground(getResources().getDrawable(R.drawable.main_sleep_bg));
                iv_main_step.setImageResource(R.drawable.main_step);
                iv_main_distance.setImageResource(R.drawable.main_distance);
                iv_main_cal.setImageResource(R.drawable.main_cal);
                iv_main_cal2.setImageResource(R.drawable.main_cal);
                iv_main_heartrate.setImageResource(R.drawable.main_heart);
                iv_main_sleep.setImageResource(R.drawable.main_sleep_press);
                iv_main_temperature.setImageResource(R.drawable.main_temperature);
                iv_main_bloodpressure.setImageResource(R.drawable.main_bloodpressure);
                sleep_layout.setVisibility(View.VISIBLE);
                stepRoundView.setVisibility(View.GONE);
                getheartdata.setVisibility(View.GONE);
                getTemperaturedata.setVisibility(View.GONE);
                getBloodpressure.setVisibility(View.GONE);
                getBloodoxygen.setVisibility(View.GONE);
                heartRoundView.setVisibility(View.GONE);
                temperatureRoundView.setVisibility(View.GONE);
                bloodpressureRoundView.setVisibility(View.GONE);
                bloodoxygenRoundView.setVisibility(View.GONE);
                // The sleep half shows the sleep layout and redraws the chart, just like the sleep
                // tab.
                initSleepChart(curDate);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the sleep night that ends on curDate, from 11:59:00 the day before to 11:59:00 on
     * curDate. Sport history rows of type 1024 in that window are sorted and placed on a ring of
     * slots starting at noon. KCT devices use 1-minute slots and others 10-minute slots. Each
     * row's step count sets its stage, and the stage totals fill the ring centre and the deep,
     * light and awake rows.
     */
    private void initSleepChart(String curDate) {
        SimpleDateFormat sdf_sleep=new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        // An unparsable curDate leaves the date at today.
        try {
            date = sdf_sleep.parse(curDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar_sleep = Calendar.getInstance();
        calendar_sleep.setTime(date);
        calendar_sleep.add(Calendar.DATE, -1);
        date = calendar_sleep.getTime();
        String dateSleepStart = sdf_sleep.format(date);
        StringBuffer strBufferSleepStart = new StringBuffer();
        StringBuffer strBufferSleepEnd = new StringBuffer();
        strBufferSleepStart.append(dateSleepStart);
        strBufferSleepStart.append(" 11:59:00");
        String sleepStartTime = strBufferSleepStart.toString();

        SimpleDateFormat sdf_sleep1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date_sleep1 = sdf_sleep1.parse(sleepStartTime, new ParsePosition(0));
        // 24 * 3600 * 1000 is 86,400,000 ms and fits in an int, so the end is exactly one day
        // after the start.
        long nextTimeLong_sleep1 = date_sleep1.getTime() + 24 * 3600 * 1000;
        String sleepEndDateTime = sdf_sleep1.format(new Date(nextTimeLong_sleep1));
        strBufferSleepEnd.append(sleepEndDateTime);
        final String userid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "userid", "");
        String macid = "";
        int timeInterval = 1;
        float sleepItemValue = 0.25f;
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
            curDeviceType = item.getType();
        }
        if(SdkUtil.isKCTDevice(curDeviceType)){
            timeInterval = 1;
            sleepItemValue = 0.25f;
        }
        else{
            timeInterval = 10;
            sleepItemValue = 2.5f;
        }
        HashMap<String, SportHistoryItem> history = IBraceletplusSQLiteHelper.getSportHistory(iBraceletplusHelper, "sport_history",
                userid, macid, 1024,
                sleepStartTime,
                strBufferSleepEnd.toString()).getAllHistoryItem();

        // A day has 1440 minutes, giving 1440 slots at 1-minute intervals or 144 at 10-minute
        // intervals. Slots without a record stay null.
        SleepItem[] sleepItems = new SleepItem[1440/timeInterval];
        SimpleDateFormat simpleDateFormatL24 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Calendar beginCalendar = null;
        Calendar endCalendar = null;

        String sleepBeginTime = getResources().getString(R.string.sleep_starttime);
        String sleepEndTime = getResources().getString(R.string.sleep_endtime);

        // Sorting the keys as strings orders their date-and-time text chronologically. The part
        // after the first space gives the hour and minute.
        Object[] keysSorted  = history.keySet().toArray();
        Arrays.sort(keysSorted);
        int i = 0;
        int sleepLightTime = 0;
        int sleepHeavyTime = 0;
        int sleepAwakeTime = 0;
        int sleepDeepTime = 0;
        int sleepAwakeMinutes = 0;
        for(Object key : keysSorted){
            String hourMin[] = key.toString().split(" ")[1].split(":");
            int index = 0;
            int hourOfDay = Integer.valueOf(hourMin[0]);
            int minute = Integer.valueOf(hourMin[1]);
            // The slot index counts from noon. With 10-minute slots, 13:25 gives (13-12)*6 + 25/10
            // = 8 and 01:05 gives (1+12)*6 + 0 = 78. Hour 12 takes the first branch.
            if(hourOfDay >= 12){
                index = (hourOfDay-12)*(60/timeInterval) + minute/timeInterval;
            }
            else if(hourOfDay <= 12){
                index = (hourOfDay+12)*(60/timeInterval) + minute/timeInterval;
            }
            int status = 0;
            Integer step = history.get(key).getStep();
            // Step thresholds set the stage: up to 10 is deep (status 4), 11 to 30 is light
            // (status 3), and above 30 is awake (status 1). The 11-20 and 21-30 bands are counted
            // separately but added together wherever light time is shown.
            if(step <= 10){//0-10: 深度睡眠
                status = 4;
                sleepDeepTime++;
            }
            else if(step > 10 && step <= 20){//10-20 : 浅度睡眠
                sleepHeavyTime++;
                status = 3;
            }
            else if(step > 20 && step <= 30){//20-30 : 浅度睡眠
                sleepLightTime++;
                status = 3;
            }
            else if(step > 30){//>30：醒
                sleepAwakeTime++;
                status = 1;
            }
            sleepItems[index] = new SleepItem(status,sleepItemValue);
            // The first record gives the start time shown. substring(10) drops the 10-character
            // date and keeps the time with its leading space.
            if(i == 0){
                sleepBeginTime += history.get(key).getAddDate().substring(10);
                try {
                    Date recordDate = simpleDateFormatL24.parse(history.get(key).getAddDate());
                    beginCalendar = Calendar.getInstance();
                    beginCalendar.setTime(recordDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            // The end time is one slot after the last record, so a last record at 07:00 with
            // 10-minute slots shows 07:10.
            if(i == keysSorted.length-1){
                try {
                    Date recordDate = simpleDateFormatL24.parse(history.get(key).getAddDate());
                    endCalendar = Calendar.getInstance();
                    endCalendar.setTime(recordDate);
                    endCalendar.add(Calendar.MINUTE,timeInterval);

                    sleepEndTime += simpleDateFormatL24.format(endCalendar.getTime()).substring(10);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            i++;
        }
        // Awake time is the recorded span minus all sleeping records
        if (beginCalendar != null) {
            // With 10-minute slots, a span from 23:00 to 07:10 is 49 slots; with 40 sleep slots, 9
            // awake slots remain. Without any record, the count of awake records is used, which is
            // then 0.
            sleepAwakeMinutes = (int) ((endCalendar.getTimeInMillis() - beginCalendar.getTimeInMillis()) / (60 * 1000 * timeInterval)
                    - sleepHeavyTime - sleepLightTime - sleepDeepTime);
        } else {
            sleepAwakeMinutes = sleepAwakeTime;
        }
        // goal_sleep is in hours, since it is multiplied by 60 below, and defaults to 12. A stored
        // 0 divides by zero.
        int goalSleep = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                BleFragmentActivity.iBraceletplusHelper, "goal_sleep", String.valueOf(12)));

        // For example, 40 sleep slots × 10 = 400 minutes, which shows as 6 h 40 min. With the
        // 12-hour default, progress is 400*100/720 = 55.
        int totalSleepMinutes = (sleepLightTime + sleepHeavyTime + sleepDeepTime)*timeInterval;
        int sleepProgress = totalSleepMinutes * 100 / (goalSleep * 60);
        int sleepHourTotal = totalSleepMinutes / 60;
        int sleepMinuteTotal = totalSleepMinutes % 60;

        String centerText = String.format(mainActivity.getResources().getString(
                R.string.chart_sleep_period_fmt), sleepHourTotal, sleepMinuteTotal);

        // Only deep sleep goes into the chart's second line, as the deep label followed by its
        // formatted duration.
        int sleepPeriodHours = sleepDeepTime*timeInterval / 60;
        int sleepPeriodMinutes = sleepDeepTime*timeInterval % 60;
        String sleepPeriodText = String.format(mainActivity.getResources().getString(
                R.string.chart_sleep_period_fmt), sleepPeriodHours, sleepPeriodMinutes);

        mSleepTasksView.setProgress(sleepProgress, sleepBeginTime, sleepEndTime,
                centerText, getString(R.string.daily_sleep), getResources().getString(R.string.chart_sleep_deep)+
                        ": " + sleepPeriodText,-270f, sleepItems,curDeviceType);

        // The rows use two-digit hh:mm, so 130 minutes shows 02:10. Light time counts both light
        // bands, and the awake slot count is converted to minutes the same way.
        sleep_deep_tv.setText(String.format("%1$02d:%2$02d", sleepPeriodHours, sleepPeriodMinutes));
        sleepPeriodHours = (sleepLightTime + sleepHeavyTime)*timeInterval / 60;
        sleepPeriodMinutes = (sleepLightTime + sleepHeavyTime)*timeInterval % 60;
        sleep_light_tv.setText(String.format("%1$02d:%2$02d", sleepPeriodHours, sleepPeriodMinutes));
        sleepPeriodHours = sleepAwakeMinutes*timeInterval / 60;
        sleepPeriodMinutes = sleepAwakeMinutes*timeInterval % 60;
        sleep_awake_tv.setText(String.format("%1$02d:%2$02d", sleepPeriodHours, sleepPeriodMinutes));
        tv_main_sleep.setText(centerText);
    }


    /**
     * Only shows a toast saying sleep mode is not supported, and needs an attached activity to do
     * so.
     */
    private void enterSleepingMode(){
        BleFragmentActivity bleFragmentActivity = ((BleFragmentActivity) getActivity());
        if(bleFragmentActivity == null){
            return;
        }
        Toast.makeText(bleFragmentActivity,R.string.sleep_not_support_tips, Toast.LENGTH_SHORT).show();
    }
    /**
     * When the band is connected (any state other than 0 or 1), a pending update state is cleared.
     * When it is disconnected and otaState is 1, mUpdateReceiver is registered and a BLE scan
     * starts so a device waiting for an update can be found.
     */
    private void initOtaTest(){
        int bleConnectState = PremierMainActivity.getBleState();
        if(bleConnectState != 0 && bleConnectState != 1){
            IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,"otaState",String.valueOf(0));
        }
        else{
            int enableOta = Integer.parseInt(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "otaState", String.valueOf(0)));
            if(enableOta == 1){
                IntentFilter mIntf = new IntentFilter();
                mIntf.addAction("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT");
                mIntf.addAction("INTEXFITRIST.SCANDEVICEDATA_BROADCAST");
                mainActivity.registerReceiver(mUpdateReceiver,mIntf);
                bOtaReceiverRegistered = true;
                mainActivity.scanLeDevice(true);
            }
        }
    }
    /**
     * Stores one reading as a health-history row for the current user and device. A null or "0"
     * high value is skipped. The low value must be numeric, so single-value types pass "0".
     */
    private void saveToDb(int dataType, String strDataHigh,String strDataLow) {
        if(strDataHigh == null || strDataHigh.equals("0")){
            return;
        }
        int dataHigh = Integer.parseInt(strDataHigh);
        int dataLow = Integer.parseInt(strDataLow);
        String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "userid", "");
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String macid = "";
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
        }

        IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(iBraceletplusHelper,dataHigh, dataLow,1,dataType, uid, macid);
        // Both cached strings are reset whichever type was stored.
        Data_Heart = "0";
        Data_Temperature = "0";
    }

    /**
     * The main receiver calls this with the device authorization result. The body is empty here;
     * being protected, it can be overridden.
     */
    protected void onNotifyAuthDevice(int error_code) {
    }

    /**
     * Maps the state number to a status string: 0 disconnected, 1 connecting, 2 connected, 3
     * completed, 4 connect failed, 5 send failed. Disconnect clears the cached battery and ends
     * every running test locally, without any device request. State 2 starts device authorization
     * through the activity.
     */
    public void onNotifyBleState(int nState) {
        bleConnectState = nState;
        Resources res = mainActivity.getResources();
        String stateString = res.getString(R.string.state_disconnected);
        switch (nState) {
            case 0:
                stateString = res.getString(R.string.state_disconnected);
                IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "temp_battery_value", String.valueOf(0));
                onNotifyBatteryData(0);
                // The null checks cover broadcasts that arrive before initUI has found the views.
                if (bHeartStart && heartRoundView!= null && getheartdata != null){
                    bHeartStart = !bHeartStart;
                    getheartdata.setText(R.string.heart_start_bt);
                    heartRoundView.endTest();
                }
                if (b_body_temperature_Start && getTemperaturedata != null && temperatureRoundView != null){
                    b_body_temperature_Start = !b_body_temperature_Start;
                    getTemperaturedata.setText(R.string.heart_start_bt);
                    temperatureRoundView.endTest();
                }
                if (bBloodPressure && getBloodpressure != null && bloodpressureRoundView != null){
                    bBloodPressure = !bBloodPressure;
                    getBloodpressure.setText(R.string.heart_start_bt);
                    bloodpressureRoundView.endTest();
                }
                if (bBloodOxygen && getBloodoxygen != null && bloodoxygenRoundView != null){
                    bBloodOxygen = !bBloodOxygen;
                    getBloodoxygen.setText(R.string.heart_start_bt);
                    bloodoxygenRoundView.endTest();
                }
                break;
            case 1:
                stateString = res.getString(R.string.state_connecting);
                break;
            case 2:
                stateString = res.getString(R.string.state_connected);
                Log.i("mytest", "mainActivity :" + (mainActivity == null));
                mainActivity.startAuthDeviceThread();
                break;
            case 4:
                stateString = res.getString(R.string.state_connected_failed);
                break;

            case 5:
                stateString = res.getString(R.string.state_send_data_failed);
                break;
            case 3:
                stateString = res.getString(R.string.state_connected_completed);
                break;
        }

        if (ivBattery != null) {
            ivBattery.setImageBitmap(mBatteryDrawCG.drawRect(dCurBatteryProgress));
        }

    }

    /**
     * True when today's key differs from the stored auto_sync_state, meaning no auto sync is
     * recorded for this date, user and device.
     */
    private boolean isNeedAutoSync() {
        String oneDayAllAutoSyncStates = getCurAutoSyncState();
        return !oneDayAllAutoSyncStates.equalsIgnoreCase(IBraceletplusSQLiteHelper.getRunningData(
                iBraceletplusHelper, "auto_sync_state", ""));
    }

    private String getCurAutoSyncState() {

        String curAutoSyncDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String uid = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper,
                "userid", "");
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        String macid = "";
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
        }
        // Produces "<yyyy-MM-dd>_<uid>_<macid>_1". The date part changes each day, so a stored key
        // goes stale at midnight.
        return String.format("%1$s_%2$s_%3$s_%4$d",
                curAutoSyncDate, uid, macid, 1);
    }

    public static Bitmap getRing_sleep_action_sleeping_bmp() {
        return ring_sleep_action_sleeping_bmp;
    }

    public static void setRing_sleep_action_sleeping_bmp(Bitmap ring_sleep_action_sleeping_bmp) {
        PremierMainFragment.ring_sleep_action_sleeping_bmp = ring_sleep_action_sleeping_bmp;
    }

    public void onNotifyBatteryData(int battery) {
        if (ivBattery != null) {

            // The battery arrives as a percentage, while drawRect takes a fraction, so 75 becomes
            // 0.75.
            ivBattery.setImageBitmap(mBatteryDrawCG.drawRect(battery / 100.0));
        }

    }

    private void onNotifyBleRssi(int rssi) {
        String strRssi = String.valueOf(rssi);
    }

    /**
     * Reads the secure setting enabled_notification_listeners, a ':'-separated list of flattened
     * component names. It returns true as soon as one of them belongs to this app's package, and
     * false when the setting is empty or missing.
     */
    private boolean isEnabledNotificationListener() {
        String pkgName = mainActivity.getPackageName();
        Log.w(TAG, "PremierMainFragmentcheck listener : " + pkgName);
        final String flat = Settings.Secure.getString(mainActivity.getContentResolver(),
                "enabled_notification_listeners");
        Log.w(TAG, "PremierMainFragmentcheck local listener : " + flat);
        String[] names = null;
        if (flat != null && flat.length() > 0) {
            names = flat.split(":");
        }
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                Log.w(TAG, "PremierMainFragmentcheck local listener items : " + names[i]);
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void startExercise(int sensor_type, boolean bStart) {
        // KCT devices only support a start, through syn_realHeart, whatever the sensor type. A
        // stop does nothing there, and no dialog opens because no switch reply is expected.
        if (SdkUtil.isKCTDevice(curDeviceType)) {
            if(bStart == true){
                CrashApplication.getmKCTBluetoothService().syn_realHeart();
            }
        } else {
            // Other devices get a startTestSensor command with the mode and start/stop flag. The
            // loading dialog opened next stays until receiver_heart closes it on the success or
            // error reply.
            Intent bindIntent = new Intent(mainActivity, BluetoothLeService.class);
            Bundle mBundle = new Bundle();
            mBundle.putString("cmd", "startTestSensor");
            mBundle.putInt("mode", sensor_type);
            mBundle.putBoolean("bStart", bStart);
            bindIntent.putExtras(mBundle);
            bindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startService(bindIntent);
            // isAdded guards getResources, which needs an attached fragment. Without it the
            // request is still sent, but no dialog is shown.
            if (isAdded()) {
                operatingDialog = new LoadingDialog(mainActivity);

                operatingDialog.setTips(getResources().getString(R.string.action_switch_sensor_heart_mode_prepaire));
                operatingDialog.setCanceledOnTouchOutside(false);
                operatingDialog.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Asks the device to stop a test that is still running, using the last sensor_type, before
        // the fragment goes away.
        if (b_body_temperature_Start || bHeartStart || bBloodPressure || bBloodOxygen){
            startExercise(sensor_type, false);
        }

        super.onDestroy();
    }
}
