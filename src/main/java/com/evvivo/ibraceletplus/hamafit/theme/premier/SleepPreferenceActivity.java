/*
 * Shows one switch for the Sleeping_Mode setting. The stored value is loaded into the switch when
 * the screen is created, and every toggle is saved back under the same key through
 * RunningDataViews. The back row only closes the screen.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.R;

/**
 * Sleeping mode on or off (Sleeping_Mode), read by the home screen when it opens.
 */
public class SleepPreferenceActivity extends BleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_sleep_preference);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CompoundButton sleeping_mode_switch = findViewById(R.id.sleeping_mode_switch);
		// The stored value is loaded before the listener is attached, so any change the load makes
		// to the switch is not saved straight back.
		RunningDataViews.load(sleeping_mode_switch, "Sleeping_Mode");
		sleeping_mode_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RunningDataViews.save(buttonView, "Sleeping_Mode");
			}
		});
	}
}
