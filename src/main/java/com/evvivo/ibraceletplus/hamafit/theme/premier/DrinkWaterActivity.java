/*
 * Loads the reminder's switch, four pickers and week_days row from stored keys when the screen
 * opens, and writes them back only when Save is tapped; leaving with Back discards the edits.
 * After storing, Save calls syn_drink on the service that CrashApplication holds and closes the
 * screen.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.R;

/**
 * The drink reminder: on or off, the first reminder's time, every how many minutes, how many times
 * more and on which days, under the keys the band service's syn_drink reads. Save stores them and
 * has the band link send them (syn_drink).
 */
public class DrinkWaterActivity extends BleFragmentActivity {
	private CompoundButton drink_switch;
	private NumberPicker drink_hour, drink_min, drink_interval, drink_times;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_drink_water);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		drink_switch = findViewById(R.id.drink_switch);
		drink_hour = findViewById(R.id.drink_hour);
		drink_min = findViewById(R.id.drink_min);
		drink_interval = findViewById(R.id.drink_interval);
		drink_times = findViewById(R.id.drink_times);
		final View days = findViewById(R.id.week_days);

		RunningDataViews.load(drink_switch, "Enable_DRINK");
		// Defaults apply only when a key is absent: with nothing stored, the first reminder is at
		// 7:30, repeats every 30 minutes, and has no extra repeats.
		RunningDataViews.load(drink_hour, 0, 23, "Enable_DRINK_Hour", "7");
		RunningDataViews.load(drink_min, 0, 59, "Enable_DRINK_Min", "30");
		// The interval picker spans 15 to 240 minutes and the repeat count 0 to 23; the bounds are
		// set before the stored value is applied.
		RunningDataViews.load(drink_interval, 15, 240, "Enable_REPEAT_MINUTES", "30");
		RunningDataViews.load(drink_times, 0, 23, "Enable_REPEAT_TIMES", "0");
		RunningDataViews.loadDays(days, "Enable_DRINGK_WATER_Period_");

		findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RunningDataViews.save(drink_switch, "Enable_DRINK");
				RunningDataViews.save(drink_hour, "Enable_DRINK_Hour");
				RunningDataViews.save(drink_min, "Enable_DRINK_Min");
				RunningDataViews.save(drink_interval, "Enable_REPEAT_MINUTES");
				RunningDataViews.save(drink_times, "Enable_REPEAT_TIMES");
				RunningDataViews.saveDays(days, "Enable_DRINGK_WATER_Period_");
				// Called only after every key above is stored, since the service reads the stored
				// keys and is passed no values here; the screen then closes.
				CrashApplication.getmKCTBluetoothService().syn_drink();
				finish();
			}
		});
	}
}
