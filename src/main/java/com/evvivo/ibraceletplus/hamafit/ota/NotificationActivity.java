/*
 * Serves as the target of DFU notifications. When it is the root of its task, meaning no other
 * activity of the app is running there, it starts OtaActivity with its own extras. In every case
 * it finishes at once.
 */
package com.evvivo.ibraceletplus.hamafit.ota;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvivo.ibraceletplus.hamafit.OtaActivity;

@SuppressLint("NewApi")
public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		if (isTaskRoot()) {
			// only if main activity is not started already
			final Intent parentIntent = new Intent(this, OtaActivity.class);
			parentIntent.putExtras(getIntent().getExtras());
			startActivity(parentIntent);
		}
		finish();
	}
}
