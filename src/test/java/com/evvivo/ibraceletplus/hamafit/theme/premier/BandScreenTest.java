/*
 * Base class for screen tests. Before each test it binds a newly created KCTBluetoothService
 * through CrashApplication.initBlueTooth, points BleFragmentActivity at the service's database,
 * stores one Kct device and links the band. It then clears the sent commands and the
 * started-service queue, so a test sees only what its own screen does. Subclasses open screens
 * with open, press views with tap, read labels with text, answer the band's side with reply and
 * inspect commands with sent; each of these idles the main looper so that posted work has run.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CrashApplication;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;
import com.kct.bluetooth.KCTBluetoothManager;
import com.kct.command.IReceiveListener;
import com.kct.command.KCTBluetoothCommand;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screens run with the band service CrashApplication binds; a KCT band is bound and linked. */
@RunWith(RobolectricTestRunner.class)
public abstract class BandScreenTest {
	protected KCTBluetoothManager band = KCTBluetoothManager.getInstance();

	@Before
	public void linkBand() {
		band.reset();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric hands a bindService only the binder it is given: the service as BIND_AUTO_CREATE makes it.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KCTBluetoothService.class),
				Robolectric.buildService(KCTBluetoothService.class).create().get().onBind(new Intent()));
		CrashApplication.initBlueTooth();
		idle();
		// Screens and service must share one helper, so settings a screen writes are the ones the
		// service reads.
		BleFragmentActivity.iBraceletplusHelper = KCTBluetoothService.iBraceletplusHelper;
		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, "K1", "AA:BB:CC:DD:EE:02", "Kct");
		BleFragmentActivity.curDeviceType = "Kct";
		band.setBandState(1, 3);
		idle();
		// Drops the commands the link itself triggered.
		band.getSentCommands().clear();
		while (shadowOf(app).getNextStartedService() != null) {
			// the binds; the queue keeps the screens' commands
		}
	}

	protected static void idle() {
		// Runs only what is due now and doesn't advance the clock, so delayed posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String get(String key) {
		// Null when the key was never stored.
		return IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, key, null);
	}

	/** The arguments of the last command with this id handed to the band, or null. */
	protected Object[] sent(int id) {
		// A one-element array lets the listener store the match; a later matching command
		// overwrites an earlier one.
		final Object[][] found = new Object[1][];
		for (byte[] command : band.getSentCommands()) {
			KCTBluetoothCommand.getInstance().d2a_MTK_command(command, new IReceiveListener() {
				@Override
				public void onReceive(int requestCode, boolean isOK, Object... obj) {
					if (requestCode == id) {
						found[0] = obj;
					}
				}
			});
		}
		return found[0];
	}

	/** The band answers requestCode. */
	protected void reply(int requestCode, Object... obj) {
		band.deliverFromBand(KCTBluetoothCommand.frame(requestCode, true, obj));
		idle();
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup runs the activity through create, start and resume before the looper is idled.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
