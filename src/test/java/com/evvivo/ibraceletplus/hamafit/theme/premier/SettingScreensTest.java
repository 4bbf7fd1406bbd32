/*
 * Tests the profile, wizard, goals, user manual, feedback, about and log screens of the app. It
 * runs without the band fake, so it resets the static database helper itself and reads stored
 * values back as running data. Screens that change band settings store them, then start
 * SetPersonalInfoActivity with info type 0 and finish. Feedback goes to a local VendorServer, and
 * the result is read from a toast that arrives later. Every refused input leaves an error on its
 * field and starts nothing.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
	/**
	 * The helper is static and would otherwise carry an open database from an earlier test into
	 * this one.
	 */
	@Before
	@After
	public void freshDatabase() {
		// the shared helper outlives a test, while each test has its own files
		if (BleFragmentActivity.iBraceletplusHelper != null) {
			BleFragmentActivity.iBraceletplusHelper.close();
		}
		// Setting it to null lets the next screen create a helper on this test's files.
		BleFragmentActivity.iBraceletplusHelper = null;
	}

	/**
	 * A missing key reads back as null, which is how the tests show that nothing was stored.
	 */
	private static String data(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, key, null);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks save; returns the screen it started, or null. */
	private static Intent save(Activity a, int id) {
		a.findViewById(id).performClick();
		// Popping the started intent keeps one save from seeing a screen that an earlier save
		// started.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertSentToBand(Intent started) {
		assertEquals(SetPersonalInfoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, started.getIntExtra("info_type", -1));
	}

	@Test
	public void userInfoRefusesBadFieldsThenStoresTheProfileAndSendsIt() {
		Activity a = Robolectric.setupActivity(PremierSettingUserInfoActivity.class);
		// The height field starts with 170, which is stored unchanged below.
		assertEquals("170", ((EditText) a.findViewById(R.id.et_height)).getText().toString());
		// An empty nickname is refused.
		assertNull(save(a, R.id.save_layout));
		assertNotNull(((EditText) a.findViewById(R.id.et_nickname)).getError());

		type(a, R.id.et_nickname, "Ann");
		// A stride of 0 is refused.
		type(a, R.id.et_stride, "0");
		assertNull(save(a, R.id.save_layout));
		assertNotNull(((EditText) a.findViewById(R.id.et_stride)).getError());

		type(a, R.id.et_stride, "68");
		// The 30th of February does not exist, so the date is refused.
		type(a, R.id.et_birthday, "1990-02-30");
		assertNull(save(a, R.id.save_layout));
		assertNotNull(((EditText) a.findViewById(R.id.et_birthday)).getError());
		// None of the refused saves stored anything.
		assertNull(data("nickname"));

		type(a, R.id.et_birthday, "1990-02-28");
		type(a, R.id.et_weight, "58");
		// Female is stored as Gender "2", and miles as DistanceUnit "1".
		a.findViewById(R.id.rb_female).performClick();
		a.findViewById(R.id.rb_mile).performClick();
		assertSentToBand(save(a, R.id.save_layout));
		assertEquals("Ann", data("nickname"));
		assertEquals("2", data("Gender"));
		assertEquals("170", data("Height"));
		assertEquals("58", data("Weight"));
		assertEquals("68", data("StepStride"));
		assertEquals("1990-02-28", data("Birthday"));
		assertEquals("1", data("DistanceUnit"));
		// The flag is set to "true" together with the profile.
		assertEquals("true", data("update_userinfo_state"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void wizardIsTheProfileEntryUnderItsOwnTitle() {
		Activity a = Robolectric.setupActivity(WizardActivity.class);
		assertEquals(a.getString(R.string.wizard_title), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		type(a, R.id.et_nickname, "Bo");
		assertSentToBand(save(a, R.id.save_layout));
		assertEquals("Bo", data("nickname"));
		// The wizard's default gender is stored as "1".
		assertEquals("1", data("Gender"));
	}

	@Test
	public void goalsRefuseZeroThenStoreAndSendThem() {
		Activity a = Robolectric.setupActivity(PremierGoalActivity.class);
		// A sleep goal of 0 is refused.
		type(a, R.id.et_goal_sleep, "0");
		assertNull(save(a, R.id.save_layout));
		assertNotNull(((EditText) a.findViewById(R.id.et_goal_sleep)).getError());
		assertNull(data("goal_step"));

		type(a, R.id.et_goal_sleep, "8");
		type(a, R.id.et_goal_step, "12000");
		assertSentToBand(save(a, R.id.save_layout));
		assertEquals("12000", data("goal_step"));
		// The distance and calorie defaults are stored even though only sleep and steps were
		// typed.
		assertEquals("10000", data("goal_distance"));
		assertEquals("500", data("goal_calorie"));
		assertEquals("8", data("goal_sleep"));
	}

	@Test
	public void userManualIsLoadedFromTheAssets() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlContentActivity.class);
		intent.putExtra("title_name", RuntimeEnvironment.getApplication().getString(R.string.user_manual));
		Activity a = Robolectric.buildActivity(HtmlContentActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/user_manual.html", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
		// read returns -1 at the end of the stream, so a positive result shows the asset exists
		// and has content.
		assertTrue(a.getAssets().open("user_manual.html").read() > 0);
	}

	/** Taps send and waits for the toast that tells whether the feedback went. */
	private static String send(Activity a) throws InterruptedException {
		// Resetting first keeps an older toast from being taken as this send's result.
		ShadowToast.reset();
		a.findViewById(R.id.send_layout).performClick();
		// Polls for up to 500 × 20 ms, about 10 seconds, and idles the main looper each time so
		// the posted result can show its toast.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void feedbackIsRefusedEmptyOrUnknownAndStoredByTheServer() throws Exception {
		// The server listens on port 8081; the finally block stops it so the port is free for
		// later tests.
		VendorServer server = new VendorServer(8081);
		server.start();
		try {
			VendorServer.Member member = server.addMember("ann@example.com", "secret");
			Activity a = Robolectric.setupActivity(FeedbackActivity.class);
			// Empty feedback is refused on the field before anything is sent.
			a.findViewById(R.id.send_layout).performClick();
			assertNotNull(((EditText) a.findViewById(R.id.et_feedback)).getError());

			type(a, R.id.et_feedback, "The sleep chart is great");
			// With no passport stored the server refuses, and it records no feedback.
			assertEquals(a.getString(R.string.feedback_error), send(a));
			assertTrue(member.feedback.isEmpty());
			// The stored passport is what lets the next send be accepted, after which the screen
			// finishes.
			IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "passport", member.passport);
			assertEquals(a.getString(R.string.feedback_success), send(a));
			assertEquals("The sleep chart is great", member.feedback.get(0));
			assertTrue(a.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aboutShowsNameAndVersion() {
		Activity a = Robolectric.setupActivity(PremierAboutActivity.class);
		assertEquals("Band Fit", ((TextView) a.findViewById(R.id.tv_app_name)).getText().toString());
		assertEquals("V1.0", ((TextView) a.findViewById(R.id.tv_version)).getText().toString());
	}

	@Test
	public void logScreenShowsTheLogFilesTheAppKeeps() {
		Activity a = Robolectric.setupActivity(LogActivity.class);
		// Before anything writes a log, the screen shows the empty text.
		assertEquals(a.getString(R.string.log_empty), ((TextView) a.findViewById(R.id.tv_log)).getText().toString());
		// The log file is only expected after storage permissions are granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupService(KCTBluetoothService.class); // the band link logs its start
		String text = ((TextView) Robolectric.setupActivity(LogActivity.class).findViewById(R.id.tv_log)).getText().toString();
		// A fresh LogActivity is needed to read the file. Its text starts with the file's header
		// line and contains the service's state line.
		assertTrue(text, text.startsWith("== ble.log\n") && text.contains(" [info]KCTBluetoothService:onNotifyBleState state : 0\n"));
	}
}
