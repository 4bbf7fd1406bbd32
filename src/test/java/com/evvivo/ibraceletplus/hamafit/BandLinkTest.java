/*
 * Robolectric tests drive the real activities and services against the KCTBluetoothManager
 * singleton and check what reaches the band and what the app broadcasts. setUp resets that shared
 * singleton and clears the static database helper, so no state carries over between tests. Results
 * are read back from the Robolectric application: its recorded broadcasts, the latest toast and
 * the band's list of sent commands. connectBand binds the service, marks the band connected and
 * clears the commands sent so far, so each test counts only its own.
 */
package com.evvivo.ibraceletplus.hamafit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.command.BLEBluetoothManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The band is played through the KCT SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {
	private final KCTBluetoothManager band = KCTBluetoothManager.getInstance();
	private Application app;

	@Before
	public void setUp() {
		band.reset();
		// Cleared so a helper left by an earlier test is not reused by the activity under test.
		BleFragmentActivity.iBraceletplusHelper = null;
		app = RuntimeEnvironment.getApplication();
		// Granted before any test, so the Bluetooth calls run with the permission present.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
	}

	@Test
	public void scanReportsTheBandsInReachThenTimesOut() {
		// The two bands are reported in the order given, not by signal, so index 1 is KCT-B with
		// -50.
		band.setBands(band("AA:BB:CC:DD:EE:01", "KCT-A", -70), band("AA:BB:CC:DD:EE:02", "KCT-B", -50));
		Robolectric.setupActivity(BleFragmentActivity.class).scanLeDevice(true);
		// idleMainLooper runs the queued scan callbacks without moving the clock, so the timeout
		// must not have fired yet.
		ShadowLooper.idleMainLooper();

		List<Intent> found = broadcasts("INTEXFITRIST.SCANDEVICEDATA_BROADCAST");
		assertEquals(2, found.size());
		Intent second = found.get(1);
		assertEquals("KCT-B", second.getStringExtra("device_name"));
		assertEquals("AA:BB:CC:DD:EE:02", second.getStringExtra("device_mac_address"));
		assertEquals(-50, second.getIntExtra("device_rssi", 0));
		assertEquals("AA:BB:CC:DD:EE:02", ((BluetoothLeDevice) second.getParcelableExtra("kctDevice")).getDevice().getAddress());
		assertTrue(broadcasts("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT").isEmpty());

		// Moving the main looper's clock on 10 seconds lets the scan timeout run, and it must
		// broadcast exactly once.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(1, broadcasts("LAFIT.ACTION_NOTIFY_SCAN_DEVICE_TIMEOUT").size());
	}

	@Test
	public void sensorCommandReachesTheBandAndIsAnswered() {
		connectBand();
		startTestSensor();
		// A request with mode 1 must go out as the SDK packet built with argument 2, and it must
		// be answered with the success action.
		assertArrayEquals(BLEBluetoothManager.BLE_COMMAND_a2d_synRealData_pack(2), band.getSentCommands().get(0));
		assertEquals(1, broadcasts("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_SUCCESS").size());

		// After setBandState(0, 4), the second request must send nothing, leaving one command, and
		// must broadcast the error action instead.
		band.setBandState(0, 4);
		startTestSensor();
		assertEquals(1, band.getSentCommands().size());
		assertEquals(1, broadcasts("hamafit.ACTION_NOTIFY_SWITCH_SENSOR_TYPE_ERROR").size());
	}

	@Test
	public void postedNotificationReachesTheBandWhenItsSwitchIsOn() {
		connectBand();
		// Only the nls_com.whatsapp switch is stored as true. com.skype.raider has no entry, so
		// its notification must not reach the band.
		IBraceletplusSQLiteHelper.addRunningData(KCTBluetoothService.iBraceletplusHelper, "nls_com.whatsapp", "true");
		NLService nls = Robolectric.setupService(NLService.class);
		nls.onNotificationPosted(posted("com.whatsapp", "Ann", "hello"));
		nls.onNotificationPosted(posted("com.skype.raider", "Bob", "hi"));
		// Runs the sends the listener queued on the main thread before the commands are counted.
		ShadowLooper.idleMainLooper();

		assertEquals(1, band.getSentCommands().size());
		// The expected packet carries only the notification text "hello", not its title.
		assertArrayEquals(BLEBluetoothManager.BLE_COMMAND_a2d_sendNotificationData_pack(SysUtils.getKctNotifyId(7), "hello"),
				band.getSentCommands().get(0));
	}

	@Test
	public void refusedLicenceIsStoredAndReported() throws Exception {
		BleFragmentActivity activity = Robolectric.setupActivity(BleFragmentActivity.class);
		// the licence server stand-in's answer to gear_auth
		activity.process_authflag(new JSONObject("{\"error_code\":\"499\"}"));
		// Error code 499 is stored as Gear_Auth_Flag and shown as that code's toast text.
		assertEquals("499", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", "0"));
		assertEquals(app.getString(R.string.app_auth_error_499), ShadowToast.getTextOfLatestToast());

		activity.process_authflag(new JSONObject("{\"error_code\":\"200\"}"));
		// An answer of 200 sets the stored flag back to "0".
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Gear_Auth_Flag", "0"));
	}

	private BluetoothLeDevice band(String address, String name, int rssi) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// getRemoteDevice accepts any valid address, and the shadow sets the name the scan
		// reports.
		shadowOf(device).setName(name);
		return new BluetoothLeDevice(device, 1, false, rssi);
	}

	/** The band link as CrashApplication binds it, with a BLE band connected. */
	private void connectBand() {
		KCTBluetoothService link = Robolectric.setupService(KCTBluetoothService.class);
		// onBind(null) hands over the service's binder, as a real bind would, to the application's
		// connection.
		CrashApplication.mServiceConnection.onServiceConnected(null, link.onBind(null));
		// Puts the band in the connected state, then drops the commands sent while binding, so
		// each test counts from zero.
		band.setBandState(1, 3);
		band.getSentCommands().clear();
	}

	private void startTestSensor() {
		Intent intent = new Intent(app, BluetoothLeService.class).putExtra("cmd", "startTestSensor").putExtra("mode", 1).putExtra("bStart", true);
		// startCommand(0, 1) runs onStartCommand once with the intent's cmd, mode and bStart
		// extras.
		Robolectric.buildService(BluetoothLeService.class, intent).create().startCommand(0, 1);
	}

	private StatusBarNotification posted(String pkg, String title, String text) {
		// The channel id is required by this Notification.Builder constructor.
		Notification notification = new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
		// Built directly with the package, notification id 1 and the current user, as the listener
		// would receive it.
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0);
	}

	private List<Intent> broadcasts(String action) {
		List<Intent> intents = new ArrayList<>();
		// getBroadcastIntents keeps every broadcast of the test in order, so filtering by action
		// gives per-action counts.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				intents.add(intent);
			}
		}
		return intents;
	}
}
