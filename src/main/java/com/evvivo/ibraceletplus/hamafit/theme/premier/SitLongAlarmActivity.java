/*
 * Loads the idle reminder's switch, three pickers and week_days row from stored keys, and writes
 * them back only on Save. Save then starts SetPersonalInfoActivity with E_INFO_TYPE_IDLE and
 * closes the screen; Back discards the edits. The key names appear twice, in onCreate and in the
 * Save handler, and the two must stay equal.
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
 * The sit-long (idle) reminder: on or off, from and to which hour, every how many minutes and on
 * which days, under the Enable_Alarm_Idle keys that the band service's syn_sedentary reads. Save
 * stores them and opens SetPersonalInfoActivity, which sends them to the band.
 */
public class SitLongAlarmActivity extends BleFragmentActivity {
	private CompoundButton idle_switch;
	private NumberPicker idle_begin_hour, idle_end_hour, idle_minutes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_sit_long_alarm);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		idle_switch = findViewById(R.id.idle_switch);
		idle_begin_hour = findViewById(R.id.idle_begin_hour);
		idle_end_hour = findViewById(R.id.idle_end_hour);
		idle_minutes = findViewById(R.id.idle_minutes);
		final View days = findViewById(R.id.week_days);

		RunningDataViews.load(idle_switch, "Enable_Alarm_Idle");
		// With nothing stored, the reminder runs from hour 9 to hour 18 every 30 minutes; both
		// hour pickers span 0 to 23 and the interval spans 15 to 240.
		RunningDataViews.load(idle_begin_hour, 0, 23, "Enable_Alarm_Idle_Begin_Hour", "9");
		RunningDataViews.load(idle_end_hour, 0, 23, "Enable_Alarm_Idle_End_Hour", "18");
		RunningDataViews.load(idle_minutes, 15, 240, "Enable_Alarm_Idle_Minutes", "30");
		// Days 1 to 5 are on by default, which is what loadDays sets when a day key is absent.
		RunningDataViews.loadDays(days, "Enable_Alarm_Idle_Period_");

		findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunningDataViews.save(idle_switch, "Enable_Alarm_Idle");
				RunningDataViews.save(idle_begin_hour, "Enable_Alarm_Idle_Begin_Hour");
				RunningDataViews.save(idle_end_hour, "Enable_Alarm_Idle_End_Hour");
				RunningDataViews.save(idle_minutes, "Enable_Alarm_Idle_Minutes");
				RunningDataViews.saveDays(days, "Enable_Alarm_Idle_Period_");
				// Started only after every key is stored, because the intent carries only
				// info_type and the values reach the next screen through storage.
				Intent intent = new Intent(SitLongAlarmActivity.this, SetPersonalInfoActivity.class);
				intent.putExtra("info_type", SetPersonalInfoActivity.E_INFO_TYPE_IDLE);
				startActivity(intent);
				finish();
			}
		});
	}
}
