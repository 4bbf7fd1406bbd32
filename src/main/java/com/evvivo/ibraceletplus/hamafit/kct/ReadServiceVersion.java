/*
 * Asks KCTBluetoothManager, off the main thread, for the firmware version available for a platform
 * code. The answer is broadcast on the caller-chosen action, together with the deviceFw,
 * braceletType and platformCode values the caller passed in, so a receiver has everything it needs
 * to compare versions.
 */
package com.evvivo.ibraceletplus.hamafit.kct;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.kct.bluetooth.KCTBluetoothManager;

public class ReadServiceVersion extends AsyncTask<String, String, String> {
	Activity activity;
	String fwVer;
	int platformCode;
	String action;
	int braceletType;
	String deviceFw;

	public ReadServiceVersion(Activity activity, String deviceFw,
			int braceletType, int platformCode, String action) {
		super();
		this.activity = activity;
		this.deviceFw = deviceFw;
		this.braceletType = braceletType;
		this.platformCode = platformCode;
		this.action = action;
	}

	@Override
	protected String doInBackground(String... params) {
		// Reset before the call, so a query that throws still broadcasts an empty string as
		// firmwareVer.
		fwVer = "";
		try {
			fwVer = KCTBluetoothManager.getInstance().checkDFU_upgrade(platformCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fwVer;
	}

	@Override
	protected void onPostExecute(String result) {
		// The broadcast reads the fwVer field rather than result; both hold the value returned
		// above.
		Intent intent = new Intent(action);
		intent.putExtra("firmwareVer", fwVer);
		intent.putExtra("platformCode", platformCode);
		intent.putExtra("braceletType", braceletType);
		intent.putExtra("deviceFw", deviceFw);
		activity.sendBroadcast(intent);
	}
}
