/*
 * Shows the four goals from running data in EditText fields, with KEYS, DEFAULTS and the field ids
 * matched by index. Save checks every field before writing any of them. Only when all four are
 * whole numbers above 0 are they stored; SetPersonalInfoActivity is then started with info_type 0
 * and the screen closes.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;

/**
 * Edits the daily goals (running data "goal_step" steps, "goal_distance" m, "goal_calorie" kcal,
 * "goal_sleep" h) and sends them to the band through SetPersonalInfoActivity.
 */
public class PremierGoalActivity extends BleFragmentActivity {
	private static final String[] KEYS = {"goal_step", "goal_distance", "goal_calorie", "goal_sleep"};
	/**
	 * Defaults follow the order of KEYS and are used only when a key has never been stored.
	 */
	private static final String[] DEFAULTS = {"10000", "10000", "500", "12"};
	private final EditText[] fields = new EditText[KEYS.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_goal);

		LinearLayout back = findViewById(R.id.llBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.save_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		int[] ids = {R.id.et_goal_step, R.id.et_goal_distance, R.id.et_goal_calorie, R.id.et_goal_sleep};
		for (int i = 0; i < KEYS.length; i++) {
			fields[i] = findViewById(ids[i]);
			fields[i].setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, KEYS[i], DEFAULTS[i]));
		}
	}

	private void save() {
		String[] values = new String[KEYS.length];
		for (int i = 0; i < KEYS.length; i++) {
			// The loop stops at the first bad field, so only that field shows an error and nothing
			// is written; a value such as "08" is stored as "8".
			values[i] = PremierSettingUserInfoActivity.positiveNumber(fields[i]);
			if (values[i] == null) {
				return;
			}
		}
		// Reached only when every value passed, so the four keys are never left half updated.
		for (int i = 0; i < KEYS.length; i++) {
			IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, KEYS[i], values[i]);
		}

		Intent intent = new Intent(this, SetPersonalInfoActivity.class);
		// 0: the personal-info command, which carries the step goal
		intent.putExtra("info_type", 0);
		startActivity(intent);
		finish();
	}
}
