/*
 * A settings screen for the paired wristband. Each switch saves its on/off state as a
 * "true"/"false" string in the running-data store, and some switches also push the change to the
 * band. Bands that SdkUtil treats as KCT, judged by the static curDeviceType, are driven through
 * the application's KCT Bluetooth service. Other bands are driven by starting BluetoothLeService
 * with a "cmd" extra. Clicking a row opens a sub-screen or starts the restore or clear-data flow,
 * and a broadcast receiver ends the clear-data wait or re-evaluates row visibility when firmware
 * news arrives. curDeviceType is refreshed inside getdeviceVersion, so type checks rely on that
 * method running first.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.Constants;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;

import me.imid.view.SwitchButton;

public class SettingDeviceParameterActivity extends BleFragmentActivity implements View.OnClickListener {

	private LinearLayout add_exercise_layout, alarm_set_layout, drink_water_layout, aaronli_mode_layout,alarm_sit_long_layout;

	private LinearLayout heart_test_layout, auto_sleep_layout;
	private TextView restore_text, clear_alldata_text;
	private SwitchButton turnthewrist_switch, anti_lost_switch, control_music_switch, control_camera_switch, new_call_switch;
	private SwitchButton control_heart_test, control_temperature, control_bloodPressure;
	private RelativeLayout heart_RelativeLayout, temprature_RelativeLayout, bloodPressure_RelativeLayout;

	/**
	 * Static, so the value outlives an instance and is shared with other classes. It starts as
	 * "xMan" and is overwritten by getdeviceVersion whenever a device address is stored.
	 */
	public static String curDeviceType = "xMan";

	/**
	 * Holds only the clear-data timeout. The receiver cancels it when a reply comes, and onDestroy
	 * cancels it so it cannot fire after the screen is gone.
	 */
	private Handler handler = new Handler();
	private ProgressDialog curProgressDlg = null;

	// 清除数据超时处理
	private Runnable clearDataTimeout = new Runnable() {

		@Override
		public void run() {
			// Runs 10 seconds after the clear request unless a success or error broadcast removed
			// it first. It closes the progress dialog and reports the timeout.
			curProgressDlg.dismiss();
			Toast.makeText(SettingDeviceParameterActivity.this, R.string.main_action_clear_all_data_timeout_tips, Toast.LENGTH_SHORT).show();
		}
	};

	protected String fwVer, hwVer, fwProjectCode, newServerFwVer; // 保存服务器固件版本号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android throws if a
		// window feature is requested after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.setting_device_activity);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingDeviceParameterActivity.this.finish();
			}
		});

		// Views are found before the receiver is registered, because the receiver's firmware
		// branch calls initShowView, which touches these views.
		initView();

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION");
		myIntentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS");
		myIntentFilter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR");
		// onDestroy unregisters this same receiver instance.
		registerReceiver(receiver, myIntentFilter);
	}

	private void initView() {

		anti_lost_switch = findViewById(R.id.anti_lost_switch);
		// Boolean.valueOf returns true only for "true" in any letter case. A missing entry falls
		// back to the default string, and any other stored text reads as off. Anti-lost defaults
		// to off.
		anti_lost_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(false))));
		anti_lost_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value is saved before the command is sent, because the "setparams" intent
				// carries no setting values of its own.
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Anti_Lost", String.valueOf(isChecked));
				setparamToDevice();
			}
		});

		turnthewrist_switch = findViewById(R.id.turnthewrist_switch);
		turnthewrist_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Turnthewrist_switch", String.valueOf(false))));
		turnthewrist_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Turnthewrist_switch", String.valueOf(isChecked));
				// KCT bands get the gesture setting directly, with the new state passed as both
				// the second and third arguments. Other bands get the generic "setparams" command.
				if (SdkUtil.isKCTDevice(curDeviceType)) {
					CrashApplication.getmKCTBluetoothService().syn_gestureData(true, isChecked, isChecked);
				} else {
					setparamToDevice();
				}
			}
		});

		control_music_switch = findViewById(R.id.control_music_switch);
		// Music and camera remote control default to on, unlike the other switches. Their handlers
		// only save the value and send nothing to the band, and the new-call switch below does the
		// same.
		control_music_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(true))));
		control_music_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Music", String.valueOf(isChecked));
			}
		});

		control_camera_switch = findViewById(R.id.control_camera_switch);
		control_camera_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(true))));
		control_camera_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_Remote_Control_Camera", String.valueOf(isChecked));
			}
		});

		new_call_switch = findViewById(R.id.new_call_switch);
		new_call_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(false))));
		new_call_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Enable_New_Call", String.valueOf(isChecked));
			}
		});

		control_heart_test = findViewById(R.id.control_heart_test);
		control_heart_test.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Auto_Heartrate", String.valueOf(false))));
		control_heart_test.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Auto_Heartrate", String.valueOf(isChecked));
				// Automatic heart-rate testing has a KCT-specific call. Other bands get the FF
				// command with flag 0, the same flag the temperature and blood-pressure switches
				// send.
				if (SdkUtil.isKCTDevice(curDeviceType)) {
					CrashApplication.getmKCTBluetoothService().syn_autoHeartTest(isChecked);
				} else {
					setparamToDeviceFF(0);
				}
			}
		});

		control_temperature = findViewById(R.id.control_temperature);
		control_temperature.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Auto_Temprature", String.valueOf(false))));
		control_temperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Auto_Temprature", String.valueOf(isChecked));
				// There is no KCT branch here, so flag 0 goes out whatever the device type.
				setparamToDeviceFF(0);
			}
		});

		control_bloodPressure = findViewById(R.id.control_bloodPressure);
		control_bloodPressure.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Auto_Bloodpressure", String.valueOf(false))));
		control_bloodPressure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Auto_Bloodpressure", String.valueOf(isChecked));
				setparamToDeviceFF(0);
			}
		});

		// The sleep, heart-test, restore and clear-data rows are not covered by the connection
		// check that onClick applies to the alarm, water, sit-long, mode and exercise rows.
		auto_sleep_layout = findViewById(R.id.auto_sleep_layout);
		heart_test_layout = findViewById(R.id.heart_test_layout);
		auto_sleep_layout.setOnClickListener(this);
		heart_test_layout.setOnClickListener(this);

		restore_text = findViewById(R.id.restore_text);
		clear_alldata_text = findViewById(R.id.clear_alldata_text);

		restore_text.setOnClickListener(this);
		clear_alldata_text.setOnClickListener(this);

		heart_RelativeLayout = findViewById(R.id.heart_RelativeLayout);
		temprature_RelativeLayout = findViewById(R.id.temprature_RelativeLayout);
		bloodPressure_RelativeLayout = findViewById(R.id.bloodPressure_RelativeLayout);

		alarm_set_layout = findViewById(R.id.alarm_set_layout);
		drink_water_layout = findViewById(R.id.drink_water_layout);
		alarm_sit_long_layout = findViewById(R.id.alarm_sit_long_layout);
		aaronli_mode_layout = findViewById(R.id.aaronli_mode_layout);
		add_exercise_layout = findViewById(R.id.add_exercise_layout);

		alarm_set_layout.setOnClickListener(this);
		drink_water_layout.setOnClickListener(this);
		aaronli_mode_layout.setOnClickListener(this);
		alarm_sit_long_layout.setOnClickListener(this);
		add_exercise_layout.setOnClickListener(this);

		initShowView();
	}

	private void initShowView() {
		// Only the heart-rate row is shown. The temperature and blood-pressure rows start hidden
		// and are never shown here, although their switches are still wired up.
		heart_RelativeLayout.setVisibility(View.VISIBLE);
		temprature_RelativeLayout.setVisibility(View.GONE);
		bloodPressure_RelativeLayout.setVisibility(View.GONE);

		add_exercise_layout.setVisibility(View.VISIBLE);
		// This call must come before the KCT test because it also refreshes curDeviceType from the
		// stored device record.
		String version = getdeviceVersion();

		// KCT bands never show the exercise row, whatever their firmware version.
		if (SdkUtil.isKCTDevice(curDeviceType)) {
			add_exercise_layout.setVisibility(View.GONE);
		}

		// 只有支持运动模式的固件版本才显示添加运动
		if (version != null && version.length() == 12) {
			// Only a 12-character version is inspected. Characters at indexes 4 to 7 (substring's
			// end index is exclusive) go to Constants.bExercise, and a false result hides the row.
			// A version of any other length leaves the row as already set above.
			if (!Constants.bExercise(version.substring(4, 8))) {
				add_exercise_layout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {

		// The device record and connection state are read fresh on every click, so a band that was
		// bonded or dropped after the screen opened is taken into account.
		int deviceState = getBleState();
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);

		switch (v.getId()) {
			case R.id.setdevice_layout:
			case R.id.push_layout:
			case R.id.alarm_set_layout:
			case R.id.drink_water_layout:
			case R.id.aaronli_mode_layout:
			case R.id.alarm_sit_long_layout:
			case R.id.add_exercise_layout:
				// A row in this group is blocked with an alert when no address is stored or the
				// state is 0 or 1. Any other id skips this check.
				if (null == bleDeviceItem.getBleDeviceAddress() || deviceState == 0 || deviceState == 1) {
					ShowAlertDialog(R.string.app_device_error_not_available);
					return;
				}
				break;
			default:
				break;
		}

		// One Intent is reused. Only the branches that set a class start an activity, while
		// restore and clear-data open confirmation dialogs instead.
		Intent curIntent = new Intent();
		switch (v.getId()) {

			case R.id.auto_sleep_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, SleepPreferenceActivity.class);
				startActivity(curIntent);
				break;

			case R.id.heart_test_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, HeartTestMode.class);
				startActivity(curIntent);
				break;

			case R.id.restore_text:
				RestoreFactory();
				break;

			case R.id.clear_alldata_text:
				ClearAllData();
				break;

			case R.id.alarm_set_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, SettingAlarmsInfoActivity.class);
				startActivity(curIntent);
				break;

			case R.id.drink_water_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, DrinkWaterActivity.class);
				startActivity(curIntent);
				break;

			case R.id.alarm_sit_long_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, SitLongAlarmActivity.class);
				startActivity(curIntent);
				break;

			case R.id.aaronli_mode_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, AaronLiModeActivity.class);
				startActivity(curIntent);
				break;

			case R.id.add_exercise_layout:
				curIntent.setClass(SettingDeviceParameterActivity.this, AddExerciseActivity.class);
				startActivity(curIntent);
				break;

			default:
				break;
		}
	}

	/**
	 * The OK listener is empty, so the button only closes the dialog.
	 */
	private void ShowAlertDialog(int resStringId) {
		new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage(getResources().getString(resStringId)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();

	}

	private void RestoreFactory() {
		new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.restore_factory_settings_confirm)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing is sent until the user confirms. KCT bands reset through
				// syn_resetFactoryData, and other bands get the FF command with flag 3.
				if (SdkUtil.isKCTDevice(curDeviceType)) {
					CrashApplication.getmKCTBluetoothService().syn_resetFactoryData();
				} else {
					setparamToDeviceFF(3);
				}
			}
		}).setNegativeButton(R.string.action_cancel, null).show();
	}

	private void ClearAllData() {
		new AlertDialog.Builder(this).setTitle(R.string.app_info).setMessage(getResources().getString(R.string.main_action_clear_all_data_confirm)).setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Scheduling the timeout before the request means the window of 10 * 1000 ms = 10
				// s covers the whole exchange. Only the success or error broadcast cancels it.
				handler.postDelayed(clearDataTimeout, 10 * 1000);
				// The dialog is kept in curProgressDlg so that whichever comes first (success,
				// error or timeout) can close it.
				curProgressDlg = ProgressDialog.show(SettingDeviceParameterActivity.this, "", getResources().getString(R.string.main_action_clear_all_data_tips), true);
				clearDeviceAllData();
			}
		}).setNegativeButton(R.string.action_cancel, null).show();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// A newly reported firmware version can change whether the exercise row applies, so
			// visibility is recomputed.
			if (action.equals("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION")) {
				initShowView();
			} else if (action.equals("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION_CurrentPage")) {

				int errorCode = intent.getIntExtra("errorCode", 0);
				newServerFwVer = intent.getStringExtra("firmwareVer");

				char[] cServerfw = newServerFwVer.toCharArray();
				String sServerfw = "";
				for (int i = 9; i < cServerfw.length; i++) {// 截取固件版本最后几位
					sServerfw += String.valueOf((int) cServerfw[i]);
				}

				String fwUrl = intent.getStringExtra("url");

				char[] cfw = fwVer.toCharArray();
				String sfw = "";
				for (int i = 9; i < cfw.length; i++) {// 截取固件版本最后几位
					sfw += String.valueOf((int) cfw[i]);
				}
				int sServVer = 0;
				try {
					sServVer = Integer.valueOf(sServerfw);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				int sVer = 0;
				try {
					sVer = Integer.valueOf(sfw);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				initShowView();

			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_SUCCESS")) {
				// The timeout is removed first so that its timeout toast cannot appear after a
				// successful clear. The null check covers a broadcast that arrives when no clear
				// was started from this screen.
				handler.removeCallbacks(clearDataTimeout);
				if (curProgressDlg != null) {
					curProgressDlg.dismiss();
				}

			} else if (action.equals("INTEXFITRIST.ACTION_NOTIFY_BLE_CLEAR_DATA_ERROR")) {
				handler.removeCallbacks(clearDataTimeout);
				if (curProgressDlg != null) {
					curProgressDlg.dismiss();
				}

				// Unlike success, an error is also reported to the user.
				Toast.makeText(SettingDeviceParameterActivity.this, R.string.main_action_clear_all_data_error_tips, Toast.LENGTH_SHORT).show();

			}

		}
	};

	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		// This stops the pending timeout from running against a destroyed activity.
		handler.removeCallbacks(clearDataTimeout);
		super.onDestroy();

	}

	// 発送參數给設備
	protected void setparamToDevice() {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "setparams");
		intent.putExtras(b);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	// 发送FF命令给设备
	protected void setparamToDeviceFF(int flag) {
		Intent intent = new Intent(this, BluetoothLeService.class);
		Bundle b = new Bundle();
		b.putString("cmd", "sendFF");
		// OperationFlag is 0 from the heart-rate, temperature and blood-pressure switches, and 3
		// from restore factory settings.
		b.putInt("OperationFlag", flag);
		intent.putExtras(b);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startService(intent);
	}

	/**
	 * This is the fallback returned when no version is stored for the device, which fails the
	 * 12-character check in initShowView.
	 */
	private String deviceVersion = "";

	public String getdeviceVersion() {
		BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String sMac = "";
		// With no stored address, the key is just the "device_fw_" prefix and curDeviceType keeps
		// its previous value.
		if (null != bleDeviceItem.getBleDeviceAddress()) {
			// For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", so the version is read from
			// "device_fw_AABBCCDDEEFF".
			sMac = bleDeviceItem.getBleDeviceAddress().replaceAll(":", ""); // 删除":"
			curDeviceType = bleDeviceItem.getType();
		}
		return IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "device_fw_" + sMac, deviceVersion);
	}
}
