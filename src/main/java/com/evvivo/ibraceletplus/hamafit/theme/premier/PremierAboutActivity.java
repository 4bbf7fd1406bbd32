/*
 * Fills the about screen with the app_name string and the value of SysUtils.getAppVersion behind a
 * "V", so a version of 2.1 shows as V2.1.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;

/** Shows the app's name and version. */
public class PremierAboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.tv_version)).setText("V" + SysUtils.getAppVersion(this));
	}
}
