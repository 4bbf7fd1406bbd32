/*
 * Wraps the shared iBraceletplusHelper from BleFragmentActivity with get and put, plus a load and
 * save pair for each kind of widget, so screens never touch the database directly. A load applies
 * the stored value, or the given default when the key is absent. A save writes only the widget's
 * current state.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;

/**
 * Shows and stores the running-data keys of the alarm and reminder screens: a switch holds
 * "true"/"false", a picker a whole number, and the week_days row the seven keys
 * prefix + "1" (Monday) to prefix + "7" (Sunday), Monday to Friday on when nothing is stored, as the
 * band service reads them.
 */
class RunningDataViews {
	private static final int[] DAY_IDS = { R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6,
			R.id.day_7 };

	static String get(String key, String defaultValue) {
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, key, defaultValue);
	}

	static void put(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, key, value);
	}

	static void load(CompoundButton button, String key) {
		// Boolean.valueOf gives true only for "true", ignoring case; any other stored text shows
		// the switch off.
		button.setChecked(Boolean.valueOf(get(key, String.valueOf(false))));
	}

	static void save(CompoundButton button, String key) {
		put(key, String.valueOf(button.isChecked()));
	}

	static void load(NumberPicker picker, int min, int max, String key, String defaultValue) {
		// The bounds are set before the value, so the stored number is applied within the new
		// range; the stored text must be a whole number, because Integer.valueOf is called on it.
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Integer.valueOf(get(key, defaultValue)));
	}

	static void save(NumberPicker picker, String key) {
		put(key, String.valueOf(picker.getValue()));
	}

	static void loadDays(View parent, String prefix) {
		// Day i+1 defaults to i < 5, so with nothing stored, days 1 to 5 are on and days 6 and 7
		// are off; each day has its own key.
		for (int i = 0; i < DAY_IDS.length; i++) {
			((CompoundButton) parent.findViewById(DAY_IDS[i])).setChecked(Boolean.valueOf(get(prefix + (i + 1),
					String.valueOf(i < 5))));
		}
	}

	static void saveDays(View parent, String prefix) {
		for (int i = 0; i < DAY_IDS.length; i++) {
			save((CompoundButton) parent.findViewById(DAY_IDS[i]), prefix + (i + 1));
		}
	}
}
