/*
 * Drives PremierMainActivity under Robolectric, with the KCTBluetoothManager singleton playing the
 * band and a VendorServer on a local port answering licence and firmware requests. Each test seeds
 * the SQLite helper that BleFragmentActivity holds statically and binds a device row. Some tests
 * also link KCTBluetoothService through CrashApplication's connection. Then the test opens the
 * main screen and drives it with clicks, frames delivered from the band and app broadcasts,
 * checking views, stored rows, started intents and frames sent to the band. Every controller goes
 * through keep into `opened`, so closeAll can destroy all screens. Static state is reset in setUp
 * and tearDown so one test's band, device type or firmware folder never reaches the next.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.NLService;
import com.evvivo.ibraceletplus.hamafit.OtaActivity;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.RunningActivity;
import com.evvivo.ibraceletplus.hamafit.RunningDetailActivity;
import com.evvivo.ibraceletplus.hamafit.RunningHistoryActivity;
import com.evvivo.ibraceletplus.hamafit.SyncDataActivity;
import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.evvivo.ibraceletplus.hamafit.ota.DfuService;
import com.evvivo.ibraceletplus.hamafit.ota.NotificationActivity;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.command.KCTBluetoothCommand;

import me.imid.view.StepRoundView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import vendorserver.VendorServer;

/** The main screen as the app opens it; the band is played through the KCT stand-in, the vendor server through its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PremierMainActivityTest {
	/**
	 * Every bound device uses MAC. MACID is the same address without colons, the form used in
	 * per-device running-data keys and health rows, such as "device_fw_" + MACID.
	 */
	private static final String MAC = "AA:BB:CC:DD:EE:01";
	private static final String MACID = "AABBCCDDEE01";

	/**
	 * Holds firmware zip files for a test. Both the VendorServer and the KCT manager's
	 * firmware-dir property point at its root, and JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * A singleton shared by every test, which is why setUp resets it before anything else.
	 */
	private final KCTBluetoothManager band = KCTBluetoothManager.getInstance();
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private VendorServer server;
	private PremierMainActivity main;
	private ActivityController<PremierMainActivity> controller;
	/**
	 * Newest first, because keep inserts at index 0. closeAll therefore destroys pages opened from
	 * the main screen before the main screen itself.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * Runs before each test and puts every static the screens read into a known state, then builds
	 * a fresh database.
	 */
	@Before
	public void setUp() throws Exception {
		band.reset();
		// Drops any band link a previous test connected, so a test that never calls linkBand
		// starts without one.
		CrashApplication.mServiceConnection.onServiceDisconnected(null);
		// Default device type for every test; the test that calls the band from My Device sets
		// "Kct" itself.
		BleFragmentActivity.curDeviceType = "xMan";
		SysUtils.isNeedUpdateFw = true;
		System.clearProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY);
		app = RuntimeEnvironment.getApplication();
		// Database version 14, assigned to the static helper that the activities read, so rows the
		// tests insert are the rows the screens show. The current user id is stored as "u1", the
		// id every inserted row below uses.
		db = BleFragmentActivity.iBraceletplusHelper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 14);
		IBraceletplusSQLiteHelper.addRunningData(db, "userid", "u1");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// All runtime permissions the screens may check are granted up front, so no test waits on
		// a permission request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Runs after each test: closes every screen before the server stops, and clears the firmware
	 * property, whose folder JUnit deletes.
	 */
	@After
	public void tearDown() {
		closeAll();
		if (server != null) {
			server.stop();
		}
		System.clearProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY);
	}

	/**
	 * Needs a notification listener entry in secure settings, and expects the first open to start
	 * WizardActivity exactly once.
	 */
	@Test
	public void tabsSwitchFragmentsAndIcons_shareWizardRebindAndBackKey() {
		ComponentName listener = new ComponentName(app, NLService.class);
		// Lists NLService as an enabled notification listener; after opening, its component is
		// expected to be enabled in the package manager.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
		open();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(listener));
		assertEquals(WizardActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The three arrays are read together by index: tab i, its pressed top icon and the
		// fragment it puts into ll_main. The loop ends on radio_main, so the home tab is showing
		// when the share step runs.
		int[] tabs = { R.id.radio_sport, R.id.radio_chart, R.id.radio_setting, R.id.radio_main };
		int[] pressed = { R.drawable.main_tab_sport_press, R.drawable.main_tab_data_press, R.drawable.main_tab_set_press, R.drawable.main_tab_home_press };
		Class<?>[] fragments = { PremierSportFragment.class, PremierRecordFragment.class, PremierSettingFragment.class, PremierMainFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			idle();
			Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.ll_main);
			assertEquals(fragments[i], shown.getClass());
			for (int tab : tabs) {
				RadioButton button = main.findViewById(tab);
				boolean selected = tab == tabs[i];
				assertEquals(selected ? main.getColor(R.color.text_blue) : main.getColor(R.color.text_grey), button.getCurrentTextColor());
				// Index 1 of getCompoundDrawables is the top drawable; only the selected tab's top
				// icon comes from its pressed resource.
				assertEquals(selected, resId(button.getCompoundDrawables()[1]) == pressed[i]);
			}
			assertEquals(tabs[i] == R.id.radio_main, main.findViewById(R.id.sync_image).getVisibility() == View.VISIBLE);
			// The share button shows only on the home and chart tabs, so after the loop it is
			// visible again for the click below.
			assertEquals(tabs[i] == R.id.radio_main || tabs[i] == R.id.radio_chart, main.findViewById(R.id.share_image).isShown());
		}
		assertNull(nextStarted());

		ByteArrayOutputStream picture = new ByteArrayOutputStream(); // the phone's pictures
		// The next insert gets id 1, so the picture the share click inserts lands at media/1,
		// whose output stream is captured here.
		shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(1);
		shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), picture);
		main.findViewById(R.id.share_image).performClick();
		assertTrue(picture.toByteArray()[0] == (byte) 0xFF && picture.toByteArray()[1] == (byte) 0xD8); // a JPEG
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The chooser wraps the real ACTION_SEND intent, whose type must match the JPEG written
		// above.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals("image/jpeg", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// Back returns false but starts the home launcher, so the app goes to the background and
		// the activity is not finished.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(main.isFinishing());

		// Resuming after a pause must not start the wizard again.
		controller.pause().resume();
		assertNull(nextStarted());
	}

	/**
	 * Licence refusal path: the band links, the server refuses it, and sync stays blocked with the
	 * refusal message.
	 */
	@Test
	public void syncIconFollowsTheLink_manualAndPullSyncStartOrExplainWhyNot() throws Exception {
		startServer();
		bind("KCT-A", "Kct");
		linkBand();
		open();
		// Discards the wizard intent from the first open.
		nextStarted();
		assertEquals(R.drawable.main_sync_disconnect, resId(main.findViewById(R.id.sync_image).getBackground()));
		main.findViewById(R.id.sync_image).performClick();
		assertDialog(R.string.app_device_disconnected);
		// Pull-to-refresh goes through the same guard as the sync button and shows the same
		// dialog.
		pull();
		assertDialog(R.string.app_device_disconnected);

		// the band links; the licence server refuses it, and sync stays off
		band.setBandState(1, 3);
		// The state was set just above as SDK type 1, connection state 3, which the link reports
		// once connected; idling lets the screen swap the icon.
		idle();
		assertEquals(R.drawable.main_sync, resId(main.findViewById(R.id.sync_image).getBackground()));
		// The licence reply comes back off the main thread, so waitFor polls the stored flag and
		// idles in between.
		waitFor(() -> "499".equals(IBraceletplusSQLiteHelper.getRunningData(db, "Gear_Auth_Flag", "0")));
		assertEquals(app.getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.sync_image).performClick();
		assertDialog(R.string.app_auth_error_499);
		pull();
		assertDialog(R.string.app_auth_error_499);
		// Neither path starts a sync screen, and no frame with id 19 reaches the band.
		assertNull(nextStarted());
		assertEquals(0, sent(19));
	}

	/**
	 * Auto-sync stays blocked by a stored refusal; the forced-update offer appears only once the
	 * folder holds a newer firmware file.
	 */
	@Test
	public void autoSyncStaysOffWhileTheLicenceIsRefused_kctFirmwareCheckOffersForcedUpdateOnlyAfterAGoodCheck() throws Exception {
		// behind the licence check: its refusal is stored, and auto-sync stays off as the sync button does
		IBraceletplusSQLiteHelper.addRunningData(db, "Gear_Auth_Flag", "499");
		// The refusal is already stored before the band links.
		bind("KCT-A", "Kct");
		linkBand();
		band.setBandState(1, 3);
		reportFirmware("KCT_V1.0");
		open();
		nextStarted();
		// Advances the clock a second so any delayed auto-sync would have run by now.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(nextStarted());
		assertEquals(0, sent(19));

		// no firmware to be had: the check fails and offers nothing
		reportFirmware("KCT_V1.0");
		// Waits until the running flag is stored as "running" before checking that no Force_OTA
		// dialog appeared.
		waitFor(() -> "running".equals(IBraceletplusSQLiteHelper.getRunningData(db, "P_RUNNING_FLAG", "")));
		assertFalse(app.getString(R.string.Force_OTA).equals(dialogMessage()));
		controller.pause().resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(nextStarted());
		assertEquals(0, sent(19));

		// The file sits under a folder named after the platform number that reportFirmware sends,
		// with a version above the band's KCT_V1.0.
		new File(folder.newFolder("55"), "KCT_V1.1.zip").createNewFile();
		System.setProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY, folder.getRoot().getPath());
		// A fresh main screen repeats the check with the firmware folder set.
		closeAll();
		open();
		reportFirmware("KCT_V1.0");
		waitFor(() -> app.getString(R.string.Force_OTA).equals(dialogMessage()));
		clickOk();
		assertEquals(OtaActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	/**
	 * Home tiles show stored values, live frames from the band, and tile visibility that follows
	 * the reported firmware model.
	 */
	@Test
	public void homeShowsLiveRingChosenMetricSleepLastHealthValuesAndTilesOfTheBandModel() {
		bind("KCT-A", "Kct");
		// Health rows by type: heart rate 72, temperature 365 shown in tenths as 36.5, pressure
		// 120 over 80, oxygen 90 shown with a percent sign.
		addHealth(1, 72, 0);
		addHealth(14, 365, 0);
		addHealth(17, 120, 80);
		addHealth(18, 90, 0);
		Calendar night = Calendar.getInstance();
		night.add(Calendar.DATE, -1);
		night.set(Calendar.HOUR_OF_DAY, 23);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		// Sixty sleep minutes from 23:00 yesterday: thirty rows with value 5 and thirty with value
		// 25. They give 00:30 of each sleep kind and 1h 0min in total.
		for (int minute = 0; minute < 60; minute++) {
			night.set(Calendar.MINUTE, minute);
			IBraceletplusSQLiteHelper.addSportHistoryData(db, "u1", MACID, minute < 30 ? 5 : 25, 0, 0, 0, "+0000", 0, 1024, format.format(night.getTime()), "Kct");
		}
		linkBand();
		band.setBandState(1, 3);
		open();
		assertEquals("72", text(R.id.tv_main_heartrate));
		assertEquals("36.5", text(R.id.tv_main_temperature));
		assertEquals("120/80", text(R.id.tv_main_bloodpressure));
		assertEquals("90%", text(R.id.tv_main_bloodoxygen));

		// A live frame with 4321 steps, 250.5 calories and distance 3.2. The calorie tile shows
		// 250, without the fraction.
		band.deliverFromBand(KCTBluetoothCommand.frame(-84, true, 4321, 250.5f, 3.2f));
		idle();
		assertEquals("4321", text(R.id.tv_main_step));
		assertEquals("3.2", text(R.id.tv_main_distance));
		assertEquals("250", text(R.id.tv_main_cal2));
		IBraceletplusSQLiteHelper.addRunningData(db, "DistanceUnit", "1");
		band.deliverFromBand(KCTBluetoothCommand.frame(-84, true, 4400, 250.5f, 4.4f));
		idle();
		// With DistanceUnit set to 1, a distance of 4.4 is shown in miles as 2.734.
		assertEquals("2.734", text(R.id.tv_main_distance)); // miles
		main.findViewById(R.id.ll_main_tab_distance).performClick();
		// Picking the distance tile swaps the ring background and the tile's icon to their
		// distance resources.
		assertEquals(R.drawable.main_distance_bg, resId(main.findViewById(R.id.ll_bg).getBackground()));
		assertEquals(R.drawable.main_distance_press, resId(((ImageView) main.findViewById(R.id.iv_main_distance)).getDrawable()));

		main.findViewById(R.id.change_sleep_ll).performClick();
		assertEquals("1h 0min", text(R.id.tv_main_sleep));
		assertEquals("00:30", text(R.id.sleep_deep_tv));
		assertEquals("00:30", text(R.id.sleep_light_tv));

		assertEquals(View.GONE, main.findViewById(R.id.ll_main_tab_temperature).getVisibility());
		// A W4S firmware shows the temperature tile and the sleep-type row and hides oxygen. W8SA
		// below turns it around: oxygen, pressure and cal show, while temperature and cal2 hide.
		reportFirmware("WDB_W4S_V001");
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_tab_temperature).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.sleep_type_ll).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ll_main_tab_bloodoxygen).getVisibility());
		reportFirmware("WDB_W8SAV001");
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.ll_main_tab_temperature).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_tab_bloodoxygen).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_tab_bloodpressure).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ll_main_tab_cal).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ll_main_tab_cal2).getVisibility());
	}

	/**
	 * Today's workouts count toward the home calorie tile for a band of the command service.
	 */
	@Test
	public void homeAddsTodaysWorkoutsInKcalForABandOfTheCommandService() {
		bind("W8SA", "xMan");
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
		// Two workouts today, each with 211000 in that column; the tile shows 211 plus 211, or
		// 422.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "r1", today + " 08:00:00", 1, 600, 1500, 0, 211000, 400, 0, MACID, "u1");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "r2", today + " 09:00:00", 1, 600, 1500, 0, 211000, 400, 0, MACID, "u1");
		open();
		assertEquals("422", text(R.id.tv_main_cal));
	}

	/**
	 * Each measurement start is refused without a band and blocked while another measurement runs;
	 * its reading is shown and stored.
	 */
	@Test
	public void measurementsStartShowAndStoreBehindTheirGuards() {
		open();
		main.findViewById(R.id.getheartdata).performClick();
		// No device is bound yet, so the start button shows the not-available dialog.
		assertDialog(R.string.app_device_error_not_available);

		// a KCT band measures the heart rate when asked
		bind("KCT-A", "Kct");
		// A KCT device row is bound and linked; closeAll and open make a new main screen that
		// reads it.
		linkBand();
		band.setBandState(1, 3);
		closeAll();
		open();
		main.findViewById(R.id.ll_main_tab_heartrate).performClick();
		main.findViewById(R.id.getheartdata).performClick();
		// The start sends a single frame with id 16 to the band; the reply frame below carries 75.
		assertEquals(1, sent(16));
		band.deliverFromBand(KCTBluetoothCommand.frame(-85, true, 75));
		idle();
		assertEquals("75", text(R.id.tv_main_heartrate));
		// The reading is also stored as the latest type-1 health row for this user and device.
		assertEquals("75", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 1, "u1", MACID));

		// the other bands: each start and stop goes to the command service; its answers and the readings are broadcast here
		bind("W8SA", "xMan");
		// For a W8SA row, each start or stop reaches BluetoothLeService as a startService intent,
		// checked by assertTestSensorCommand.
		closeAll();
		open();
		main.findViewById(R.id.getheartdata).performClick();
		assertTestSensorCommand(1, true);
		// Only the success broadcast flips the button to its stop label.
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
		idle();
		assertEquals(app.getString(R.string.heart_stop_bt), text(R.id.getheartdata));
		main.findViewById(R.id.getBloodoxygen).performClick();
		// While heart rate is being measured, other starts are refused with the same dialog.
		assertDialog(R.string.testting_body_heart);
		main.findViewById(R.id.getTemperaturedata).performClick();
		assertDialog(R.string.testting_body_heart);
		main.findViewById(R.id.ll_main_tab_bloodoxygen).performClick();
		// Leaving the heart tile sends a stop for mode 1.
		assertTestSensorCommand(1, false);
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
		idle();

		main.findViewById(R.id.getBloodoxygen).performClick();
		assertTestSensorCommand(18, true);
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
		sensorData(18, 97, 0);
		assertEquals("97%", text(R.id.tv_main_bloodoxygen));
		main.findViewById(R.id.ll_main_tab_bloodpressure).performClick();
		assertTestSensorCommand(18, false);
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
		idle();

		main.findViewById(R.id.getBloodpressure).performClick();
		assertTestSensorCommand(4, true);
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR"));
		idle();
		// The error broadcast shows a dialog; its OK button sends the same start command again.
		assertEquals(app.getString(R.string.action_switch_sensor_heart_mode_error), dialogMessage());
		clickOk();
		assertTestSensorCommand(4, true);
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
		sensorData(4, 118, 76);
		assertEquals("118/76", text(R.id.tv_main_bloodpressure));
		// Once the reading arrives the pressure button returns to its start label.
		assertEquals(app.getString(R.string.heart_start_bt), text(R.id.getBloodpressure));

		main.findViewById(R.id.getTemperaturedata).performClick();
		assertTestSensorCommand(14, true);
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS"));
		sensorData(14, 368, 0);
		assertEquals("36.8", text(R.id.tv_main_temperature));
		// Latest stored value per type: oxygen 97, pressure 118, temperature 368 in tenths.
		assertEquals("18/97/17/118/14/368", stored(18) + "/" + stored(17) + "/" + stored(14));

		// the band's own heart switch, pressed while the home tab shows
		app.sendBroadcast(new Intent("DevcieControlAppHeartSwitch").putExtra("sensorData", 1).putExtra("sensorType", 1));
		// The band's own heart switch, sent as a broadcast with type 1 and data 1, marks a heart
		// measurement as running.
		idle();
		assertEquals(app.getString(R.string.heart_stop_bt), text(R.id.getheartdata));
	}

	/**
	 * MTK band: the heart start becomes one frame with id 18, and the reply frame with 78 is shown
	 * and stored.
	 */
	@Test
	public void heartRateIsMeasuredByAnMtkBand() {
		linkModel("W8SA", 2);
		measure(R.id.getheartdata, 1);
		assertEquals(1, sent(18));
		band.deliverFromBand(KCTBluetoothCommand.frame(24, true, "2026-12-16 07:55:00", 78));
		idle();
		assertEquals("78", text(R.id.tv_main_heartrate));
		assertEquals("1/78", stored(1));
	}

	@Test
	public void bloodPressureIsMeasuredByAnMtkBand() {
		linkModel("W8SA", 2);
		measure(R.id.getBloodpressure, 4);
		assertEquals(1, sent(38));
		assertEquals(app.getString(R.string.heart_stop_bt), text(R.id.getBloodpressure));
		band.deliverFromBand(KCTBluetoothCommand.frame(25, true, "2024-05-01 08:00:00", 118, 76));
		idle();
		assertEquals("118/76", text(R.id.tv_main_bloodpressure));
		assertEquals("17/118", stored(17));
		// After the reading arrives the pressure ring's animation thread is off.
		assertFalse(((StepRoundView) main.findViewById(R.id.bloodpressureRoundView)).getThreadState());
	}

	/**
	 * On a BLE band the oxygen start fails with the switch error. Once the link reports MTK, OK
	 * retries and the command reaches the band.
	 */
	@Test
	public void oxygenSaturationIsMeasuredByAnMtkBandAndRefusedByABleBand() {
		linkModel("W10A", 1);
		measure(R.id.getBloodoxygen, 18);
		assertEquals(app.getString(R.string.action_switch_sensor_heart_mode_error), dialogMessage());
		band.setBandState(2, 3);
		idle();
		// OK queues the start intent again; runTestSensorCommand runs it in the service.
		clickOk(); // tries again
		runTestSensorCommand(18);
		assertEquals(1, sent(39));
		band.deliverFromBand(KCTBluetoothCommand.frame(26, true, "2024-05-01 08:00:00", 97));
		idle();
		assertEquals("97%", text(R.id.tv_main_bloodoxygen));
		assertEquals("18/97", stored(18));
	}

	/**
	 * On a BLE band the temperature frame is shown on the tile and the ring and is stored in
	 * tenths.
	 */
	@Test
	public void bodyTemperatureIsMeasuredByABleBand() {
		linkModel("W4S", 1);
		measure(R.id.getTemperaturedata, 14);
		assertEquals(1, sent(40));
		band.deliverFromBand(KCTBluetoothCommand.frame(17957632, true, 36.8, 1714550400L, 0, null, null));
		idle();
		assertEquals("36.8", text(R.id.tv_main_temperature));
		assertEquals("14/368", stored(14));
		List<String> drawn = new ArrayList<>();
		// A Canvas whose drawText only records text, so the ring's drawn labels can be checked
		// without real rendering.
		main.findViewById(R.id.temperatureRoundView).draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		});
		assertTrue(drawn.toString(), drawn.contains("36.8")); // the ring in degrees too
	}

	/**
	 * Settings card values come from stored running data, the hidden log screen opens on the
	 * seventh tap, and device rows need a connected band.
	 */
	@Test
	public void settingsTabShowsTheDeviceCardAndOpensEachRowBehindItsGuard() {
		// The device name "W8SA.Band" appears on the card as "W8SA".
		bind("W8SA.Band", "xMan");
		IBraceletplusSQLiteHelper.addRunningData(db, "device_fw_" + MACID, "WDB_W8SAV001");
		// The server's newer firmware version against the band's V001 brings up the red dot and
		// the new-firmware text.
		IBraceletplusSQLiteHelper.addRunningData(db, "P_ServiceFwVersion_" + MACID, "WDB_W8SAV002");
		IBraceletplusSQLiteHelper.addRunningData(db, "DEVICE_POWER_MAC_" + MACID, "60"); // the link stores percent
		Calendar synced = Calendar.getInstance();
		synced.set(2024, 4, 6, 7, 8);
		// Stored as epoch millis and shown to the minute. Calendar months count from zero, so
		// month 4 appears as 05.
		IBraceletplusSQLiteHelper.addRunningData(db, "User_u1_Mac_" + MACID + "_Last_Read_Band_Data_Time_KCT", String.valueOf(synced.getTimeInMillis()));
		open();
		nextStarted();
		main.findViewById(R.id.radio_setting).performClick();
		idle();
		assertEquals("W8SA", text(R.id.devcie_name_tv));
		assertEquals(app.getString(R.string.firmware_version) + " V001", text(R.id.firmware_tv));
		assertEquals(app.getString(R.string.settings_sync_time) + " 2024-05-06 07:08", text(R.id.last_sync_time_tv));
		assertEquals(app.getString(R.string.settings_battery_power) + " 60%", text(R.id.battery_power_tv));
		assertEquals(app.getString(R.string.settings_app) + " V1.0", text(R.id.app_tv));
		assertEquals(View.VISIBLE, main.findViewById(R.id.iv_red_circle).getVisibility());
		assertEquals(app.getString(R.string.action_new_firmware_message_fmt, "WDB_W8SAV002"), text(R.id.newFw_text));

		main.findViewById(R.id.google_fit_switch).performClick();
		idle();
		// The switch stores "true" and sets the static flag the activity reads.
		assertEquals("true", IBraceletplusSQLiteHelper.getRunningData(db, "Enable_google_fit", "false"));
		assertTrue(PremierMainActivity.google_fit_enable);

		// Six taps on the device image start nothing; the seventh opens LogActivity.
		for (int i = 0; i < 6; i++) {
			main.findViewById(R.id.iv_device).performClick();
		}
		assertNull(nextStarted());
		main.findViewById(R.id.iv_device).performClick();
		assertEquals(LogActivity.class.getName(), nextStarted().getComponent().getClassName());

		// These rows need a linked, connected band; until then each shows not-available and starts
		// nothing.
		int[] guarded = { R.id.ota_layout, R.id.setdevice_layout, R.id.push_layout };
		for (int row : guarded) {
			main.findViewById(row).performClick();
			assertDialog(R.string.app_device_error_not_available);
			assertNull(nextStarted());
		}
		int[] rows = { R.id.userinfo_layout, R.id.goal_layout, R.id.mydevice_layout, R.id.user_manual_layout, R.id.feedback_layout, R.id.about_layout };
		Class<?>[] screens = { PremierSettingUserInfoActivity.class, PremierGoalActivity.class, PremierSettingDeviceInfoActivity.class, HtmlContentActivity.class, FeedbackActivity.class, PremierAboutActivity.class };
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent intent = nextStarted();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			if (rows[i] == R.id.user_manual_layout) {
				assertEquals(app.getString(R.string.user_manual), intent.getStringExtra("title_name"));
			}
		}
		linkBand();
		band.setBandState(1, 3);
		Class<?>[] opened = { OtaActivity.class, SettingDeviceParameterActivity.class, AppShowNotificationActivity.class };
		// Once the band is connected, the same rows open their screens, matched by index.
		for (int i = 0; i < guarded.length; i++) {
			main.findViewById(guarded[i]).performClick();
			assertEquals(opened[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	/**
	 * Sport tab: totals, the two latest records, mode choice and the screens it opens.
	 */
	@Test
	public void sportTabShowsTotalsAndLatestRecords_picksAModeAndOpensWorkoutHistoryAndRecord() {
		bind("KCT-A", "Kct");
		// Distances 1500, 5000 and 3750 add up to 10250 m, shown as 10.25. The latest records are
		// r3, then r2.
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "r1", "2024-05-01 08:00:00", 1, 600, 1500, 2000, 90000, 400, 0, MACID, "u1");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "r2", "2024-05-02 08:00:00", 2, 1200, 5000, 0, 150000, 240, 0, MACID, "u1");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "r3", "2024-05-03 18:30:00", 1, 1800, 3750, 4000, 200000, 480, 0, MACID, "u1");
		open();
		nextStarted();
		main.findViewById(R.id.radio_sport).performClick();
		idle();
		// The workout count is padded with a space on each side.
		assertEquals(" 3 ", text(R.id.tv_running_times));
		assertEquals("10.25", text(R.id.tv_distance));
		assertTrue(text(R.id.tv_date).startsWith("03"));
		assertTrue(text(R.id.tv_date2).startsWith("02"));

		main.findViewById(R.id.history_1_ll).performClick();
		Intent record = nextStarted();
		assertEquals(RunningDetailActivity.class.getName(), record.getComponent().getClassName());
		// The first history row opens the newest record, r3.
		assertEquals("r3", record.getStringExtra("running_id"));
		main.findViewById(R.id.ll_history_record).performClick();
		Intent history = nextStarted();
		assertEquals(RunningHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("10.25", history.getStringExtra("tv_distance"));

		main.findViewById(R.id.ll_running_type).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_type_bycicle).performClick();
		// Choosing bicycle closes the chooser dialog; the start button then passes mode 2 to
		// RunningActivity.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.running_type_bycicle), text(R.id.tv_main_running_type));
		main.findViewById(R.id.tvStartRunning).performClick();
		Intent workout = nextStarted();
		assertEquals(RunningActivity.class.getName(), workout.getComponent().getClassName());
		assertEquals(2, workout.getIntExtra("mode", -1));
	}

	/**
	 * After every record is deleted behind the sport tab's back, resuming reloads the tab, and the
	 * stale row opens nothing.
	 */
	@Test
	public void sportTabOpensNoDeletedRecordWhenItComesBack() {
		bind("KCT-A", "Kct");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "r1", "2024-05-01 08:00:00", 1, 600, 1500, 2000, 90000, 400, 0, MACID, "u1");
		open();
		nextStarted();
		main.findViewById(R.id.radio_sport).performClick();
		idle();
		db.getWritableDatabase().delete("running_history_keyinfo", null, null);
		// Resume makes the tab read the records again.
		controller.pause().resume();
		idle();
		assertEquals(" 0 ", text(R.id.tv_running_times));
		main.findViewById(R.id.history_1_ll).performClick();
		assertNull(nextStarted());
		// With no records the row is invisible and its click starts nothing.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.history_1_ll).getVisibility());
	}

	/**
	 * My Device: scan list, bind, call, unbind, and a new licence check when the same band is
	 * bound again.
	 */
	@Test
	public void myDeviceScansBindsFindsAndForgetsTheBand_aRebindIsCheckedAgain() throws Exception {
		startServer();
		// Signal strengths -60, -85 and -99 map to rssi1, rssi3 and icon_device_signal0 in the
		// rows below.
		band.setBands(band(MAC, "KCT-A", -60), band("AA:BB:CC:DD:EE:02", "KCT-B", -85), band("AA:BB:CC:DD:EE:03", "KCT-C", -99));
		linkBand();
		open();
		nextStarted();
		main.findViewById(R.id.radio_setting).performClick();
		idle();
		main.findViewById(R.id.mydevice_layout).performClick();
		// Builds the page from the intent the row click started and keeps it, so closeAll destroys
		// it.
		Activity page = keep(Robolectric.buildActivity(PremierSettingDeviceInfoActivity.class, nextStarted()).setup()).get();
		// Runs the scan results and adapter updates that the page schedules on the main looper.
		settle(1000);
		ListView list = page.findViewById(R.id.nearby_device_listView);
		assertEquals(3, list.getAdapter().getCount());
		int[] signal = { R.drawable.rssi1, R.drawable.rssi3, R.drawable.icon_device_signal0 };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(signal[i], resId(((ImageView) row.findViewById(R.id.ivSignal)).getDrawable()));
		}
		View first = list.getAdapter().getView(0, null, list);
		// Row titles are the band name, a dot and the last four hex digits of its address.
		assertEquals("KCT-A.EE01", ((TextView) first.findViewById(R.id.ItemTitle)).getText().toString());

		// Clicking a row stores the device with type "Kct" at once and shows a progress dialog
		// until the link connects.
		list.performItemClick(first, 0, 0);
		assertEquals(MAC, IBraceletplusSQLiteHelper.getBleDeviceInfo(db).getBleDeviceAddress());
		assertEquals("Kct", IBraceletplusSQLiteHelper.getBleDeviceInfo(db).getType());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		settle(1000);
		assertEquals(3, band.getConnectState());
		assertEquals(app.getString(R.string.state_connected), shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());
		assertEquals("KCT-A.EE01", ((TextView) page.findViewById(R.id.tvConnectedName)).getText().toString());

		// Calling the band sends a single frame with id 36.
		page.findViewById(R.id.btCallBand).performClick();
		assertEquals(1, sent(36));
		page.findViewById(R.id.btDisconnect).performClick();
		settle(1000);
		// Disconnecting clears the stored address, hides the connected panel and leaves the link
		// in state 4.
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(db).getBleDeviceAddress());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.llConnected).getVisibility());
		assertEquals(4, band.getConnectState());

		// the licence server refused the band; bound again on the same visit, it is checked again
		waitFor(() -> "499".equals(IBraceletplusSQLiteHelper.getRunningData(db, "Gear_Auth_Flag", "")));
		// Binding again clears the stored refusal to "" at once; the server then refuses the band
		// a second time.
		settle(1000);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("", IBraceletplusSQLiteHelper.getRunningData(db, "Gear_Auth_Flag", ""));
		settle(1000);
		waitFor(() -> "499".equals(IBraceletplusSQLiteHelper.getRunningData(db, "Gear_Auth_Flag", "")));
	}

	/**
	 * Destroying My Device right after a call stops further calls: after five more seconds, still
	 * a single frame with id 36 was sent.
	 */
	@Test
	public void myDeviceClosedWhileTheBandIsCalledCallsItNoMore() {
		bind("KCT-A", "Kct");
		BleFragmentActivity.curDeviceType = "Kct";
		linkBand();
		band.setBandState(1, 3);
		ActivityController<PremierSettingDeviceInfoActivity> page = Robolectric.buildActivity(PremierSettingDeviceInfoActivity.class).setup();
		idle();
		page.get().findViewById(R.id.btCallBand).performClick();
		page.pause().stop().destroy();
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(1, sent(36));
	}

	/**
	 * Needs its own sandbox, as the comment below says; checks that a dropped MTK band reconnects
	 * with the same device type.
	 */
	@Test
	// a sandbox of its own: the band link keeps the first application's context in a static, and Robolectric makes an
	// application (with its own preferences) for each test
	@Config(instrumentedPackages = "com.evvivo.ibraceletplus.hamafit.kct")
	public void myDeviceKeepsTheBandsConnectOptionsForTheReconnect() {
		KCTBluetoothService.isDFU = false;
		android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(device).setName("KCT-A");
		band.setBands(new BluetoothLeDevice(device, 2, true, -60)); // an MTK band
		linkBand();
		Activity page = keep(Robolectric.buildActivity(PremierSettingDeviceInfoActivity.class).setup()).get();
		settle(1000);
		ListView list = page.findViewById(R.id.nearby_device_listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle(1000);
		// The link drops to state 4; within four seconds it is connected again, and the device
		// type is still 2.
		band.setBandState(2, 4); // it drops, and the link reconnects it
		settle(4000);
		assertEquals(3, band.getConnectState());
		assertEquals(2, band.getDeviceType());
	}

	/**
	 * Firmware screen: a KCT band already on the newest firmware, a W8SA band offered a newer one,
	 * and the DFU service and notification screen.
	 */
	@Test
	public void firmwareScreenChecksKctAndOtherBands_dfuServiceAndNotificationScreenAreReachable() throws Exception {
		// The KCT file sits under the platform folder; the W8SA file sits at the root of the
		// folder.
		new File(folder.newFolder("55"), "KCT_V1.0.zip").createNewFile();
		new File(folder.getRoot(), "WDB_W8SAV002.zip").createNewFile();
		System.setProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY, folder.getRoot().getPath());
		startServer();
		bind("KCT-A", "Kct");
		linkBand();
		band.setBandState(1, 3);
		OtaActivity ota = openFirmwareScreen();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		// The select button sends a single frame with id 31, the request the band answers below.
		assertEquals(1, sent(31));
		reportFirmware("KCT_V1.0");
		assertTrue(((TextView) ota.findViewById(R.id.tv_fw)).getText().toString().endsWith("KCT_V1.0"));
		// The folder holds only the band's own version, so the newest-firmware dialog is expected.
		waitFor(() -> app.getString(R.string.cur_firmware_version_is_newest, "KCT_V1.0").equals(dialogMessage()));

		bind("W8SA", "xMan");
		closeAll();
		ota = openFirmwareScreen();
		ota.findViewById(R.id.but_sle_firmware).performClick();
		reportFirmware("WDB_W8SAV001");
		// The server's version is stored under the per-device key before the offer appears.
		waitFor(() -> "WDB_W8SAV002".equals(IBraceletplusSQLiteHelper.getRunningData(db, "P_ServiceFwVersion_" + MACID, "")));
		TextView offer = null;
		// Takes the first shown dialog that holds a tv_content view; that one carries the offer
		// text.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			offer = offer != null ? offer : dialog.findViewById(R.id.tv_content);
		}
		assertEquals(app.getString(R.string.action_new_firmware_message_fmt, "WDB_W8SAV002"), offer.getText().toString());

		// DfuService is declared as not exported, so other apps cannot bind to it.
		assertFalse(app.getPackageManager().getServiceInfo(new ComponentName(app, DfuService.class), 0).exported);
		Intent notification = new Intent(app, NotificationActivity.class).putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS", MAC);
		Activity target = Robolectric.buildActivity(NotificationActivity.class, notification).setup().get();
		// NotificationActivity finishes at once and starts OtaActivity, passing the same device
		// address extra.
		assertTrue(target.isFinishing());
		Intent opened = shadowOf(target).getNextStartedActivity();
		assertEquals(OtaActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(MAC, opened.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
	}

	/** The vendor server stand-in, with its firmware in the test's folder. */
	private void startServer() throws Exception {
		// Called only by tests that need license or firmware answers; tearDown stops it.
		server = new VendorServer(8081);
		server.setFirmwareDir(folder.getRoot());
		server.start();
	}

	/**
	 * Assumes a connected band: the ota row is guarded and would otherwise show not-available and
	 * start nothing. It discards the wizard intent, opens the settings tab and builds OtaActivity
	 * from the intent the row started.
	 */
	private OtaActivity openFirmwareScreen() {
		open();
		nextStarted();
		main.findViewById(R.id.radio_setting).performClick();
		idle();
		main.findViewById(R.id.ota_layout).performClick();
		return keep(Robolectric.buildActivity(OtaActivity.class, nextStarted()).setup()).get();
	}

	/**
	 * Runs create, start and resume, then idles so posted work runs. It replaces `main` and
	 * `controller`, but earlier controllers stay in `opened` until closeAll.
	 */
	private void open() {
		controller = keep(Robolectric.buildActivity(PremierMainActivity.class).setup());
		main = controller.get();
		idle();
	}

	/**
	 * Adds the controller at the head of the list, so newer screens are destroyed first.
	 */
	private <T extends ActivityController<?>> T keep(T controller) {
		opened.add(0, controller);
		return controller;
	}

	/**
	 * Pauses, stops and destroys every kept screen, then idles so the work their teardown posts
	 * runs before the next step.
	 */
	private void closeAll() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		opened.clear();
		idle();
	}

	/**
	 * Writes only the device row; a screen already open does not pick it up, which is why the
	 * tests reopen after binding.
	 */
	private void bind(String name, String type) {
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, name, MAC, type);
	}

	/** The band link as CrashApplication binds it. */
	private void linkBand() {
		// Creates the service and passes its binder to the application's connection, as a real
		// bind would.
		KCTBluetoothService link = Robolectric.setupService(KCTBluetoothService.class);
		CrashApplication.mServiceConnection.onServiceConnected(null, link.onBind(null));
	}

	/**
	 * Builds a scan result with SDK type 1 and the given signal strength, named through the shadow
	 * device.
	 */
	private BluetoothLeDevice band(String address, String name, int rssi) {
		android.bluetooth.BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return new BluetoothLeDevice(device, 1, false, rssi);
	}

	/** The band's answer to the firmware request: version, bracelet type 1, platform 55. */
	private void reportFirmware(String version) {
		// Idles so the screen handles the reply before the caller checks it.
		band.deliverFromBand(KCTBluetoothCommand.frame(19, true, version, 1, 55));
		idle();
	}

	/**
	 * Stores one health row of the given type for user "u1" on this device; low is used only by
	 * blood pressure.
	 */
	private void addHealth(int type, int high, int low) {
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(db, high, low, 1, type, "u1", MACID);
	}

	/**
	 * Strips the percent sign, so oxygen stored as "97%" reads as "18/97".
	 */
	private String stored(int type) {
		return type + "/" + IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, type, "u1", MACID).replace("%", "");
	}

	/** What the band link broadcasts for a measured value. */
	private void sensorData(int type, int value, int min) {
		// Idles first so the success broadcast sent just before is handled before the reading.
		idle();
		app.sendBroadcast(new Intent("hamafit.ACTION_NOTIFY_SENSOR_DATA").putExtra("sensorType", type).putExtra("sensorData", value).putExtra("sensorDataMin", min));
		idle();
	}

	/**
	 * Skips other started services until one with cmd "startTestSensor". The default for bStart is
	 * the opposite of `start`, so an intent missing that extra fails the check.
	 */
	private Intent assertTestSensorCommand(int mode, boolean start) {
		Intent command = shadowOf(app).getNextStartedService();
		while (!"startTestSensor".equals(command.getStringExtra("cmd"))) {
			command = shadowOf(app).getNextStartedService();
		}
		assertEquals(BluetoothLeService.class.getName(), command.getComponent().getClassName());
		assertEquals(mode, command.getIntExtra("mode", 0));
		assertEquals(start, command.getBooleanExtra("bStart", !start));
		return command;
	}

	/** A band of this model, not a KCT one, linked as this SDK type (1 BLE, 2 MTK); the home tab opens. */
	private void linkModel(String model, int sdkType) {
		bind(model, "xMan");
		linkBand();
		band.setBandState(sdkType, 3);
		open();
		band.getSentCommands().clear();
	}

	/** The tile's start button: its command goes through the command service to the band link. */
	private void measure(int button, int mode) {
		main.findViewById(button).performClick();
		runTestSensorCommand(mode);
	}

	/**
	 * Runs the queued start intent in a real BluetoothLeService, so its command reaches the band
	 * link.
	 */
	private void runTestSensorCommand(int mode) {
		Robolectric.buildService(BluetoothLeService.class, assertTestSensorCommand(mode, true)).create().startCommand(0, 1);
		idle();
	}

	/** The frames sent to the band with this command id. */
	private int sent(int id) {
		// Compares the first four bytes of each frame, read as a big-endian int, with the id.
		int count = 0;
		for (byte[] frame : band.getSentCommands()) {
			count += ByteBuffer.wrap(frame).getInt() == id ? 1 : 0;
		}
		return count;
	}

	/**
	 * A drag from y 10 to y 900 triggers pull-to-refresh; 300 ms of idling lets its delayed work
	 * run.
	 */
	private void pull() {
		View view = main.findViewById(R.id.PullScrollView);
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 900, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 900, 0));
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	/**
	 * Takes the next started intent off the queue; returns null once the queue is empty.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * The resource id the drawable was inflated from, as recorded by its shadow.
	 */
	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	/**
	 * Returns null when no alert dialog has been shown or it has no message.
	 */
	private String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Clicks the latest alert's positive button, then idles so its handler runs.
	 */
	private static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Resets the shadow afterwards, so a later check never sees this dialog again.
	 */
	private void assertDialog(int message) {
		assertEquals(app.getString(message), dialogMessage());
		ShadowAlertDialog.reset();
	}

	/**
	 * Runs only tasks due at the current clock; delayed tasks need the clock advanced.
	 */
	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper a millisecond at a time: the pull-to-refresh frame animates on it. */
	private static void settle(long millis) {
		// Advances the clock one millisecond per step and runs at most ten due tasks per step; a
		// next-task time of 0 means nothing is queued. settle(1000) takes 1000 steps.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ShadowSystemClock.advanceBy(Duration.ofMillis(1))) {
			for (int i = 0; i < 10 && looper.getNextScheduledTaskTime().toMillis() != 0 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
				looper.runOneTask();
			}
		}
	}

	/**
	 * Up to 100 real sleeps of 50 ms each, about five seconds in all, idling after each so replies
	 * from other threads are handled. It fails if the condition never holds.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
