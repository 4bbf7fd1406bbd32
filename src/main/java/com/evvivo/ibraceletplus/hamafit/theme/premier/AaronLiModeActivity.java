/*
 * Edits a start time, an end time and an on/off switch, read from and saved through
 * IBraceletplusSQLiteHelper running data under AaronLiModeActivity_* keys. Tapping the start or
 * end row selects it: initbg highlights it and its time is loaded into the hour and minute
 * pickers. Each picker change writes "HH:MM" into the selected row's text and re-derives whether
 * the end falls today or tomorrow. The TextViews hold the working values, and the stored values
 * change only on save. Save stores all three values and then asks the device to sync. A loading
 * dialog stays up until a SUCCESS or ERROR broadcast replaces it with a result alert.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.LoadingDialog;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;

import me.imid.view.SwitchButton;

public class AaronLiModeActivity extends BleFragmentActivity implements
		View.OnClickListener {

	/**
	 * The day labels show either the "today" or the "tomorrow" string, as set by initText and
	 * compare_day.
	 */
	private TextView start_day;
	private TextView start_time;
	private TextView end_day;
	private TextView end_time;
	private LinearLayout start_layout;
	private LinearLayout end_layout;

	private SwitchButton AaronLi_mode_switch;
	/**
	 * Updated on every toggle. Save persists this field, not the switch widget itself.
	 */
	private boolean AaronLi_mode_on;

	/**
	 * Tells which row the pickers edit. Only the exact value "start_layout" means the start row;
	 * any other value means the end row.
	 */
	private String choose_layout = "start_layout";
	private int starthour;
	private int startmin;
	private int endhour;
	private int endmin;
	// 定义一个时间选择器
	private NumberPicker set_hour;
	private NumberPicker set_min;
	/**
	 * Non-null only while a save is waiting for its result broadcast.
	 */
	protected LoadingDialog operatingDialog;
	/**
	 * Both branches act only while operatingDialog is non-null, so a broadcast that arrives with
	 * no save pending shows nothing.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action
					.equals("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS")) {
				// 保存参数成功
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					operatingDialog = null;

					new AlertDialog.Builder(AaronLiModeActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									getResources().getString(
											R.string.action_save_aaronli_success)) // 提示消息
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			} else if (action
					.equals("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					operatingDialog = null;

					new AlertDialog.Builder(AaronLiModeActivity.this)
							.setTitle(R.string.app_info)
							.setMessage(
									getResources().getString(
											R.string.action_save_aaronli_error)) // 提示消息
							.setPositiveButton(R.string.action_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.aaronlimodeactivity);

		LinearLayout back = findViewById(R.id.llBack);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.save_layout).setOnClickListener(this);
		initView();
		// initView must run first, because initbg and initText use the views and pickers it binds.
		initbg(choose_layout);
		initText();

		IntentFilter filter = new IntentFilter();
		filter.addAction("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS");
		filter.addAction("hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_ERROR");
		// Registered once the views exist, because the handlers touch the activity; it is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null){
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void initText() {
		// 22:00 and 07:00 are the defaults when nothing has been stored yet.
		String timeText = "22:00";
		timeText = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "AaronLiModeActivity_start_time", timeText);
		start_time.setText(timeText);

		timeText = "07:00";
		timeText = IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "AaronLiModeActivity_end_time", timeText);
		end_time.setText(timeText);

		// The stored text must be "H:M" with numeric parts, or parseInt throws. For example, 22:00
		// is 1320 minutes and 07:00 is 420; since 1320 > 420, the end is labelled tomorrow. Equal
		// times count as both today.
		int starthour = Integer.parseInt(start_time.getText().toString()
				.split(":")[0]);
		int startmin = Integer.parseInt(start_time.getText().toString()
				.split(":")[1]);
		int endhour = Integer.parseInt(end_time.getText().toString()
				.split(":")[0]);
		int endmin = Integer.parseInt(end_time.getText().toString().split(":")[1]);

		if ((starthour * 60 + startmin) > (endhour * 60 + endmin)) {
			end_day.setText(getResources().getString(R.string.AaronLi_mode_tomorrow));
			start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
		} else {
			end_day.setText(getResources().getString(R.string.AaronLi_mode_today));
			start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
		}
		// The pickers start on the start time, matching the initial choose_layout value of
		// "start_layout".
		set_hour.setValue(Integer.parseInt(start_time.getText().toString()
				.split(":")[0]));
		set_min.setValue(Integer.parseInt(start_time.getText().toString()
				.split(":")[1]));
	}

	private void initView() {
		start_layout = findViewById(R.id.start_layout);
		start_layout.setOnClickListener(this);
		end_layout = findViewById(R.id.end_layout);
		end_layout.setOnClickListener(this);
		start_day = findViewById(R.id.start_day);
		start_time = findViewById(R.id.start_time);
		end_day = findViewById(R.id.end_day);
		end_time = findViewById(R.id.end_time);
		AaronLi_mode_switch = findViewById(R.id.AaronLi_mode_switch);
		// A stored value other than "true" (ignoring case) reads as false, and so does a missing
		// key through the "false" default.
		AaronLi_mode_on = Boolean.valueOf(IBraceletplusSQLiteHelper.getRunningData(
				iBraceletplusHelper, "AaronLiModeActivity_switch", String.valueOf(false)));
		AaronLi_mode_switch.setChecked(Boolean.valueOf(IBraceletplusSQLiteHelper
				.getRunningData(iBraceletplusHelper,
						"AaronLiModeActivity_switch", String.valueOf(false))));
		AaronLi_mode_switch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton button,
							boolean isChecked) {
						AaronLi_mode_on = isChecked;
					}
				});
		set_hour = findViewById(R.id.set_hour);
		set_min = findViewById(R.id.set_min);
		// The ranges 0–23 and 0–59 match the HH:MM text the listeners build.
		set_hour.setMaxValue(23);
		set_hour.setMinValue(0);
		set_min.setMinValue(0);
		set_min.setMaxValue(59);
		// FOCUS_BLOCK_DESCENDANTS keeps focus off the picker's inner text field, so values change
		// only by scrolling.
		set_hour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		set_min.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// Both pickers are read instead of newVal, so the text always combines the current hour
		// and minute. Each part is zero-padded; for example h=7 and m=5 gives "07:05".
		set_hour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				String strhour = "";
				String strmin = "";
				int h = set_hour.getValue();
				int m = set_min.getValue();
				if (h < 10) {
					strhour = "0" + h;
				} else {
					strhour = h + "";
				}
				if (m < 10) {
					strmin = "0" + m;
				} else {
					strmin = m + "";
				}
				if ("start_layout".equals(choose_layout)) {

					start_time.setText(strhour + ":" + strmin);
				} else {
					end_time.setText(strhour + ":" + strmin);
				}
				compare_day();
			}
		});

		// Follows the same steps as the hour listener, so either picker produces the same text.
		set_min.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				String strhour = "";
				String strmin = "";
				int h = set_hour.getValue();
				int m = set_min.getValue();
				if (h < 10) {
					strhour = "0" + h;
				} else {
					strhour = h + "";
				}
				if (m < 10) {
					strmin = "0" + m;
				} else {
					strmin = m + "";
				}
				if ("start_layout".equals(choose_layout)) {

					start_time.setText(strhour + ":" + strmin);
				} else {
					end_time.setText(strhour + ":" + strmin);
				}
				compare_day();
			}
		});
	}

	/**
	 * Applies the same minutes-since-midnight rule as initText, using whatever is currently shown
	 * in the two rows.
	 */
	protected void compare_day() {
		String start_text = start_time.getText().toString();
		String end_text = end_time.getText().toString();

		int starthour = Integer.parseInt(start_text.split(":")[0]);
		int startmin = Integer.parseInt(start_text.split(":")[1]);
		int endhour = Integer.parseInt(end_text.split(":")[0]);
		int endmin = Integer.parseInt(end_text.split(":")[1]);
		if ((starthour * 60 + startmin) > (endhour * 60 + endmin)) {
			end_day.setText(getResources().getString(R.string.AaronLi_mode_tomorrow));
			start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
		} else {
			end_day.setText(getResources().getString(R.string.AaronLi_mode_today));
			start_day.setText(getResources().getString(R.string.AaronLi_mode_today));
		}
	}

	@Override
	public void onClick(View v) {
		// Both texts are read up front so a row tap can load its displayed time into the pickers.
		String start_text = start_time.getText().toString();
		String end_text = end_time.getText().toString();
		switch (v.getId()) {
		case R.id.save_layout:
			// Stored before the device sync starts. The switch value is whatever the last toggle
			// left in AaronLi_mode_on.
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"AaronLiModeActivity_switch", String.valueOf(AaronLi_mode_on));
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"AaronLiModeActivity_start_time", start_text);
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper,
					"AaronLiModeActivity_end_time", end_text);

			// KCT devices sync through the application-wide KCT service. Other devices get a
			// BluetoothLeService start with cmd "setparams".
			if (SdkUtil.isKCTDevice(curDeviceType)) {
				CrashApplication.getmKCTBluetoothService().syn_donotdisturb();
			} else {
				Intent intent = new Intent(this, BluetoothLeService.class);
				Bundle bundle = new Bundle();
				bundle.putString("cmd", "setparams");
				intent.putExtras(bundle);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startService(intent);
			}
			// Created only after the sync request has been sent. Outside touches cannot cancel it,
			// so it stays until the receiver closes it.
			operatingDialog = new LoadingDialog(this);
			operatingDialog.setTips(getResources().getString(
					R.string.action_save_aaronli));
			operatingDialog.setCanceledOnTouchOutside(false);
			operatingDialog.show();
			break;
		case R.id.start_layout:
			// Selecting a row updates choose_layout before the pickers are set, so the listeners
			// write to this row.
			choose_layout = "start_layout";
			initbg(choose_layout);
			set_hour.setValue(Integer.parseInt(start_text.split(":")[0]));
			set_min.setValue(Integer.parseInt(start_text.split(":")[1]));

			break;
		case R.id.end_layout:
			choose_layout = "end_layout";
			initbg(choose_layout);
			set_hour.setValue(Integer.parseInt(end_text.split(":")[0]));
			set_min.setValue(Integer.parseInt(end_text.split(":")[1]));
			break;
		}
	}

	/**
	 * The selected row gets the AaronLi_mode_item_bg background with setting_item_bg text, and the
	 * other row gets white with alarm_text. Any argument other than "start_layout" highlights the
	 * end row.
	 */
	private void initbg(String layout) {
		if ("start_layout".equals(layout)) {
			start_layout.setBackgroundColor(getResources().getColor(
					R.color.AaronLi_mode_item_bg));
			start_day.setTextColor(getResources().getColor(
					R.color.setting_item_bg));
			start_time.setTextColor(getResources().getColor(
					R.color.setting_item_bg));
			end_layout.setBackgroundColor(getResources().getColor(
					R.color.white));
			end_day.setTextColor(getResources().getColor(R.color.alarm_text));
			end_time.setTextColor(getResources().getColor(R.color.alarm_text));
		} else {
			end_layout.setBackgroundColor(getResources().getColor(
					R.color.AaronLi_mode_item_bg));
			end_day.setTextColor(getResources().getColor(
					R.color.setting_item_bg));
			end_time.setTextColor(getResources().getColor(
					R.color.setting_item_bg));
			start_layout.setBackgroundColor(getResources().getColor(
					R.color.white));
			start_day.setTextColor(getResources().getColor(R.color.alarm_text));
			start_time.setTextColor(getResources().getColor(R.color.alarm_text));
		}
	}
}
