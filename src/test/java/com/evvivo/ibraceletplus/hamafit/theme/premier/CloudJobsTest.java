/*
 * Runs PremierMainActivity and the device page against a VendorServer on port 8081 holding one
 * member, whose passport is stored locally as the signed-in session. The screens reach the server
 * from their own threads and hand results to the main looper, so tests poll with waitFor, which
 * sleeps and idles for up to five seconds until the member record or the local database shows the
 * result. Every activity opened is kept and, in tearDown, paused, stopped and destroyed newest
 * first before the server stops. Band data arrives through the KCTBluetoothManager singleton, as
 * in the service tests.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.EditText;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.command.KCTBluetoothCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** The cloud jobs of the main screen and the device page against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
	private static final String MAC = "AA:BB:CC:DD:EE:01", MACID = "AABBCCDDEE01";
	private final KCTBluetoothManager band = KCTBluetoothManager.getInstance();
	/**
	 * Newest first, because keep inserts at index 0.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private Application app;
	private IBraceletplusSQLiteHelper db;
	private VendorServer server;
	private VendorServer.Member member;

	@Before
	public void setUp() throws Exception {
		band.reset();
		// The connection, google_fit_enable and the Fitness insert record are static, so each is
		// reset here before a test.
		CrashApplication.mServiceConnection.onServiceDisconnected(null);
		PremierMainActivity.google_fit_enable = false;
		Fitness.HistoryApi.getInsertedData().clear();
		app = RuntimeEnvironment.getApplication();
		// The activities' static helper and the test share one database, version 14.
		db = BleFragmentActivity.iBraceletplusHelper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 14);
		server = new VendorServer(8081);
		server.start();
		member = server.addMember("ann@example.com", "secret");
		set("passport", member.passport);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	@Test
	public void profileIsCreatedWhenTheCloudHasNoneThenLoaded_theEditedProfileIsSentOnExit() throws Exception {
		set("nickname", "Ann");
		open();
		// The server holds no profile at first, so the start creates one from the local userid and
		// nickname.
		waitFor(() -> member.userinfo != null);
		assertEquals(get("userid"), member.userinfo.getString("uid"));
		assertEquals("Ann", member.userinfo.getString("name"));

		// edited on another phone, later: this start takes it
		member.userinfo.put("name", "B%C3%A9a").put("height", "x").put("weight", "58").put("timestamp", "4102444800");
		// The second start sees a later timestamp on the server and takes its profile: the
		// URL-encoded name arrives as Béa, the height ends as 170 rather than x, and weight 58 is
		// kept.
		PremierMainActivity main = open();
		waitFor(() -> "Béa".equals(get("nickname")));
		assertEquals("170", get("Height"));
		assertEquals("58", get("Weight"));

		PremierSettingUserInfoActivity edit = Robolectric.buildActivity(PremierSettingUserInfoActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.et_nickname)).setText("Cleo");
		// Saving stores the nickname Cleo locally; exit is what sends it.
		edit.findViewById(R.id.save_layout).performClick();
		// The first exit only shows the confirm toast; the second, inside the two-second window,
		// uploads the profile.
		main.exit();
		assertEquals(app.getString(R.string.app_exit_confirm), ShadowToast.getTextOfLatestToast());
		main.exit();
		// the reply ends the process (System.exit): it is taken off the main looper before anything idles it
		for (int i = 0; i < 100 && !main.updateUserInfoHandler.hasMessages(0); i++) {
			Thread.sleep(50);
		}
		main.updateUserInfoHandler.removeCallbacksAndMessages(null);
		assertEquals("Cleo", member.userinfo.optString("name"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // closes the static two-second exit window
	}

	@Test
	public void cloudHistoryIsDownloadedPageByPageUpToTheSyncKey() throws Exception {
		// Two records per page: five fitness rows take three pages, and the keys end at 5 for
		// fitness and 2 for bodyfunction.
		server.pageSize = 2;
		member.userinfo = new JSONObject().put("uid", "u1").put("name", "Ann").put("timestamp", "1");
		for (int hour = 0; hour < 5; hour++) {
			// Five hourly rows of 100 steps, so the day's total is 500.
			member.data("fitness").put(new JSONObject().put("step", 100).put("heartrate", 0).put("distance", 70).put("calories", 4)
					.put("mode", 1).put("datetime", "2026-01-02T1" + hour + ":00:00").put("mac_id", MACID).put("timestamp", 1767348000 + hour * 3600));
		}
		member.data("bodyfunction").put(new JSONObject().put("type", "1").put("value", "72").put("mac_id", MACID).put("timestamp", 1767340800));
		// Temperature 36.6 of type 14 is stored locally as 366, the value times ten.
		member.data("bodyfunction").put(new JSONObject().put("type", "14").put("value", "36.6").put("mac_id", MACID).put("timestamp", 1767344400));
		open();
		waitFor(() -> IBraceletplusSQLiteHelper.getSportHistoryByDate(db, "u1", MACID, "2026-01-02", 1).getStep() == 500
				&& "366".equals(IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 14, "u1", MACID)));
		assertEquals("72", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 1, "u1", MACID));
		assertEquals(5, IBraceletplusSQLiteHelper.getServerDataDownKey(db, "u1", "server_data_key"));
		assertEquals(2, IBraceletplusSQLiteHelper.getServerDataDownKey(db, "u1", "server_data_key_bodyfunction"));
		// The pending download queues must drain to empty once the data is stored.
		waitFor(() -> db.getDownloadData("u1").isEmpty() && db.getDownloadData_body("u1").isEmpty());
	}

	@Test
	public void healthDataMeasuredOfflineIsUploadedAndMarked() throws Exception {
		bind("KCT-A");
		open();
		waitFor(() -> member.userinfo != null);
		String uid = get("userid");
		// Both rows are inserted as not yet uploaded; 366 must reach the server as 36.6.
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(db, 72, 0f, 1767340800, 1, uid, MACID);
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(db, 366, 0f, 1767344400, 14, uid, MACID);
		// This broadcast starts the upload of offline data.
		app.sendBroadcast(new Intent("himove_NOTIFY_OFF_LINE_DATA"));
		waitFor(() -> db.getNoUploadHealthData(uid, MACID).isEmpty());
		assertEquals(2, member.data("bodyfunction").length());
		assertEquals("72", member.data("bodyfunction").getJSONObject(0).getString("value"));
		assertEquals("36.6", member.data("bodyfunction").getJSONObject(1).getString("value"));
		// After the upload, the bodyfunction download key reaches 2, the number of rows now on the
		// server.
		waitFor(() -> IBraceletplusSQLiteHelper.getServerDataDownKey(db, uid, "server_data_key_bodyfunction") == 2);
	}

	@Test
	public void locationIsUploadedAndTheWeatherKeyStored_southAndWestToo() {
		set("latitude", "-34.6");
		set("longitude", "-58.4");
		// Southern and western coordinates must reach the server as stored, with their minus
		// signs, and the weather key is stored as 1.
		open();
		waitFor(() -> "1".equals(get("weather_key")));
		assertEquals("-34.6", member.latitude);
		assertEquals("-58.4", member.longitude);
	}

	@Test
	public void refusedBandLicenceIsStoredAndBlocksTheSync() {
		bind("KCT-A");
		PremierMainActivity main = open();
		keep(Robolectric.buildActivity(PremierSettingDeviceInfoActivity.class).setup());
		band.setBandState(1, 3); // the device page sees the band link and asks for its licence
		// The server refuses this band's licence with 499, which is stored as Gear_Auth_Flag,
		// shown as a toast and broadcast.
		waitFor(() -> "499".equals(get("Gear_Auth_Flag")));
		assertEquals(app.getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());
		assertEquals(499, broadcast("INTEXFITRIST.ACTION_NOTIFY_AUTH_DEVICE").getIntExtra("error_code", 0));

		// Cleared so the assert below sees only what the sync button starts.
		shadowOf(app).clearNextStartedActivities();
		main.findViewById(R.id.sync_image).performClick();
		// With the flag stored, sync shows the 499 message in a dialog and starts nothing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.app_auth_error_499), shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void boundDevicesAreLoadedFromTheCloud_logoutForgetsTheAccount() throws Exception {
		// The alias is URL-encoded on the server and must be stored decoded, as My band.
		member.devices.put(new JSONObject().put("device_name", "KCT-A").put("mac_id", MAC).put("alias", "My%20band").put("timestamp", "5"));
		// A locally bound device missing from the cloud list must be gone after the load, leaving
		// one device.
		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(db, "old", "AA:BB:CC:DD:EE:09", "", "1");
		PremierMainActivity main = open();
		waitFor(() -> member.userinfo != null);
		main.startGetDeviceInfoThread();
		waitFor(() -> IBraceletplusSQLiteHelper.getBindedDevices(db).getAllItems().size() == 1
				&& IBraceletplusSQLiteHelper.getBindedDevices(db).getAllItems().values().iterator().next().getNickname().equals("My band"));
		assertNotNull(broadcast("INTEXFITRIST.ACTION_NOTIFY_UPDATED_BINDED_DEVICE"));

		// Logout must clear the member's passport on the server and the stored passport and
		// userid, and broadcast ACTION_APP_LOGOUT.
		main.startLogoutThread();
		waitFor(() -> get("passport").isEmpty() && broadcast("INTEXFITRIST.ACTION_APP_LOGOUT") != null);
		assertNull(member.passport);
		assertEquals("", get("userid"));
	}

	@Test
	public void googleFitGetsTheSyncedStepsAndHeartRateWhenSwitchedOn() {
		set("Enable_google_fit", "true");
		set("userid", "u1");
		bind("KCT-A");
		open();
		// The stored switch turns on the static flag when the main screen opens.
		assertTrue(PremierMainActivity.google_fit_enable);
		// Connects a service through CrashApplication's connection so the main screen receives its
		// data.
		KCTBluetoothService link = linkBand();
		band.setBandState(1, 3);
		idle();
		link.syn_historyStep();
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
		// the band's running totals 500 and 1300: hours of 500 and 800 steps
		fromBand(-93, list(map("year", y, "month", m, "day", d, "hour", 0, "step", 500, "calorie", 20.0, "distance", 0.4),
				map("year", y, "month", m, "day", d, "hour", 1, "step", 1300, "calorie", 50.0, "distance", 1.0)));
		fromBand(-92, list(map("year", y, "month", m, "day", d, "hour", 0, "minute", 5, "second", 0, "heart", 72)));
		// Seven data sets are inserted in all; only the two step sets and the heart rate are
		// checked.
		waitFor(() -> Fitness.HistoryApi.getInsertedData().size() == 7);
		List<Integer> steps = new ArrayList<>();
		for (DataSet set : Fitness.HistoryApi.getInsertedData()) {
			if (set.getDataSource().getDataType() == DataType.AGGREGATE_STEP_COUNT_DELTA) steps.add(set.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt());
		}
		// Sorted because insert order is not asserted.
		Collections.sort(steps);
		assertEquals(Arrays.asList(500, 800), steps);
		assertEquals(72, inserted(DataType.TYPE_HEART_RATE_BPM).getValue(Field.FIELD_BPM).asFloat(), 0);
	}

	private PremierMainActivity open() {
		PremierMainActivity main = keep(Robolectric.buildActivity(PremierMainActivity.class).setup()).get();
		idle();
		return main;
	}

	private <T extends ActivityController<?>> T keep(T controller) {
		opened.add(0, controller);
		return controller;
	}

	private void bind(String name) {
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, name, MAC, "Kct");
		// Makes the band the device a scan finds.
		band.setBands(new BluetoothLeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), 1, false));
	}

	/** The band link as CrashApplication binds it. */
	private KCTBluetoothService linkBand() {
		KCTBluetoothService link = Robolectric.setupService(KCTBluetoothService.class);
		// Passes the service's binder as the system would on connect, with no component name.
		CrashApplication.mServiceConnection.onServiceConnected(null, link.onBind(null));
		return link;
	}

	private void fromBand(int requestCode, Object... obj) {
		band.deliverFromBand(KCTBluetoothCommand.frame(requestCode, true, obj));
		idle();
	}

	/**
	 * The first data point of the first set of that type, or null.
	 */
	private com.google.android.gms.fitness.data.DataPoint inserted(DataType type) {
		for (DataSet set : Fitness.HistoryApi.getInsertedData()) {
			if (set.getDataSource().getDataType() == type) return set.getDataPoints().get(0);
		}
		return null;
	}

	private Intent broadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}

	private void set(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(db, key, value);
	}

	private String get(String key) {
		return IBraceletplusSQLiteHelper.getRunningData(db, key, "");
	}

	private static ArrayList<Object> list(Object... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	private static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Polls while idling the main looper, where the app's threads hand their results. */
	private static void waitFor(BooleanSupplier done) {
		// At most 100 rounds of 50 ms, about five seconds; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of ending the wait quietly.
				throw new AssertionError(e);
			}
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
