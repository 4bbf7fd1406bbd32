/*
 * Drives the app's start flow under Robolectric: where the splash routes on a first and a later
 * launch, sign-in against a local VendorServer on port 8081, the forgotten-password screen reached
 * from the login link, and the foreground notification of KeepAliveService. Tests that talk to the
 * server call startServerAndLogin first, which starts the server and registers one member before
 * the login screen is created. Form input goes through submit, which resets the toast record
 * before clicking, so await can treat the first new toast, or the activity finishing, as the sign
 * that the server's answer was handled. tearDown stops the server after every test.
 */
package com.evvivo.ibraceletplus.hamafit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import com.evvivo.ibraceletplus.hamafit.theme.premier.PremierMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import vendorserver.VendorServer;

/** Splash, sign-in, forgotten password and keep-alive, against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit builds a new instance for each test, so each test gets its own server; tearDown calls
	 * stop on it even in tests that never started it.
	 */
	private final VendorServer server = new VendorServer(8081);
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void firstLaunchGoesToLoginLaterLaunchesToTheMainScreen() {
		// The first launch must route to LoginActivity; the same launch also starts services,
		// which the loop below drains to find KeepAliveService among them.
		assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
		boolean keepAlive = false;
		// getNextStartedService removes each recorded start as it returns it, so the loop ends on
		// null and leaves the queue empty.
		for (Intent service; (service = shadowOf(app).getNextStartedService()) != null;) {
			keepAlive |= service.getComponent().getClassName().equals(KeepAliveService.class.getName());
		}
		assertTrue(keepAlive);
		// A second splash launch in the same test must open PremierMainActivity, so something the
		// first launch recorded changes the route.
		assertEquals(PremierMainActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void loginStoresThePassportAndOpensTheMainScreen() throws Exception {
		Activity login = startServerAndLogin();
		submit(login, R.id.llLogin, "ann@example.com", "secret");
		await(login);
		// Opens the app's database by name and version 14 to read back what the login stored, with
		// an empty default for each key.
		IBraceletplusSQLiteHelper helper = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 14);
		assertEquals(server.member("ann@example.com").passport, IBraceletplusSQLiteHelper.getRunningData(helper, "passport", ""));
		// The stored userid is expected to be 1 for the only member added.
		assertEquals("1", IBraceletplusSQLiteHelper.getRunningData(helper, "userid", ""));
		assertEquals("ann@example.com", IBraceletplusSQLiteHelper.getRunningData(helper, "username", ""));
		assertEquals(PremierMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The login screen finishes once the main screen is started.
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginRefusesAMissingOrMalformedUsernameAndAWrongPassword() throws Exception {
		Activity login = startServerAndLogin();
		// A single space must count as a missing username; the returned EditText is kept to read
		// the next error.
		EditText name = submit(login, R.id.llLogin, " ", "secret");
		assertEquals(app.getString(R.string.app_login_username_missed), name.getError().toString());
		// The second input must be refused with the format error, not the missing-username one.
		submit(login, R.id.llLogin, "ann@example", "secret");
		assertEquals(app.getString(R.string.app_login_username_format_invalid), name.getError().toString());

		// Only this attempt reaches the server; await waits for its error toast, and no activity
		// may be started.
		submit(login, R.id.llLogin, "ann@example.com", "wrong");
		await(login);
		assertEquals(app.getString(R.string.error_41002), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordFromTheLoginLinkIsSentOrRefused() throws Exception {
		Activity login = startServerAndLogin();
		login.findViewById(R.id.tvForgetPwd).performClick();
		Intent forget = shadowOf(login).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(ForgetPwdActivity.class, forget).setup().get();

		// The forgotten-password form has no password field, so null makes submit skip it.
		EditText name = submit(activity, R.id.llForgetPwd, "", null);
		assertEquals(app.getString(R.string.app_login_username_missed), name.getError().toString());
		// An account the server doesn't know is refused with its own toast.
		submit(activity, R.id.llForgetPwd, "bob@example.com", null);
		await(activity);
		assertEquals(app.getString(R.string.app_getback_pwd_error_account_is_not_exists), ShadowToast.getTextOfLatestToast());

		submit(activity, R.id.llForgetPwd, "ann@example.com", null);
		await(activity);
		// The server counts requests per member; exactly one shows that the empty and the unknown
		// attempts never reached this member.
		assertEquals(1, server.member("ann@example.com").getbackPasswordRequests);
		assertEquals(app.getString(R.string.app_getback_pwd_success), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A newly created login screen shows the account just sent, so ForgetPwdActivity stored
		// the username where LoginActivity reads it.
		assertEquals("ann@example.com", ((EditText) Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.etName)).getText().toString());
	}

	@Test
	public void keepAliveServiceRunsInTheForegroundWithItsNotification() {
		// create() alone must put the service in the foreground; destroy at the end stops it.
		ServiceController<KeepAliveService> controller = Robolectric.buildService(KeepAliveService.class).create();
		Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_background_info), shadowOf(notification).getContentText());
		assertTrue((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
		controller.destroy();
	}

	/**
	 * Must run before any screen that talks to the server is created.
	 */
	private Activity startServerAndLogin() throws Exception {
		server.start();
		server.addMember("ann@example.com", "secret");
		return Robolectric.setupActivity(LoginActivity.class);
	}

	/** Launches the splash and returns what it opens once its delay has passed. */
	private Intent launch() {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		// Advances the main looper's clock by one second so the splash's delayed start runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return shadowOf(splash).getNextStartedActivity();
	}

	private EditText submit(Activity activity, int button, String username, String password) {
		EditText name = activity.findViewById(R.id.etName);
		name.setText(username);
		if (password != null) {
			((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		}
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		return name;
	}

	/** Idles the main looper until the server's answer has been handled (a toast or a finish). */
	private void await(Activity activity) {
		// Polls at most 250 times with 20 ms sleeps, about five seconds, idling the main looper so
		// results that network threads posted there run; on timeout it returns quietly and the
		// caller's assertions report the failure.
		for (int i = 0; i < 250 && ShadowToast.getLatestToast() == null && !activity.isFinishing(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early; the caller's assertions then decide.
				return;
			}
		}
	}
}
