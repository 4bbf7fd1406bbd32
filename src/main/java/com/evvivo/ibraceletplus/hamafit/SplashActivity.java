/*
 * Shows a splash image, starts KeepAliveService and, after a one-second delay, opens LoginActivity
 * on the first run or PremierMainActivity on later runs. A boolean kept in private
 * SharedPreferences tells the two cases apart. The flag is cleared right after the delayed message
 * is queued, so only the first run goes to login. Before either screen opens, the OS must be at
 * least API 18. If it is older, an alert is shown and the splash finishes only when its OK button
 * is pressed.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.evvivo.ibraceletplus.hamafit.theme.premier.PremierMainActivity;

public class SplashActivity extends Activity {
	/**
	 * The same delay applies to both routes. The value is in milliseconds, so 1000 means one
	 * second.
	 */
	private static final long SPLASH_DELAY_MILLIS = 1000;

	/**
	 * These are message codes handled by mHandler below. Their values only need to differ from
	 * each other.
	 */
	private static final int GO_HOME = 1000;
	private static final int GO_LOGIN = 1001;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	/**
	 * Set by init(); it is true only when the "isFirstIn" key has never been written.
	 */
	boolean isFirstIn = false;

	private static final String PREFERENCES_NAME = "debuginfo";
	/**
	 * Turns the delayed message into navigation on the thread that created the activity. Returning
	 * true marks the message handled, and any other code is ignored.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_LOGIN:
				goLogin();
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A launch with FLAG_ACTIVITY_BROUGHT_TO_FRONT means an existing task was brought forward.
		// Returning here skips the service start and the routing so they are not repeated.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		startService(new Intent(this, KeepAliveService.class));
		setContentView(R.layout.activity_splash);
		
		// The raw splash resource is decoded and shown in the ivHiddenSwitch view.
		Bitmap img = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.raw.splash));
		((ImageView) findViewById(R.id.ivHiddenSwitch))
				.setImageBitmap(img);
		
		init();
	}

	private boolean checkOsVersion(){
		// An SDK level below JELLY_BEAN_MR2 (API 18) is treated as unsupported.
		if(Build.VERSION.SDK_INT <  Build.VERSION_CODES.JELLY_BEAN_MR2){
			return false;
		}
		
		return true;
	}

	private void init() {
		// 使用SharedPreferences记录程序是否首次运行
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);

		// 判断程序是否第一次运行
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		// The key defaults to true when absent, so a fresh install takes the GO_LOGIN branch.
		if (!isFirstIn) {
			// 延迟SPLASH_DELAY_MILLIS后跳转到PremierMainActivity

			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);

		} else {
			// 延迟SPLASH_DELAY_MILLIS后跳转到LoginActivity
			mHandler.sendEmptyMessageDelayed(GO_LOGIN, SPLASH_DELAY_MILLIS);
		}

		// 将登录标志位设置为false，下次登录时不在显示首次登录界面
		SharedPreferences.Editor editor = preferences.edit();
		// The flag is written whichever route was scheduled, and commit() writes it synchronously.
		// So even if the version check later blocks navigation, the next launch goes to the main
		// screen.
		editor.putBoolean("isFirstIn", false);
		editor.commit();
	}

	private boolean checkSysAbility() {
		
		// On an unsupported OS the caller gets false and abandons navigation. The activity stays
		// open behind the dialog until OK finishes it.
		if(!checkOsVersion()){
			// Alert the error.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_version_unsurpported))
					.setMessage(String.format(getString(R.string.app_version_alarm_message), Build.VERSION.RELEASE))
					.setPositiveButton(getString(R.string.action_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			return false;
		}
		
		return true;
	}
	private void goHome() {
		if(!checkSysAbility()){
			return;
		}
		Intent intent = new Intent(SplashActivity.this,
				PremierMainActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the next screen does not
		// return here.
		finish();
	}

	private void goLogin() {
		// 检查系统支持能力
		if(!checkSysAbility()){
			return;
		}
		
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}


}
