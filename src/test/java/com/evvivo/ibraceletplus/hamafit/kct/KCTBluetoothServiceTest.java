/*
 * Exercises KCTBluetoothService along the path the app uses: CrashApplication.initBlueTooth binds
 * it, and the band is played through the KCTBluetoothManager singleton. Each test resets the
 * manager, binds a newly created service, stores user u1 and one device with MAC in the service's
 * database, then drives the link with setBandState, feeds band frames with fromBand and reads back
 * what the service sent with sent and sentIds. fromBand and idle run the main looper, so handlers
 * the service posts there have run before the assertions. Broadcasts are read from the shadow
 * application's record, where the last match wins; static flags and the EventBus registration are
 * reset around every test.
 */
package com.evvivo.ibraceletplus.hamafit.kct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.command.KCTBluetoothCommand;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The band link: KCTBluetoothService as CrashApplication binds it, the band played through the KCT stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KCTBluetoothServiceTest {
	/**
	 * The band's address, and the same address without colons, which is the form used in database
	 * keys such as device_fw_ and DEVICE_POWER_MAC_ and in history rows.
	 */
	private static final String MAC = "AA:BB:CC:DD:EE:01", MAC_ID = "AABBCCDDEE01";
	/**
	 * A process-wide singleton shared with the service, so bindService resets it before each test.
	 */
	private final KCTBluetoothManager band = KCTBluetoothManager.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private KCTBluetoothService service;
	private IBraceletplusSQLiteHelper db;
	private BluetoothAdapter adapter;
	/**
	 * EventBus messages seen by onEvent, each as message:object.
	 */
	private final List<String> posted = new ArrayList<>();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void bindService() {
		// Clears the commands and band state left by the previous test; isDFU and the
		// activity-side helper are static and would otherwise carry over between tests.
		band.reset();
		KCTBluetoothService.isDFU = false;
		BleFragmentActivity.iBraceletplusHelper = null;
		// Robolectric hands a bindService only the binder it is given: the service as BIND_AUTO_CREATE makes it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KCTBluetoothService.class),
				Robolectric.buildService(KCTBluetoothService.class).create().get().onBind(new Intent()));
		// initBlueTooth binds the service registered above; idle(0) lets the connection be
		// delivered so getmKCTBluetoothService returns it.
		CrashApplication.initBlueTooth();
		idle(0);
		service = CrashApplication.getmKCTBluetoothService();
		// The service's own database helper, so values written with set are the ones the service
		// reads.
		db = KCTBluetoothService.iBraceletplusHelper;
		set("userid", "u1");
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, "K1", MAC, "Kct");
		adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		// Makes the stored band the device a scan finds, which the reconnect test relies on.
		band.setBands(new BluetoothLeDevice(adapter.getRemoteDevice(MAC), 1, false));
	}

	@Test
	public void connectSetsTheTimeAndReadsTheFirmwareVersion() {
		link();
		// link() sets band state (1, 3), and the service must report this as state 2.
		assertEquals(2, broadcast("INTEXFITRIST.BLESTATECHANGED_BROADCAST").getIntExtra("state", -1));
		assertNotNull(sent(1)); // set time
		fromBand(16916480); // its ack asks for the firmware info
		assertNotNull(sent(31));
		fromBand(19, "V1.2", 3, 77);
		Intent version = broadcast("INTEXFITRIST.ACTION_NOTIFY_GET_DEVICEVERSION");
		assertEquals("V1.2", version.getStringExtra("deviceVersion"));
		assertEquals(77, version.getIntExtra("platformCode", 0));
		assertEquals("V1.2", broadcast("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION").getStringExtra("fwVer"));
		assertEquals("V1.2", IBraceletplusSQLiteHelper.getRunningData(db, "device_fw_" + MAC_ID, ""));
		// then profile, units, gesture, battery, live steps and system settings
		assertTrue(sentIds().containsAll(Arrays.asList(29, 27, 12, 15, 16, 8)));
	}

	@Test
	public void reconnectsAtStartAfterADropAndWhenBluetoothComesBackOn() {
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON); // Robolectric starts with Bluetooth off
		idle(3); // the service's first ReconnectTask scans for the stored band
		// Connect state 3 is the state link() also sets, so the reconnect succeeded;
		// setBandState(0, 4) then drops the link again.
		assertEquals(3, band.getConnectState());
		band.setBandState(0, 4);
		idle(3);
		assertEquals(3, band.getConnectState());
		// With the adapter off, the drop is not followed by a reconnect, so the state stays 4
		// until the ACTION_STATE_CHANGED broadcast with STATE_ON arrives.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		band.setBandState(0, 4);
		idle(3);
		assertEquals(4, band.getConnectState());
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_ON));
		idle(3);
		assertEquals(3, band.getConnectState());
		assertEquals(2, broadcast("INTEXFITRIST.BLESTATECHANGED_BROADCAST").getIntExtra("state", -1));
	}

	@Test
	public void historySyncStoresStepsSleepHeartRateAndSportThenFinishes() {
		link();
		// syn_historyStep starts a chain in which each band reply makes the service ask for the
		// next kind, read here as the first argument of the latest command 19: 3 first, then 1
		// after steps, 2 after sleep, and 4 for sport records after heart rate and five seconds.
		service.syn_historyStep();
		assertEquals(3, sent(19)[0]);
		Calendar now = Calendar.getInstance();
		int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
		fromBand(-93, list(map("year", y, "month", m, "day", d, "hour", 0, "step", 500, "calorie", 20.0, "distance", 0.4)));
		assertEquals(1, sent(19)[0]);
		Calendar evening = Calendar.getInstance();
		evening.add(Calendar.DAY_OF_YEAR, -1);
		evening.set(Calendar.HOUR_OF_DAY, 22);
		// Sleep starting at 22:00 yesterday and lasting 120 seconds, in epoch seconds.
		long begin = evening.getTimeInMillis() / 1000L;
		fromBand(-94, y, m, d, 0, list(map("mode", 1, "beginTime", begin, "endTime", begin + 120)));
		assertEquals(2, sent(19)[0]);
		fromBand(-92, list(map("year", y, "month", m, "day", d, "hour", 0, "minute", 5, "second", 0, "heart", 72)));
		idle(5); // today is read: the sport records come next
		assertEquals(4, sent(19)[0]);
		fromBand(-91, map("type", 1, "year", y, "month", m, "day", d, "hour", 0, "minute", 10, "second", 0,
				"sportTime", 600, "sportDistance", 900, "sportCalorie", 40, "sportStep", 800, "maxHeart", 130,
				"avgHeart", 110, "minHeart", 90, "maxFrequency", 0, "avgFrequency", 0, "minFrequency", 0,
				"maxPace", 0, "avgPace", 400, "minPace", 0, "gpsNumber", 0));
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(500, IBraceletplusSQLiteHelper.getSportHistoryByDate(db, "u1", MAC_ID, day.format(now.getTime()), 1).getStep());
		// two sleep minutes, light sleep stored as 11
		assertEquals(22, IBraceletplusSQLiteHelper.getSportHistoryByDate(db, "u1", MAC_ID, day.format(evening.getTime()), 1024).getStep());
		assertEquals("72", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 1, "u1", MAC_ID));
		assertEquals(800, IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(db, new ArrayList<Integer>(), MAC_ID, "u1")
				.getAllItem().values().iterator().next().totalstep);
		assertEquals(3, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "running_history_detailinfo"));
		assertNotNull(broadcast("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
		assertNotNull(broadcast("himove_NOTIFY_OFF_LINE_DATA"));
	}

	@Test
	public void liveStepsAndHeartRateAreBroadcastAndTheBatteryStored() {
		link();
		// Distance comes as 0.9 and calories as 56.5; the broadcast carries each times 1000 as an
		// int, 900 and 56500.
		fromBand(-84, 1234, 56.5f, 0.9f);
		Intent run = broadcast("INTEXFITRIST.RUNNINGDATA_BROADCAST");
		assertEquals(1234, run.getIntExtra("stepCount", 0));
		assertEquals(900, run.getIntExtra("distanceCount", 0));
		assertEquals(56500, run.getIntExtra("calorieCount", 0));
		fromBand(-85, 88);
		assertEquals(88, broadcast("hamafit.ACTION_NOTIFY_SENSOR_DATA").getIntExtra("sensorData", 0));
		// Battery level 76 is stored as the string "76" under DEVICE_POWER_MAC_ plus MAC_ID, and
		// also broadcast.
		fromBand(65, 76, 0);
		assertEquals("76", IBraceletplusSQLiteHelper.getRunningData(db, "DEVICE_POWER_MAC_" + MAC_ID, ""));
		assertEquals(76, broadcast("INTEXFITRIST.BATTERYDATA_BROADCAST").getIntExtra("battery", 0));
	}

	@Test
	public void settingsGoToTheBandAndTheirAcksAreBroadcast() {
		link();
		set("Height", "181");
		set("AaronLiModeActivity_start_time", "23:15");
		// Each sync call is paired by index with the command id it must send last, the ack the
		// band returns, and the broadcast that ack must trigger; null means no broadcast is
		// checked.
		Runnable[] calls = { service::syn_profile, service::syn_clock, service::syn_sedentary, service::syn_donotdisturb,
				service::syn_drink, () -> service.syn_gestureData(true, true, true), () -> service.syn_autoHeartTest(true),
				service::syn_resetFactoryData };
		int[] ids = { 29, 23, 25, 26, 24, 12, 10, 14 };
		int[] acks = { 16917248, 16916736, 16917760, 100, 16918528, 74, -110, -52 };
		String personal = "INTEXFITRIST.ACTION_NOTIFY_BLE_SET_PERSONAL_INFO_SUCCESS";
		String saved = "hamafit.ACTION_NOTIFY_SAVE_UPDATE_PARAMS_SUCCESS";
		String[] acked = { personal, personal, personal, saved, saved, null, null, null };
		for (int i = 0; i < calls.length; i++) {
			// Cleared each round so that broadcast finds only the intent from the current ack.
			shadowOf(app).clearBroadcastIntents();
			calls[i].run();
			assertEquals(ids[i], (int) sentIds().get(sentIds().size() - 1));
			fromBand(acks[i]);
			if (acked[i] != null) assertNotNull(broadcast(acked[i]));
		}
		// The profile command carries the stored height 181 as a number, and do-not-disturb splits
		// 23:15 into startHour 23 and startMin 15.
		assertEquals(181, ((Map<?, ?>) sent(29)[0]).get("height"));
		assertEquals(23, ((Map<?, ?>) sent(26)[0]).get("startHour"));
		assertEquals(15, ((Map<?, ?>) sent(26)[0]).get("startMin"));
	}

	@Test
	public void callSmsAndAppAlertsReachTheBandOnlyWhenSwitchedOn() {
		link();
		Intent[] alerts = {
				new Intent("INTEXFITRIST.NEWCALL_BROADCAST").putExtra("state", TelephonyManager.CALL_STATE_RINGING)
						.putExtra("number", "5550101"),
				new Intent("INTEXFITRIST.NEWSMS_BROADCAST").putExtra("number", "5550102").putExtra("content", "see you"),
				new Intent("INTEXFITRIST.ACTION_NOTIFY_NLS").putExtra("notification_package",
						CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP).putExtra("notification_user", "Ann")
						.putExtra("notification_text", "hello") };
		String[] switches = { "Enable_New_Call", "Enable_New_Sms", "nls_" + CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP };
		int[] msgIds = { 0, 1, 7 };
		String[] texts = { "5550101:", "see you", "hello" };
		for (int i = 0; i < alerts.length; i++) {
			// Each alert is sent twice: first with its switch unset, when no command 7 may go out,
			// then after storing true.
			band.getSentCommands().clear();
			app.sendBroadcast(alerts[i]);
			idle(0);
			assertNull(sent(7));
			set(switches[i], "true");
			app.sendBroadcast(alerts[i]);
			idle(0);
			// The first argument is the notify id SysUtils maps from 0, 1 or 7; for a call, the
			// text is the number followed by a colon.
			assertEquals(SysUtils.getKctNotifyId(msgIds[i]), sent(7)[0]);
			assertEquals(texts[i], sent(7)[1]);
		}
	}

	@Test
	public void findPhoneRingsCameraIsRemoteControlledAndGpsStartsAndStops() {
		link();
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records each MediaPlayer's shadow as it is created, and gives the alarm resource a 3000
		// ms duration so it can play.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		fromBand(81);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		idle(6); // the alarm ends

		fromBand(70);
		assertNotNull(broadcast("INTEXFITRIST.TAKE_PICTURE"));
		fromBand(72);
		assertNotNull(broadcast("INTEXFITRIST.ACTION_TAKE_PICTURE_CLOSE"));
		set("Enable_Remote_Control_Camera", "false");
		shadowOf(app).clearBroadcastIntents();
		// With camera remote control switched off, this camera request from the band must not
		// broadcast TAKE_PICTURE.
		fromBand(71);
		assertNull(broadcast("INTEXFITRIST.TAKE_PICTURE"));

		// Location permission is granted before the band's GPS request arrives.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = shadowOf(service.getSystemService(LocationManager.class));
		// sport 3 from 2026-05-01 08:30:00, a fix every 5 s, no time limit
		fromBand(18415872, 3, 2026, 5, 1, 8, 30, 0, 5, 0, 1777624200000L, true);
		// The service answers with command 34 whose second argument is 0, and requests GPS updates
		// at the band's 5-second interval, 5000 ms.
		assertEquals(0, sent(34)[1]);
		assertEquals(5000, gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		// A location is passed on to the band as command 35 with the latitude as its second
		// argument.
		gps.simulateLocation(fix);
		idle(0);
		assertEquals(52.5, sent(35)[1]);
		// Stopping sport 3 must remove the location listener.
		fromBand(18416640, 3, true);
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aRepeatedGpsRequestOfOneSportLeavesNoListenerAfterItsStop() {
		link();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The same start request twice must not leave a second listener that the single stop
		// misses.
		fromBand(18415872, 3, 2026, 5, 1, 8, 30, 0, 5, 0, 1777624200000L, true);
		fromBand(18415872, 3, 2026, 5, 1, 8, 30, 0, 5, 0, 1777624200000L, true);
		fromBand(18416640, 3, true);
		assertTrue(shadowOf(service.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void burstSleepHeaderAndLiveOxygenOfAnMtkBandArePostedAsText() {
		// Links the band in mode 2, the mode this test treats as MTK, whose frames are posted on
		// EventBus as text.
		band.setBandState(2, 3);
		idle(0);
		// Registered only after linking, so only the two frames below are recorded; unregister
		// removes it after the test.
		EventBus.getDefault().register(this);
		fromBand(13, "3", "1");
		fromBand(26, "2026-05-01 08:30", 97);
		assertTrue(posted.contains("rsp_info:BLE_COMMAND_a2d_sendMTKBurstSleep_pack response\n\npacket_sum: 3\npacket_index: 1"));
		assertTrue(posted.contains("noti_info:Oxygen saturation\n\ndate: 2026-05-01 08:30\noxy: 97\n"));
	}

	@Subscribe
	public void onEvent(MessageEvent event) {
		// Joins message and object with a colon, the form the assertions match.
		posted.add(event.getMessage() + ":" + event.getObject());
	}

	@After
	public void unregister() {
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}

	@Test
	public void musicRequestOfAnMtkBandReachesThePlayerOnlyWhenSwitchedOn() {
		band.setBandState(2, 3);
		idle(0);
		// One request dispatches two media key events, the first with KEYCODE_MEDIA_NEXT.
		fromBand(43, "KEYCODE_MEDIA_NEXT");
		List<KeyEvent> keys = shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents();
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, keys.get(0).getKeyCode());
		set("Enable_Remote_Control_Music", "false");
		fromBand(43, "KEYCODE_MEDIA_NEXT");
		// With the switch off, the count stays at 2.
		assertEquals(2, shadowOf(app.getSystemService(AudioManager.class)).getDispatchedMediaKeyEvents().size());
	}

	@Test
	public void firmwareVersionIsReadAndDownloadedOrFailsAndOtaStarts() throws Exception {
		// Firmware lives in a folder named by platform code 77; of 1.9 and 1.10 the newer, 1.10,
		// must be chosen, so versions compare as numbers, not as text, where "1.9" would win.
		File platform = tmp.newFolder("77");
		Files.write(new File(platform, "1.9.zip").toPath(), new byte[] { 9 });
		Files.write(new File(platform, "1.10.zip").toPath(), new byte[] { 1, 2, 3 });
		// The manager reads firmware from this directory while the property is set; it is cleared
		// before the asserts below so it doesn't reach other tests.
		System.setProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY, tmp.getRoot().getPath());
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// execute().get() blocks until the background work ends; idle(0) then runs what it posted
		// to the main looper.
		new ReadServiceVersion(activity, "1.2", 3, 77, "TEST.SERVER_VERSION").execute().get();
		idle(0);
		assertEquals("1.10", broadcast("TEST.SERVER_VERSION").getStringExtra("firmwareVer"));
		new KCTDownloadFile(activity, "1.10", 77).execute().get();
		idle(0);
		// The chosen file is copied unchanged to hamafit/firmware under external storage.
		assertArrayEquals(new byte[] { 1, 2, 3 },
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "hamafit/firmware/1.10.zip").toPath()));
		assertNotNull(broadcast("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"));
		shadowOf(app).clearBroadcastIntents();
		new KCTDownloadFile(activity, "2.0", 99).execute().get(); // no firmware for platform 99
		idle(0);
		System.clearProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY);
		assertNotNull(broadcast("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR"));
		assertNull(broadcast("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"));

		link();
		// After OTA starts with command 33, the band's reply 17 sets the static isDFU flag, which
		// bindService resets.
		service.startOta();
		assertNotNull(sent(33));
		fromBand(17, "");
		assertTrue(KCTBluetoothService.isDFU);
		assertNotNull(broadcast("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_START_UPGRADE_START"));
	}

	/**
	 * Runs everything due now, then advances the main looper's clock by the given seconds and runs
	 * what falls due.
	 */
	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private void link() {
		band.setBandState(1, 3);
		idle(0);
	}

	private void set(String key, String value) {
		IBraceletplusSQLiteHelper.addRunningData(db, key, value);
	}

	/**
	 * Frames the band's message with the ok flag set to true, and idles so the service has handled
	 * it before the caller asserts.
	 */
	private void fromBand(int requestCode, Object... obj) {
		band.deliverFromBand(KCTBluetoothCommand.frame(requestCode, true, obj));
		idle(0);
	}

	private List<Integer> sentIds() {
		List<Integer> ids = new ArrayList<>();
		for (byte[] frame : band.getSentCommands()) {
			// The command id is the frame's first four bytes, read big-endian as ByteBuffer does
			// by default.
			ids.add(ByteBuffer.wrap(frame).getInt());
		}
		return ids;
	}

	/** The arguments of the last command id sent to the band, or null. */
	private Object[] sent(int id) {
		// A one-element array lets the lambda store the match; later frames overwrite earlier
		// ones, so the last matching command wins.
		Object[][] args = new Object[1][];
		for (byte[] frame : band.getSentCommands()) {
			// Each sent frame is decoded back into its code and arguments by KCTBluetoothCommand.
			KCTBluetoothCommand.getInstance().d2a_MTK_command(frame, (code, ok, obj) -> {
				if (code == id) args[0] = obj;
			});
		}
		return args[0];
	}

	/**
	 * The last broadcast with this action since the last clearBroadcastIntents, or null.
	 */
	private Intent broadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) last = intent;
		}
		return last;
	}

	private static ArrayList<Object> list(Object item) {
		// A mutable ArrayList with one item, the shape of the record lists that fromBand passes.
		return new ArrayList<>(Arrays.asList(item));
	}

	/**
	 * Builds a map from alternating key and value arguments; an odd count throws on the missing
	 * value.
	 */
	private static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
