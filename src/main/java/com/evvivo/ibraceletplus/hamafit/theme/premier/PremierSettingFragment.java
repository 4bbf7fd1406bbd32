/*
 * Settings tab of the main screen. It builds rows that open the profile, goal, device,
 * notification, manual, feedback, about and firmware-update screens, plus a header with the bound
 * device's name, firmware, last sync time, battery level and app version. The header values come
 * from the shared running-data store and from the host activity's device version. onCreateView
 * fills them once and onResume fills them again, then showNewFwVersion compares the stored server
 * and device firmware strings to drive the update badge. A broadcast receiver, registered in
 * onCreateView and removed in onDestroy, refreshes the firmware and battery text while the tab is
 * live; rows that talk to the band are gated on a stored device address and the activity's BLE
 * state.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.OtaActivity;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import me.imid.view.SwitchButton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PremierSettingFragment extends Fragment implements View.OnClickListener {
    private LinearLayout ota_layout;
    private LinearLayout userinfo_layout;
    private LinearLayout goal_layout;
    private LinearLayout mydevice_layout;
    private LinearLayout setdevice_layout;
    private LinearLayout push_layout;
    private LinearLayout user_manual_layout;
    private LinearLayout about_layout;
    private LinearLayout feedback_layout;
    private LinearLayout google_fit;
    private ImageView iv_red_circle;
    private TextView newFw_text;
    private SwitchButton google_fit_switch;
    private ImageView iv_device;
    private TextView setting_device_tx;
    private TextView devcie_name_tv;
    private TextView firmware_tv;
    private TextView app_tv;
    private TextView last_sync_time_tv;
    private TextView battery_power_tv;
    /**
     * Host activity, cast in onCreateView. The click handlers, the version reads and the switch
     * listener all go through it, so the fragment must be hosted by a PremierMainActivity.
     */
    private PremierMainActivity mainActivity;
    private ArrayList<GpsItem> gpsLists;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // getActivity() is null when the fragment is detached. Returning null then leaves the
        // fragment without a view and skips every registration below, including the receiver.
        mainActivity = (PremierMainActivity) getActivity();

        if (mainActivity == null)
            return null;

        View view = inflater
                .inflate(R.layout.fragment_setting_premier, container, false);

        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        SDKInitializer.initialize(mainActivity.getApplicationContext());

        ota_layout = view.findViewById(R.id.ota_layout);
        userinfo_layout = view
                .findViewById(R.id.userinfo_layout);
        goal_layout = view.findViewById(R.id.goal_layout);
        mydevice_layout = view
                .findViewById(R.id.mydevice_layout);
        setdevice_layout = view
                .findViewById(R.id.setdevice_layout);
        push_layout = view.findViewById(R.id.push_layout);
        user_manual_layout = view
                .findViewById(R.id.user_manual_layout);
        about_layout = view.findViewById(R.id.about_layout);
        feedback_layout = view.findViewById(R.id.feedback_layout);
        google_fit = view.findViewById(R.id.google_fit);
        google_fit_switch = view.findViewById(R.id.google_fit_switch);
        iv_red_circle = view.findViewById(R.id.iv_red_circle);
        setting_device_tx = view.findViewById(R.id.setting_device_tx);
        devcie_name_tv = view.findViewById(R.id.devcie_name_tv);
        last_sync_time_tv = view.findViewById(R.id.last_sync_time_tv);
        firmware_tv = view.findViewById(R.id.firmware_tv);
        app_tv = view.findViewById(R.id.app_tv);
        battery_power_tv = view.findViewById(R.id.battery_power_tv);
        iv_device = view.findViewById(R.id.iv_device);

        // Tapping the device image seven times opens the log screen
        iv_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickIndex++;
                if (clickIndex == 7) {
                    startActivity(new Intent(getActivity(), LogActivity.class));
                    clickIndex = 0;
                }
            }
        });

        // All nine rows share this fragment's onClick; the device image has its own tap-counting
        // listener instead.
        ota_layout.setOnClickListener(this);
        userinfo_layout.setOnClickListener(this);
        goal_layout.setOnClickListener(this);
        mydevice_layout.setOnClickListener(this);
        setdevice_layout.setOnClickListener(this);
        push_layout.setOnClickListener(this);
        user_manual_layout.setOnClickListener(this);
        about_layout.setOnClickListener(this);
        feedback_layout.setOnClickListener(this);

        newFw_text = view.findViewById(R.id.newFw_text);


        google_fit.setOnClickListener(this);
        // Boolean.valueOf yields true only for "true" in any case, so a missing key (default
        // "false") or any other stored text leaves the switch off.
        String Enable_google_fit = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_google_fit", "false");
        boolean googleFitEnabled = Boolean.valueOf(Enable_google_fit);
        // The state is set before the listener is attached, so restoring it neither writes the
        // setting back nor calls OpenGoogleFit.
        google_fit_switch.setChecked(googleFitEnabled);
        google_fit_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Every change is stored and mirrored into the activity flag. Only switching on
                // calls OpenGoogleFit; switching off just records false.
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "Enable_google_fit", String.valueOf(isChecked));
                mainActivity.google_fit_enable = isChecked;
                if (isChecked)
                    mainActivity.OpenGoogleFit();
            }
        });

        // Both actions are handled by receiver. The registration goes through the host activity
        // and is paired with the unregisterReceiver call in onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
        f.addAction("INTEXFITRIST.BATTERYDATA_BROADCAST");
        getActivity().registerReceiver(receiver, f);

        if (setting_device_tx != null) {
            // The name text is reset to this literal first, so it keeps it when the version check
            // below fails.
            devcie_name_tv.setText("????");
            BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper
                    .getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
            // Only a null address counts as no device here, whereas onResume also treats an empty
            // address as none.
            if (bleDeviceInfo.getBleDeviceAddress() != null) {
                setting_device_tx.setTextColor(getResources().getColor(R.color.text_grey));
                String deviceVersion = mainActivity.getdeviceVersion();
                boolean isKCT = SdkUtil.isKCTDevice(bleDeviceInfo.getType());
                if (isKCT) {
                    devcie_name_tv.setText("" + bleDeviceInfo.getBleDeviceName());
                    firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + deviceVersion);
                    // KCT devices show the whole version string and hide the battery row.
                    battery_power_tv.setVisibility(View.GONE);
                } else {
                    // Other devices need a 12-character version: characters 4 to 7 form a model
                    // tag and 8 to 11 the shown firmware. For example, "XXXXW4S_1234" gives tag
                    // "W4S_", shows "1234" and hides the battery row. Any other length leaves the
                    // firmware text and the name untouched.
                    if (deviceVersion != null && deviceVersion.length() == 12) {
                        String modelTag = deviceVersion.substring(4, 8);
                        firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + deviceVersion.substring(8, 12));
                        // The name is cut at its last dot, so "Band.A1" shows "Band". With no dot
                        // (-1) or only a leading dot (0), the full name is kept.
                        int position = bleDeviceInfo.getBleDeviceName().lastIndexOf(".");
                        if (position <= 0)
                            position = bleDeviceInfo.getBleDeviceName().length();
                        devcie_name_tv.setText("" + bleDeviceInfo.getBleDeviceName().substring(0, position));

                        if (modelTag.equalsIgnoreCase("W4S_")) {
                            battery_power_tv.setVisibility(View.GONE);
                        }
                    }
                }
                String userid = IBraceletplusSQLiteHelper.getRunningData(
                        BleFragmentActivity.iBraceletplusHelper,
                        "userid", "");
                // Colons are stripped so the address can form part of the per-device keys below.
                String device_mac = "";
                if (bleDeviceInfo.getBleDeviceAddress() != null)
                    device_mac = bleDeviceInfo.getBleDeviceAddress().replaceAll(
                            ":", "");
                // The last sync time is stored per user and device as epoch milliseconds in text
                // form. The default "0" is shown as "----".
                long last_read_band_data_time = Long.valueOf(IBraceletplusSQLiteHelper
                        .getRunningData(
                                BleFragmentActivity.iBraceletplusHelper,
                                String.format(
                                        "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT",
                                        userid, device_mac),
                                String.valueOf(0)));
                // The date pattern comes from the time_sort string resource and is formatted in
                // the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_sort), Locale.getDefault());
                String timeString = "----";
                if (last_read_band_data_time != 0)
                    timeString = sdf.format(last_read_band_data_time);
                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " " + timeString);

                // The stored raw power value for this device is turned into the shown percentage
                // by SysUtils.getBatteryPower, together with the device version.
                int mac_power = Integer.valueOf(IBraceletplusSQLiteHelper
                        .getRunningData(BleFragmentActivity.iBraceletplusHelper,
                                String.format(
                                        "DEVICE_POWER_MAC_%1$s",
                                        device_mac),
                                String.valueOf(0)));

                int battery = SysUtils.getBatteryPower(mac_power, deviceVersion);
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + battery + "%");
            } else {
                // With no bound device, the section label turns red and every status line shows
                // "----".
                setting_device_tx.setTextColor(getResources().getColor(R.color.red));
                firmware_tv.setText(getResources().getString(R.string.firmware_version) + " ----");
                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " ----");
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " ----");
            }
        }


        try {
            PackageManager pm = mainActivity.getPackageManager();
            PackageInfo pi;
            // Only versionName is used. If the package lookup fails, app_tv keeps whatever text
            // the layout gave it.
            pi = pm.getPackageInfo(mainActivity.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            String appVer = pi.versionName;
            app_tv.setText(getResources().getString(R.string.settings_app) + " V" + appVer);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the header fill from onCreateView so that values written while another screen
        // was open show up. Unlike there, an empty address counts as no device, and the KCT branch
        // leaves the battery row's visibility as it was.
        if (setting_device_tx != null) {
            devcie_name_tv.setText("????");
            BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
            if (bleDeviceInfo.getBleDeviceAddress() != null && !bleDeviceInfo.getBleDeviceAddress().isEmpty()) {
                setting_device_tx.setTextColor(getResources().getColor(R.color.text_grey));
                String deviceVersion = mainActivity.getdeviceVersion();
                boolean isKCT = SdkUtil.isKCTDevice(bleDeviceInfo.getType());
                if (isKCT) {
                    devcie_name_tv.setText("" + bleDeviceInfo.getBleDeviceName());
                    firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + deviceVersion);
                } else {
                    if (deviceVersion != null && deviceVersion.length() == 12) {
                        String modelTag = deviceVersion.substring(4, 8);
                        firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + deviceVersion.substring(8, 12));
                        int position = bleDeviceInfo.getBleDeviceName().lastIndexOf(".");
                        if (position <= 0)
                            position = bleDeviceInfo.getBleDeviceName().length();
                        devcie_name_tv.setText("" + bleDeviceInfo.getBleDeviceName().substring(0, position));

                        if (modelTag.equalsIgnoreCase("W4S_")) {
                            battery_power_tv.setVisibility(View.GONE);
                        }
                    }
                }
                String userid = IBraceletplusSQLiteHelper.getRunningData(
                        BleFragmentActivity.iBraceletplusHelper,
                        "userid", "");
                String device_mac = "";
                if (bleDeviceInfo.getBleDeviceAddress() != null)
                    device_mac = bleDeviceInfo.getBleDeviceAddress().replaceAll(
                            ":", "");
                long last_read_band_data_time = Long.valueOf(IBraceletplusSQLiteHelper.getRunningData(
                        BleFragmentActivity.iBraceletplusHelper,
                        String.format(
                                "User_%1$s_Mac_%2$s_Last_Read_Band_Data_Time_KCT",
                                userid, device_mac),
                        String.valueOf(0)));
                SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.time_sort), Locale.getDefault());
                String timeString = "----";
                if (last_read_band_data_time != 0)
                    timeString = sdf.format(last_read_band_data_time);
                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " " + timeString);
                int mac_power = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper,
                        String.format("DEVICE_POWER_MAC_%1$s", device_mac), String.valueOf(0)));
                int battery = SysUtils.getBatteryPower(mac_power, deviceVersion);

                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + battery + "%");
            } else {
                setting_device_tx.setTextColor(getResources().getColor(R.color.red));
                firmware_tv.setText(getResources().getString(R.string.firmware_version) + " ----");
                last_sync_time_tv.setText(getResources().getString(R.string.settings_sync_time) + " ----");
                battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " ----");

            }
        }
        // Runs on every resume, so the badge follows firmware strings stored by other screens.
        showNewFwVersion();
    }

    /**
     * Compares the stored server and device firmware strings and shows or hides the red badge with
     * matching text. Each string is reduced, from index 9 on, by appending the decimal char code
     * of each character: tail characters '0','A' give "48"+"65" = "4865". A server string of 9
     * characters or fewer, or a device string not exactly 12 long, returns early and leaves the
     * badge as it was.
     */
    private void showNewFwVersion() {
        String _device_mac = "";
        BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        if (bleDeviceInfo.getBleDeviceAddress() != null)
            _device_mac = bleDeviceInfo.getBleDeviceAddress().replaceAll(":", "");

        String _fw = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, String.format("P_ServiceFwVersion_%1$s", _device_mac), "");
        char[] _c = _fw.toCharArray();
        String serverCodes = "";
        // For the 12-character device string only indexes 9 to 11 count, so tail characters
        // "1","2","3" give "495051".
        for (int i = 9; i < _c.length; i++) {
            serverCodes = serverCodes + String.valueOf((int) _c[i]);
        }
        if (serverCodes.length() <= 0) return;

        String _device_fw = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_" + _device_mac, "");
        if (_device_fw == null || _device_fw.length() != 12) {
            return;
        }
        _c = _device_fw.toCharArray();
        String deviceCodes = "";
        for (int i = 9; i < _c.length; i++) {
            deviceCodes = deviceCodes + String.valueOf((int) _c[i]);
        }
        int serverValue = 0;
        int deviceValue = 0;
        // A code string that does not fit an int, as with a long server string, throws
        // NumberFormatException and leaves the value at 0. A server value that fails this way
        // never shows the badge, while a device value that fails lets any positive server value
        // show it.
        try {
            serverValue = Integer.valueOf(serverCodes);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        try {
            deviceValue = Integer.valueOf(deviceCodes);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (serverValue > deviceValue) {
            // isAdded guards getResources, which throws when the fragment is detached; this method
            // also runs from the receiver.
            if (newFw_text != null && isAdded()) {
                iv_red_circle.setVisibility(View.VISIBLE);
                // The message embeds the raw server string, not the computed number.
                newFw_text.setText(String.format(getResources().getString(R.string.action_new_firmware_message_fmt), _fw));
            }
        } else {
            if (newFw_text != null && isAdded()) {
                iv_red_circle.setVisibility(View.GONE);
                // The empty text is replaced at once by the no-update string.
                newFw_text.setText("");
                newFw_text.setText(getResources().getString(R.string.autoupdate_no_update));
            }

        }

    }

    /**
     * Tap counter for the device image. As a fragment field it survives view recreation, and it
     * returns to 0 after the seventh tap.
     */
    private int clickIndex = 0;

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreateView before the fragment is torn down.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment. It expects a "result" string
     * holding JSON with an "updateInfo" object carrying "versionCode" and "fwUrl", and
     * rebroadcasts both with errorCode 0. An empty result returns early, and any parsing or cast
     * error is printed and dropped; returning true marks every message as handled.
     */
    Handler firmwareUpgradeHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Bundle data = msg.getData();
            String result = data.getString("result");
            try {
                if (TextUtils.isEmpty(result)) {
                    return true;
                }
                JSONObject jsonObject = new JSONObject(result)
                        .getJSONObject("updateInfo");
                String fwver = (String) jsonObject.get("versionCode");
                String url = (String) jsonObject.get("fwUrl");
                Intent intent = new Intent("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage");
                intent.putExtra("errorCode", 0);
                intent.putExtra("firmwareVer", fwver);
                intent.putExtra("url", url);
                getActivity().sendBroadcast(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    });

    /**
     * Firmware notices re-read the version from the host activity and refresh the badge. Battery
     * notices store the value under temp_battery_value and print it directly as a percentage,
     * without the SysUtils conversion used in the header.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action
                    .equals("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
                String deviceVersion = mainActivity.getdeviceVersion();
                // Uses the same 12-character layout as the header, but drops underscores from
                // characters 8 to 11: "XXXXW4S_1_23" gives "1_23", shown as "123".
                if (deviceVersion.length() == 12) {
                    firmware_tv.setText(getResources().getString(R.string.firmware_version) + " " + deviceVersion.substring(8, 12).replace("_", ""));
                }
                showNewFwVersion();
            } else if (action.equals("INTEXFITRIST.BATTERYDATA_BROADCAST")) {
                int battery = intent.getIntExtra("battery", 0);
                IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper,
                        "temp_battery_value", String.valueOf(battery));
                if (battery_power_tv != null)
                    battery_power_tv.setText(getResources().getString(R.string.settings_battery_power) + " " + battery + "%");
            }
        }
    };

    /**
     * Posts method=bracelet.firmwareupgrade as a form body and returns the response body as a
     * string. It returns "" when the fragment is detached or when any exception occurs. The call
     * blocks, and Android rejects network work on the main thread, so it must run on a worker
     * thread.
     */
    private String firmwareUpgrade(String projectCode) {
        if (!isAdded())
            return "";
        try {

            // The target URL comes from a string resource with the project code substituted in.
            String postUrl = String.format(getString(R.string.fw_upgrade_xml), projectCode);
            HttpPost httpPost = new HttpPost(postUrl);
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("method",
                    "bracelet.firmwareupgrade"));
            httpPost.setEntity(new UrlEncodedFormEntity(params));
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpPost);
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
     * Shows a titled message with one OK button. Its listener is empty because clicking a dialog
     * button already dismisses the dialog.
     */
    private void ShowAlertDialog(int msgID) {

        new AlertDialog.Builder(mainActivity).setTitle(R.string.app_info).setMessage(getResources().getString(msgID))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        // BLE state and device info are fetched once per click and shared by both switches below.
        Intent intent = new Intent();
        int bleState = mainActivity.getBleState();
        BleDeviceItem bleDeviceInfo = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);

        // Device-related screens need a bound and connected device
        switch (v.getId()) {
            case R.id.alarm_set_layout:
            case R.id.alarm_sit_long_layout:
            case R.id.drink_water_layout:
            case R.id.aaronli_mode_layout:
            case R.id.push_layout:
            case R.id.setdevice_layout:
            	// A blocked row shows the dialog and returns before the second switch. An allowed
            	// row falls into default's break and continues; bleState values 0 and 1 both
            	// block.
            	if (bleDeviceInfo.getBleDeviceAddress() == null || bleState == 0 || bleState == 1) {
					ShowAlertDialog(R.string.app_device_error_not_available);
					return;
				}
            default:
                break;
        }

        switch (v.getId()) {

            case R.id.ota_layout:
    			// The OTA row is not in the gate list above, so it applies the same address and
    			// state check itself.
    			if (bleDeviceInfo.getBleDeviceAddress() != null && bleState != 0 && bleState != 1) {
    				Intent intent_ota = new Intent();
    				intent_ota.setClass(getActivity(), OtaActivity.class);
    				startActivity(intent_ota);
    			} else {
				ShowAlertDialog(R.string.app_device_error_not_available);
				return;
			}
                break;
            case R.id.userinfo_layout:
                intent.setClass(mainActivity, PremierSettingUserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.goal_layout:
                intent.setClass(mainActivity, PremierGoalActivity.class);
                startActivity(intent);
                break;
            case R.id.mydevice_layout:
                intent.setClass(mainActivity, PremierSettingDeviceInfoActivity.class);
                startActivity(intent);
                break;

            case R.id.setdevice_layout:
                intent.setClass(
                        mainActivity,
                        SettingDeviceParameterActivity.class);
                startActivity(intent);
                break;


            case R.id.push_layout:
                intent.setClass(mainActivity, AppShowNotificationActivity.class);
                startActivity(intent);
                break;
            case R.id.user_manual_layout:
                // The manual screen receives only a title under "title_name"; the bundle carries
                // nothing else.
                Intent intent2 = new Intent(getActivity(), HtmlContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("title_name", getResources().getString(R.string.user_manual));
                intent2.putExtras(bundle);
                startActivity(intent2);
                break;
            case R.id.feedback_layout:
                intent.setClass(mainActivity, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.about_layout:
                intent.setClass(mainActivity, PremierAboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Holds one GPS sample of a run. The fields are private and set only through the constructor.
     */
    private class GpsItem {
        private long gpstime;
        private double lat_result;
        private double lon_result;
        private double speed;
        private int altitude;
        private int sporttype;
        private int heart;
        private String running_id;

        /**
         * The argument order differs from the field order: sport type and run id come first, speed
         * follows altitude, and heart is last.
         */
        private GpsItem(int sporttype, String running_id, long gpstime, double lat_result, double lon_result, int altitude, double speed, int heart) {
            this.sporttype = sporttype;
            this.running_id = running_id;
            this.gpstime = gpstime;
            this.lat_result = lat_result;
            this.lon_result = lon_result;
            this.altitude = altitude;
            this.speed = speed;
            this.heart = heart;
        }
    }

    /**
     * Starts BluetoothLeService with cmd=setparams in its extras, so the service receives the
     * request to send parameters to the device.
     */
    protected void setparamToDevice() {
        Intent serviceIntent = new Intent(mainActivity, BluetoothLeService.class);
        Bundle Extras = new Bundle();
        Extras.putString("cmd",
                "setparams");
        serviceIntent.putExtras(Extras);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainActivity.startService(serviceIntent);
    }
}
