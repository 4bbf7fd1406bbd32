/*
 * Loads the profile from running data into text fields and two radio groups, with defaults for
 * keys never stored. Save validates before writing anything: first the nickname, then the three
 * numbers, then the birthday, returning at the first stage that fails. After that, all keys are
 * written, the cloud flag is raised, and SetPersonalInfoActivity takes over as the screen closes.
 * positiveNumber is also used by PremierGoalActivity.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Edits the user's profile (running data "nickname", "Gender" 1 male / 2 female, "Height" cm,
 * "Weight" kg, "StepStride" cm, "Birthday" yyyy-MM-dd, "DistanceUnit" 0 km / 1 mile). Saving marks
 * the profile for the cloud ("update_userinfo_state") and sends it to the band through
 * SetPersonalInfoActivity.
 */
public class PremierSettingUserInfoActivity extends BleFragmentActivity {
	private EditText etNickname;
	private EditText etHeight;
	private EditText etWeight;
	private EditText etStride;
	private EditText etBirthday;
	private RadioGroup rgGender;
	private RadioGroup rgUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_setting_userinfo);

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

		etNickname = findViewById(R.id.et_nickname);
		etHeight = findViewById(R.id.et_height);
		etWeight = findViewById(R.id.et_weight);
		etStride = findViewById(R.id.et_stride);
		etBirthday = findViewById(R.id.et_birthday);
		rgGender = findViewById(R.id.rg_gender);
		rgUnit = findViewById(R.id.rg_unit);

		etNickname.setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "nickname", ""));
		etHeight.setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Height", "170"));
		etWeight.setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
		etStride.setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "StepStride", "70"));
		etBirthday.setText(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Birthday", "1980-01-01"));
		// Any stored Gender other than "2" shows male, and any DistanceUnit other than "1" shows
		// km, so unknown values fall back to the first choice.
		rgGender.check("2".equals(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Gender", "1"))
				? R.id.rb_female : R.id.rb_male);
		rgUnit.check("1".equals(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))
				? R.id.rb_mile : R.id.rb_km);
	}

	private void save() {
		String nickname = etNickname.getText().toString().trim();
		if (nickname.length() == 0) {
			etNickname.setError(getString(R.string.userinfo_missed));
			return;
		}
		String height = positiveNumber(etHeight);
		String weight = positiveNumber(etWeight);
		String stride = positiveNumber(etStride);
		// All three numbers are parsed before this check, so every bad field gets its error at
		// once, not only the first.
		if (height == null || weight == null || stride == null) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Strict parsing rejects dates that do not exist, such as 1980-02-30, instead of rolling
		// them over. Formatting the parsed date back stores a normalised form, so 1980-1-5 is
		// saved as 1980-01-05.
		format.setLenient(false);
		String birthday;
		try {
			birthday = format.format(format.parse(etBirthday.getText().toString().trim()));
		} catch (ParseException e) {
			etBirthday.setError(getString(R.string.userinfo_birthday_invalid));
			return;
		}

		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "nickname", nickname);
		// Gender is stored as "2" only for the female button; anything else, including no
		// selection, is stored as "1".
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Gender",
				rgGender.getCheckedRadioButtonId() == R.id.rb_female ? "2" : "1");
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Height", height);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Weight", weight);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "StepStride", stride);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "Birthday", birthday);
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "DistanceUnit",
				rgUnit.getCheckedRadioButtonId() == R.id.rb_mile ? "1" : "0");
		// read by PremierMainActivity, which sends the profile to the cloud when this is "true"
		IBraceletplusSQLiteHelper.addRunningData(iBraceletplusHelper, "update_userinfo_state", String.valueOf(true));

		Intent intent = new Intent(this, SetPersonalInfoActivity.class);
		// 0: the personal-info command
		intent.putExtra("info_type", 0);
		startActivity(intent);
		finish();
	}

	/** The field's whole number above 0 as a string, or null after marking the field. */
	static String positiveNumber(EditText field) {
		try {
			// The trimmed text must parse as an int. "12" passes, while "", "abc", "1.5" and
			// values past Integer.MAX_VALUE throw and fall through to the error. "0" and negative
			// numbers parse but fail the check. Leading zeros are dropped, so "070" comes back as
			// "70".
			int value = Integer.parseInt(field.getText().toString().trim());
			if (value > 0) {
				return String.valueOf(value);
			}
		} catch (NumberFormatException e) {
		}
		// The message is taken from the field's own context, so other activities can call this
		// static helper.
		field.setError(field.getContext().getString(R.string.userinfo_invalid_number));
		return null;
	}
}
