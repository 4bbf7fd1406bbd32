/*
 * Mirrors the stored automatic heart-rate setting in one switch and pushes every change to the
 * band immediately, with no Save step. Each change is first written to Auto_Heartrate. The send
 * path is then chosen by SdkUtil.isKCTDevice on curDeviceType: either a direct service call with
 * isChecked, or a sendFF command started on BluetoothLeService.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;

/**
 * How the band measures the heart rate: automatically on or off (Auto_Heartrate). A change is
 * stored and sent as the device settings screen sends it: syn_autoHeartTest to a KCT band, the FF
 * command with flag 0 to the others.
 */
public class HeartTestMode extends BleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_heart_test_mode);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CompoundButton auto_heart_switch = findViewById(R.id.auto_heart_switch);
		// The stored state is loaded before the listener is set, so showing it sends nothing to
		// the band.
		RunningDataViews.load(auto_heart_switch, "Auto_Heartrate");
		auto_heart_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The value is stored first on both paths; the intent below carries only cmd and
				// OperationFlag, not isChecked.
				RunningDataViews.save(buttonView, "Auto_Heartrate");
				if (SdkUtil.isKCTDevice(curDeviceType)) {
					CrashApplication.getmKCTBluetoothService().syn_autoHeartTest(isChecked);
				} else {
					Intent intent = new Intent(HeartTestMode.this, BluetoothLeService.class);
					intent.putExtra("cmd", "sendFF");
					intent.putExtra("OperationFlag", 0);
					startService(intent);
				}
			}
		});
	}
}
