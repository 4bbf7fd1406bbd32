/*
 * Tests the device settings screen and the do-not-disturb screen. Each switch flips its stored
 * preference. Some also send a band command at once, and some queue command-service starts that
 * the test drains and runs by hand, in the order they were queued. Factory reset and clearing data
 * act only after their confirm dialog, and the clear result depends on whether the band is still
 * linked. Rows that need a band refuse without one. A firmware-version broadcast makes the screen
 * re-evaluate the exercise row.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

public class SettingDeviceParameterActivityTest extends BandScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * idle runs the work the positive button posted, so its commands and dialogs can be checked.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void eachSwitchStoresItsKeyAndTheBandOnesReachIt() {
		SettingDeviceParameterActivity a = open(SettingDeviceParameterActivity.class, null);
		int[] ids = { R.id.anti_lost_switch, R.id.turnthewrist_switch, R.id.control_music_switch,
				R.id.control_camera_switch, R.id.new_call_switch, R.id.control_heart_test, R.id.control_temperature,
				R.id.control_bloodPressure };
		String[] keys = { "Enable_Anti_Lost", "Turnthewrist_switch", "Enable_Remote_Control_Music",
				"Enable_Remote_Control_Camera", "Enable_New_Call", "Auto_Heartrate", "Auto_Temprature",
				"Auto_Bloodpressure" };
		// Each switch is checked against its own starting state, so the test holds whatever the
		// defaults are.
		for (int i = 0; i < ids.length; i++) {
			CompoundButton button = a.findViewById(ids[i]);
			boolean was = button.isChecked();
			tap(a, ids[i]);
			// The key name is the message, so a failure names the switch.
			assertEquals(keys[i], String.valueOf(!was), get(keys[i]));
		}
		assertEquals(true, sent(12)[2]);
		assertEquals(true, ((HashMap<?, ?>) sent(10)[0]).get("enable"));
		// Clearing here means the checks below only see commands sent by the drained services.
		band.getSentCommands().clear();
		String cmds = "";
		// getNextStartedService pops each queued start, and building the service with that intent
		// runs it. OperationFlag shows -1 when the extra is missing.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			cmds += started.getStringExtra("cmd") + started.getIntExtra("OperationFlag", -1) + " ";
			Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
		}
		// Three starts were queued: one setparams with no flag and two sendFF with flag 0.
		assertEquals("setparams-1 sendFF0 sendFF0 ", cmds);
		assertEquals(true, sent(12)[2]); // setparams: the gesture and the do-not-disturb window
		assertNotNull(sent(26));
		assertNotNull(sent(10));
	}

	@Test
	public void factoryResetAndClearAllDataAfterTheirConfirm() {
		SettingDeviceParameterActivity a = open(SettingDeviceParameterActivity.class, null);
		tap(a, R.id.restore_text);
		// Tapping only raises the confirm dialog; command 14 is not sent until it is accepted.
		assertEquals(a.getString(R.string.restore_factory_settings_confirm), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(sent(14));
		confirm();
		assertNotNull(sent(14));

		// answered by the band link: done while linked, an error once the band is gone
		for (String toast : new String[] { null, a.getString(R.string.main_action_clear_all_data_error_tips) }) {
			band.getSentCommands().clear();
			tap(a, R.id.clear_alldata_text);
			assertEquals(a.getString(R.string.main_action_clear_all_data_confirm), message(ShadowAlertDialog.getLatestAlertDialog()));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The progress dialog stays up until idle delivers the result.
			assertTrue(ShadowProgressDialog.getLatestDialog().isShowing());
			idle();
			assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertEquals(toast == null, sent(14) != null);
			band.setBandState(0, 4);
		}
	}

	@Test
	public void rowsNeedABandAndTheFirmwareVersionRefreshesTheScreen() {
		// This runs with the link state the other tests treat as lost, after deleteDeviceInfoData.
		band.setBandState(0, 4);
		IBraceletplusSQLiteHelper.deleteDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, "");
		SettingDeviceParameterActivity a = open(SettingDeviceParameterActivity.class, null);
		// The alarm row only shows the not-available dialog and starts no screen.
		tap(a, R.id.alarm_set_layout);
		assertEquals(a.getString(R.string.app_device_error_not_available), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(a).getNextStartedActivity());
		// The sleep row opens its screen even without a band.
		tap(a, R.id.auto_sleep_layout);
		assertEquals(SleepPreferenceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, "W6", "AA:BB:CC:DD:EE:01", "xMan");
		a = open(SettingDeviceParameterActivity.class, null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_exercise_layout).getVisibility());
		// The firmware key is the device address without colons, AA:BB:CC:DD:EE:01 becoming
		// AABBCCDDEE01.
		IBraceletplusSQLiteHelper.addRunningData(BleFragmentActivity.iBraceletplusHelper, "device_fw_AABBCCDDEE01", "WDB_W6__V001");
		// The broadcast makes the open screen read that stored firmware again and hide the
		// exercise row.
		app.sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION"));
		idle();
		assertEquals(View.GONE, a.findViewById(R.id.add_exercise_layout).getVisibility());
	}

	@Test
	public void doNotDisturbWindowIsSavedSentAndAnswered() {
		AaronLiModeActivity a = open(AaronLiModeActivity.class, null);
		tap(a, R.id.AaronLi_mode_switch);
		// Tapping the end row points the picker at the end time.
		tap(a, R.id.end_layout);
		NumberPicker hour = a.findViewById(R.id.set_hour);
		hour.setValue(6);
		// setValue does not notify, so the listener is called by hand with old value 7 and new
		// value 6.
		shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 7, 6);
		tap(a, R.id.save_layout);
		// Only the end changed, so the start stays at 22:00 and the end is stored as 06:00.
		assertEquals("true 22:00 06:00", get("AaronLiModeActivity_switch") + " " + get("AaronLiModeActivity_start_time")
				+ " " + get("AaronLiModeActivity_end_time"));
		HashMap<?, ?> window = (HashMap<?, ?>) sent(26)[0];
		assertEquals("true 22 6", window.get("enable") + " " + window.get("startHour") + " " + window.get("endHour"));
		// Only the band's answer raises the saved dialog.
		reply(100);
		assertEquals(a.getString(R.string.action_save_aaronli_success), message(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
