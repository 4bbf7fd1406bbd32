/*
 * Runs the app as a user launch would, inside Robolectric. The Host application builds the band
 * service when the app first binds it. start() brings up VendorServer and, if asked, a signed-in
 * user, then opens the launcher activity. It keeps following the explicit activity each screen
 * starts until none is started. The last screen's visible texts are printed, and it is drawn to a
 * PNG with native graphics.
 */
package com.evvivo.ibraceletplus.hamafit;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.evvivo.ibraceletplus.hamafit.kct.KCTBluetoothService;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import vendorserver.VendorServer;

/**
 * The README's start command (kept out of the normal test run): starts the vendor server stand-in, launches the
 * app's launcher activity, follows the screens it opens, then prints the screen that shows with its visible
 * texts and draws it to target/start-screen.png. -Dstart.returning=true starts it as a signed-in returning user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApp.Host.class)
public class StartApp {
	/**
	 * The app's TestCrashApplication, with the host's part of its BIND_AUTO_CREATE: Robolectric binds only a service
	 * it is handed, so the app's first bind of the band service makes the service and hands its binder on.
	 */
	public static class Host extends TestCrashApplication {
		@Override
		public boolean bindService(Intent service, ServiceConnection conn, int flags) {
			// Only the first bind of the band service builds one. Once CrashApplication holds a
			// service, binds go straight to the normal path.
			if (KCTBluetoothService.class.getName().equals(service.getComponent().getClassName()) && CrashApplication.getmKCTBluetoothService() == null) {
				shadowOf(this).setComponentNameAndServiceForBindService(service.getComponent(),
						Robolectric.buildService(KCTBluetoothService.class, service).create().get().onBind(service));
			}
			return super.bindService(service, conn, flags);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		VendorServer server = new VendorServer(8081);
		server.start();
		VendorServer.Member member = server.addMember("user@example.com", "secret");
		if (Boolean.getBoolean("start.returning")) {
			// Stores the server member's passport, name and id as running data, and writes both
			// first-run flags as false.
			IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 14);
			IBraceletplusSQLiteHelper.addRunningData(helper, "passport", member.passport);
			IBraceletplusSQLiteHelper.addRunningData(helper, "username", member.username);
			IBraceletplusSQLiteHelper.addRunningData(helper, "userid", member.userid);
			app.getSharedPreferences("first_pref", Application.MODE_PRIVATE).edit().putBoolean("isFirstIn", false).putBoolean("isFirstWizard", false).commit();
		}
		// Lets the application's startup bind run, which the next assert relies on.
		ShadowLooper.idleMainLooper();
		assertNotNull("the band link is not bound", CrashApplication.getmKCTBluetoothService());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity in the manifest", intent);
		Activity activity = null;
		// Each round opens the intent's activity and lets 4 s of looper time and about 1 s of real
		// time pass. The first started intent with a component becomes the next screen; implicit
		// intents are only printed.
		while (intent != null) {
			System.out.println("Opening " + intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			for (int i = 0; i < 40; i++) { // lets the splash delay and the server's answers pass
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				Thread.sleep(25);
			}
			// Cleared, so the loop ends when this screen started no explicit activity.
			intent = null;
			for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null;) {
				if (next.getComponent() == null) {
					System.out.println("Asked the system for " + next);
				} else if (intent == null) {
					intent = next;
				}
			}
		}
		System.out.println("Screen: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's size as laid out during setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to target/start-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
		server.stop();
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty text prints its hint in brackets instead, and a view with neither prints
			// nothing.
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
