/*
 * Drives the firmware-update screen end to end under Robolectric. Each test binds the band service
 * and scripts the band's answers through the KCTBluetoothManager singleton. It then taps the check
 * button and waits for the screen's background work by pumping the main looper. A "Kct" device
 * type takes its newer file from a local platform folder and pushes it with the link's own update
 * command. Other types download it from VendorServer and flash it by starting DfuService on the
 * band that appears in DFU mode. Shared static state is reset before each test, and the server and
 * firmware-folder property are cleared after it.
 */
package com.evvivo.ibraceletplus.hamafit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.evvivo.ibraceletplus.hamafit.ota.DfuService;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.bluetooth.bean.BluetoothLeDevice;
import com.kct.command.KCTBluetoothCommand;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** The firmware screen: KCT bands through the band link and the KCT stand-in, other bands through the vendor server stand-in and Nordic DFU. */
@RunWith(RobolectricTestRunner.class)
public class OtaActivityTest {
	/**
	 * MAC is the bound band and DFU_MAC the band that appears in DFU mode. NEW_FW must match the
	 * zip name startServer writes and the path assertDfuStarted expects.
	 */
	private static final String MAC = "AA:BB:CC:DD:EE:01", DFU_MAC = "AA:BB:CC:DD:EE:02", NEW_FW = "CZJKW4S_V0102";
	/**
	 * One manager instance serves the whole process, so setUp resets it. Commands the screen sends
	 * are read back from it, and band frames are injected through it.
	 */
	private final KCTBluetoothManager band = KCTBluetoothManager.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private IBraceletplusSQLiteHelper db;
	private VendorServer server;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		// Clears commands, bands and state left on the shared manager by the previous test.
		band.reset();
		KCTBluetoothService.isDFU = false;
		BleFragmentActivity.iBraceletplusHelper = null;
		BleFragmentActivity.curDeviceType = "xMan";
		// Matches the name bind gives the DFU_MAC band, the band every DFU start in these tests
		// must target.
		CommonAttributes.NORDIC_OTA_NAME = "DfuTarg";
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		KCTBluetoothService link = Robolectric.setupService(KCTBluetoothService.class);
		// Hands the service's binder to the app's connection directly. From then on the service's
		// static helper is the database the tests write to.
		CrashApplication.mServiceConnection.onServiceConnected(null, link.onBind(null));
		db = KCTBluetoothService.iBraceletplusHelper;
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		// Cleared so a later test does not read firmware from this test's temporary folder.
		System.clearProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY);
	}

	@Test
	public void kctBandIsTheNewestOrGetsTheNewerFileThroughTheLinksOta() throws Exception {
		bind("Kct");
		// Named after the platform number the band reports as the third answer value (77 below);
		// the screen looks for version-named zips in it.
		File platform = tmp.newFolder("77");
		Files.write(new File(platform, "1.2.zip").toPath(), new byte[] { 1 });
		System.setProperty(KCTBluetoothManager.FIRMWARE_DIR_PROPERTY, tmp.getRoot().getPath());
		OtaActivity activity = Robolectric.setupActivity(OtaActivity.class);

		// The band reports 1.2 and only 1.2.zip exists, so the screen reports the band as up to
		// date.
		check(activity, "1.2", 1, 77);
		String newest = String.format(app.getString(R.string.cur_firmware_version_is_newest), "1.2");
		until(() -> newest.equals(message()));

		// A newer 1.3.zip now exists, so the next check tries to copy it into the firmware folder
		// on external storage.
		Files.write(new File(platform, "1.3.zip").toPath(), new byte[] { 1, 3 });
		File blocker = new File(Environment.getExternalStorageDirectory(), "hamafit");
		blocker.createNewFile(); // the firmware folder can't be made
		check(activity, "1.2", 1, 77);
		until(() -> app.getString(R.string.download_new_firmware_version_file_error).equals(ShadowToast.getTextOfLatestToast()));
		// The failed copy leaves no progress dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the path free the copy succeeds. The copied bytes {1, 3} show that the 1.3 file was
		// taken, not 1.2.
		blocker.delete();
		check(activity, "1.2", 1, 77);
		until(() -> sentId() == 33); // startOta
		assertArrayEquals(new byte[] { 1, 3 }, Files.readAllBytes(firmware("1.3").toPath()));
		assertEquals(app.getString(R.string.download_new_firmware_version_file_success), message());
		band.deliverFromBand(KCTBluetoothCommand.frame(17, true, "")); // the band takes the update
		idle(0);
		assertEquals(app.getString(R.string.upgrade_new_firmware_version_file_proceeding), message());
	}

	@Test
	public void otherBandGetsTheServersNewerFileThroughNordicDfu() throws Exception {
		bind("xMan");
		startServer();
		// Battery reading for the bound band, keyed by its address without colons. A value of "1"
		// shows the low warning and disables confirm.
		IBraceletplusSQLiteHelper.addRunningData(db, "DEVICE_POWER_MAC_AABBCCDDEE01", "1");
		OtaActivity activity = Robolectric.setupActivity(OtaActivity.class);
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0
				&& w.intentFilter.hasAction("LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_VERSION"))); // the app's own broadcasts only

		// The band reports CZJKW4S_V0100 with no platform, so the screen asks the server, which
		// offers NEW_FW.
		check(activity, "CZJKW4S_V0100", 1, 0);
		// The server query runs off the main thread, so this polls until the tip dialog with its
		// confirm button exists.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.bt_comfirm) != null);
		AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) tip.findViewById(R.id.tv_content)).getText().toString().contains(NEW_FW)); // the server's
		assertEquals(View.VISIBLE, tip.findViewById(R.id.tv_low).getVisibility()); // battery too low
		assertFalse(tip.findViewById(R.id.bt_comfirm).isEnabled());
		tip.findViewById(R.id.bt_cancle).performClick();

		// A reading of "3" lifts the low-battery block, so the next tip's confirm button works.
		IBraceletplusSQLiteHelper.addRunningData(db, "DEVICE_POWER_MAC_AABBCCDDEE01", "3");
		check(activity, "CZJKW4S_V0100", 1, 0);
		until(() -> ShadowDialog.getLatestDialog() != tip);
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_comfirm).performClick();
		// Confirm replaces the tip with the progress dialog that the DFU broadcasts below update.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A one-element array, so the lambda can hand back the intent it found.
		Intent[] enterDfu = new Intent[1];
		until(() -> (enterDfu[0] = started(BluetoothLeService.class)) != null);
		assertEquals("startUpgradeFirmware", enterDfu[0].getStringExtra("cmd"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(firmware(NEW_FW).toPath()));

		// Running that command makes the service send id 33 to the band.
		Robolectric.buildService(BluetoothLeService.class, enterDfu[0]).create().startCommand(0, 1);
		assertEquals(33, sentId());
		band.deliverFromBand(KCTBluetoothCommand.frame(17, true, "")); // the band restarts as DfuTarg
		idle(0);
		// The band's answer makes the screen start DfuService on the DfuTarg band with the
		// downloaded file.
		assertDfuStarted();

		dfu("BROADCAST_PROGRESS", 42);
		assertEquals(42, progress.getProgress());
		dfu("BROADCAST_PROGRESS", -5); // disconnecting
		// idle(1) rather than idle(0), so work posted with up to a one-second delay also runs.
		idle(1);
		// After the error the dialog shows the failure message. A retry then starts DFU again on
		// the same band and file.
		dfu("BROADCAST_ERROR", 4096);
		assertEquals(app.getString(R.string.ota_faile), shadowOf(progress).getMessage());
		assertDfuStarted(); // found again by the retry scan
		dfu("BROADCAST_PROGRESS", -6); // completed
		// Completion closes the screen and stores otaState 0, the state that marks no upgrade to
		// resume.
		assertTrue(activity.isFinishing());
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(db, "otaState", ""));
	}

	@Test
	public void checkIsRefusedWithoutABoundBandOrANetwork() throws Exception {
		// With no bound band the click is refused and no command reaches the manager.
		OtaActivity activity = Robolectric.setupActivity(OtaActivity.class);
		activity.findViewById(R.id.but_sle_firmware).performClick();
		assertEquals(app.getString(R.string.app_device_error_not_available), message());
		assertTrue(band.getSentCommands().isEmpty());

		bind("xMan");
		band.setBandState(0, 4); // the bound band drops out of reach
		idle(0);
		// Forgets earlier dialogs, so message() can only read the one this click opens.
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.but_sle_firmware).performClick();
		assertEquals(app.getString(R.string.app_device_error_not_available), message());
		// Back in reach, only the network is missing. With no active network the band's answer
		// leads to the network message instead of a server query.
		band.setBandState(1, 3);
		idle(0);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		check(activity, "CZJKW4S_V0100", 1, 0);
		assertEquals(app.getString(R.string.network_unAvailable), message());
	}

	@Test
	public void interruptedUpgradeIsResumedOnOpenAndBackAsksBeforeLeaving() throws Exception {
		// the band was lost while it was in DFU mode
		String[] state = { "otaState", "1", "newServerFwVer", NEW_FW, "otaDeviceName", "W4S", "otaMac", MAC,
				"otaName", "DfuTarg", "fwProjectCode", "CZJKW4S_" };
		// Seeds the saved pairs two at a time. otaState 1 marks an upgrade in progress, and the
		// rest name the file, the band and the DFU target.
		for (int i = 0; i < state.length; i += 2) {
			IBraceletplusSQLiteHelper.addRunningData(db, state[i], state[i + 1]);
		}
		// Written where firmware(NEW_FW) points, the same path the resumed DFU start must carry.
		File file = firmware(NEW_FW);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] { 1 });
		OtaActivity activity = Robolectric.setupActivity(OtaActivity.class);
		// Opening the screen restores the bound band from the saved address and goes straight to
		// DFU, with no check or download.
		assertEquals(MAC, IBraceletplusSQLiteHelper.getBleDeviceInfo(db).getBleDeviceAddress());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertDfuStarted();

		// Back during an upgrade asks first and keeps the screen open.
		activity.findViewById(R.id.llBack).performClick();
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(R.string.ota_update_back), message());
		// Confirming the leave finishes the screen and resets otaState to 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
		assertEquals("0", IBraceletplusSQLiteHelper.getRunningData(db, "otaState", ""));
	}

	/** The bound band, linked; a band in DFU mode is in reach too. */
	private void bind(String type) {
		// Stores the band as bound under this type and lists both bands as in reach. It sets link
		// state (1, 3), the same state checkIsRefused uses to bring the band back, and idles so
		// listeners see it.
		BleFragmentActivity.curDeviceType = type;
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, "W4S", MAC, type);
		band.setBands(band(MAC, "W4S"), band(DFU_MAC, "DfuTarg"));
		band.setBandState(1, 3);
		idle(0);
	}

	private BluetoothLeDevice band(String address, String name) {
		// The shadow device lets the name be set, so the DfuTarg name can be matched.
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		return new BluetoothLeDevice(device, 1, false);
	}

	private void startServer() throws Exception {
		// tmp gives a fresh folder per test. The zip's base name is the version the server offers.
		File folder = tmp.newFolder("fw");
		Files.write(new File(folder, NEW_FW + ".zip").toPath(), new byte[] { 1, 2, 3 });
		server = new VendorServer(8081);
		server.setFirmwareDir(folder);
		server.start();
	}

	/** The check button asks the band its version; the band answers (version, type, platform). */
	private void check(OtaActivity activity, Object... answer) {
		activity.lastTime = 0; // the screen takes one server answer per 3 s (wall clock)
		activity.findViewById(R.id.but_sle_firmware).performClick();
		// The click must have sent id 31 before the answer frame with id 19 is injected.
		assertEquals(31, sentId());
		band.deliverFromBand(KCTBluetoothCommand.frame(19, true, answer));
		idle(0);
	}

	private void assertDfuStarted() {
		// started() drops intents for other services on the way, so they are gone from the queue
		// afterwards.
		Intent dfu = started(DfuService.class);
		assertEquals(DFU_MAC, dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
		assertEquals(firmware(NEW_FW).getPath(), dfu.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_FILE_PATH"));
		// Exactly one DFU start is allowed; a second queued intent fails here.
		assertNull(started(DfuService.class));
	}

	/** The next service intent started for that class, or null. */
	private Intent started(Class<?> service) {
		Intent intent;
		// Pops the started-service queue until it finds a matching intent or reaches the end.
		// Non-matching intents are consumed.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		return intent;
	}

	/** What the Nordic library's DfuService broadcasts. */
	private void dfu(String action, int data) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("no.nordicsemi.android.dfu.broadcast." + action)
				.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", data));
		idle(0);
	}

	private static File firmware(String version) {
		return new File(Environment.getExternalStorageDirectory(), "hamafit/firmware/" + version + ".zip");
	}

	private int sentId() {
		List<byte[]> sent = band.getSentCommands();
		// The id is the first four bytes of the last command, read big-endian (ByteBuffer's
		// default). It is 0 when nothing was sent.
		return sent.isEmpty() ? 0 : ByteBuffer.wrap(sent.get(sent.size() - 1)).getInt();
	}

	private static CharSequence message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A ProgressDialog's text is read through its own shadow, any other alert dialog's through
		// ShadowAlertDialog.
		return dialog == null ? null : dialog instanceof ProgressDialog ? shadowOf((ProgressDialog) dialog).getMessage() : shadowOf(dialog).getMessage();
	}

	private static void idle(int seconds) {
		// Runs main-looper tasks due within this many seconds of fake clock. With 0 it runs only
		// what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Idles the main looper while AsyncTasks and the server query run on their threads. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// Checks first, then at most 500 rounds of idling and 10 ms real sleep, about five
		// seconds, before the assert fails.
		for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
			idle(0);
			Thread.sleep(10);
		}
		assertTrue(ok);
	}
}
