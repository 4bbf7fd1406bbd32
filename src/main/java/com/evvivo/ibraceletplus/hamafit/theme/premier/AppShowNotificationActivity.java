/*
 * Builds a screen of notification switches by pairing SWITCH_IDS and KEYS by index, so switch i
 * reads and writes the running-data keys in KEYS[i]. Each switch shows the value of the first key
 * in its row. Every change writes the checked state to all keys of that row straight away, so
 * there is no Save step. All storage goes through RunningDataViews.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.R;

/**
 * Which alerts reach the band: SMS (Enable_New_Sms), incoming calls (Enable_New_Call) and the
 * notifications of each app the band service forwards (nls_<package>). Each switch is stored at
 * once; the service reads the key when the message arrives.
 */
public class AppShowNotificationActivity extends BleFragmentActivity {
	/**
	 * The order must match KEYS row for row, because the loop indexes both arrays with the same i;
	 * a new switch needs a KEYS row at the same position.
	 */
	private static final int[] SWITCH_IDS = { R.id.notify_sms, R.id.notify_call, R.id.notify_wechat, R.id.notify_qq,
			R.id.notify_facebook, R.id.notify_email, R.id.notify_twitter, R.id.notify_skype, R.id.notify_line,
			R.id.notify_whatsapp, R.id.notify_instagram, R.id.notify_linkedin, R.id.notify_snapchat };
	/**
	 * A row may hold more than one key: the eighth row (both SKYPE constants) is shown from its
	 * first key but written to both, so the two keys stay equal after any change.
	 */
	private static final String[][] KEYS = { { "Enable_New_Sms" }, { "Enable_New_Call" },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WECHAT },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_MOBILEQQ },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_FACEBOOK },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_EMAIL },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_TWITTER },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_SKYPE, "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_SKYPE2 },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_LINE },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_INSTAGRAM },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_LINKEDIN },
			{ "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_SNAPCHAT } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		bStopService = false;
		setContentView(R.layout.activity_app_show_notification);

		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		for (int i = 0; i < SWITCH_IDS.length; i++) {
			final String[] keys = KEYS[i];
			CompoundButton button = findViewById(SWITCH_IDS[i]);
			// The stored state is loaded before the listener is attached, so this setChecked does
			// not fire onCheckedChanged and write the value straight back.
			RunningDataViews.load(button, keys[0]);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					for (String key : keys) {
						RunningDataViews.save(buttonView, key);
					}
				}
			});
		}
	}
}
