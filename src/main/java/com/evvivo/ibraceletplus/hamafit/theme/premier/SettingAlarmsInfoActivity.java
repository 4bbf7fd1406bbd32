/*
 * Fills four identical alarm blocks, found by ALARM_IDS, from stored keys when the screen opens,
 * and stores all four only when Save is tapped. Each block's children share the same ids, so every
 * lookup is made inside that block's view. Save rebuilds the same key names as onCreate, then
 * starts SetPersonalInfoActivity with E_INFO_TYPE_ALARM and closes; Back leaves storage unchanged.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.R;

/**
 * The band's four alarms: each on or off, its time, its smart-alarm minutes and its days, under the
 * keys Enable_Alarm_<n>_Clock... that the band service's syn_clock reads. Save stores them and opens
 * SetPersonalInfoActivity, which sends them to the band.
 */
public class SettingAlarmsInfoActivity extends BleFragmentActivity {
	private static final int[] ALARM_IDS = { R.id.alarm_1, R.id.alarm_2, R.id.alarm_3, R.id.alarm_4 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_setting_alarms);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		for (int i = 0; i < ALARM_IDS.length; i++) {
			View alarm = findViewById(ALARM_IDS[i]);
			// Alarm numbers start at 1: for i = 1 the keys are Enable_Alarm_2_Clock,
			// Enable_Alarm_2_Clock_Hour_1, _Minute_1, _Smart_Alarm_1, and
			// Enable_Alarm_2_Clock_Period_1 to _7.
			String key = "Enable_Alarm_" + (i + 1) + "_Clock";
			CompoundButton enable = alarm.findViewById(R.id.alarm_enable);
			enable.setText(getString(R.string.alarm_fmt, i + 1));
			RunningDataViews.load(enable, key);
			// With nothing stored, an alarm is at 7:00 with smart-alarm 0; the smart picker spans
			// 0 to 30.
			RunningDataViews.load((NumberPicker) alarm.findViewById(R.id.alarm_hour), 0, 23, key + "_Hour_1", "7");
			RunningDataViews.load((NumberPicker) alarm.findViewById(R.id.alarm_minute), 0, 59, key + "_Minute_1", "0");
			RunningDataViews.load((NumberPicker) alarm.findViewById(R.id.alarm_smart), 0, 30, key + "_Smart_Alarm_1", "0");
			RunningDataViews.loadDays(alarm, key + "_Period_");
		}

		findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < ALARM_IDS.length; i++) {
					View alarm = findViewById(ALARM_IDS[i]);
					// Must build exactly the names used in onCreate, or saved values would land
					// under keys that are never loaded.
					String key = "Enable_Alarm_" + (i + 1) + "_Clock";
					RunningDataViews.save((CompoundButton) alarm.findViewById(R.id.alarm_enable), key);
					RunningDataViews.save((NumberPicker) alarm.findViewById(R.id.alarm_hour), key + "_Hour_1");
					RunningDataViews.save((NumberPicker) alarm.findViewById(R.id.alarm_minute), key + "_Minute_1");
					RunningDataViews.save((NumberPicker) alarm.findViewById(R.id.alarm_smart), key + "_Smart_Alarm_1");
					RunningDataViews.saveDays(alarm, key + "_Period_");
				}
				Intent intent = new Intent(SettingAlarmsInfoActivity.this, SetPersonalInfoActivity.class);
				intent.putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_ALARM);
				startActivity(intent);
				finish();
			}
		});
	}
}
