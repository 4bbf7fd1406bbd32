/*
 * Tests the screen that sends one group of settings to the band, chosen by the info_type extra. On
 * open it shows the history title as a waiting text, hides the close row and sends exactly one
 * command. The band's reply swaps in the success text and shows the close row, which finishes the
 * screen. When a device row is stored, the screen instead starts BluetoothLeService with a cmd
 * extra. The test runs that service by hand, because Robolectric only records the start.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.BluetoothLeService;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SetPersonalInfoActivityTest extends BandScreenTest {

	/**
	 * Every case needs its own intent carrying info_type, which picks the command.
	 */
	private static Intent type(int infoType) {
		return new Intent(RuntimeEnvironment.getApplication(), SetPersonalInfoActivity.class).putExtra("info_type", infoType);
	}

	@Test
	public void profileAlarmsAndSitLongAreSentWithTheirSuccessText() {
		// info type, command sent, the band's answer, success text
		int[][] cases = { { 0, 29, 16917248, R.string.app_set_personal_info_suceess },
				{ 2, 23, 16916736, R.string.app_set_Alarm_info_suceess },
				{ 3, 25, 16917760, R.string.app_set_ilde_info_suceess } };
		for (int[] c : cases) {
			// Clearing first lets the size check below count only this screen's command.
			band.getSentCommands().clear();
			SetPersonalInfoActivity a = open(SetPersonalInfoActivity.class, type(c[0]));
			assertEquals(a.getString(R.string.app_history_data_title), text(a, R.id.tvState));
			assertEquals(View.INVISIBLE, a.findViewById(R.id.llClose).getVisibility());
			assertNotNull("info type " + c[0], sent(c[1]));
			assertEquals(1, band.getSentCommands().size());
			// The answer value comes from the table's third column, so each case replies with its
			// own value.
			reply(c[2]);
			assertEquals(a.getString(c[3]), text(a, R.id.tvState));
			assertEquals(View.VISIBLE, a.findViewById(R.id.llClose).getVisibility());
			tap(a, R.id.llClose);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void alarmsReachABandOfTheCommandServiceWithTheProfileAndAreAnsweredOnce() {
		// With this device row stored, opening the screen starts the command service instead of
		// sending directly.
		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, "W6", "AA:BB:CC:DD:EE:02", "xMan");
		SetPersonalInfoActivity a = open(SetPersonalInfoActivity.class, type(SetPersonalInfoActivity.E_INFO_TYPE_ALARM));
		Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("setpersonalinfo", command.getStringExtra("cmd"));
		// The service sends both the profile and the alarms.
		Robolectric.buildService(BluetoothLeService.class, command).create().startCommand(0, 1);
		assertNotNull(sent(29)); // the profile
		assertNotNull(sent(23)); // and the alarms
		// The profile's answer does not end the wait; only the alarms answer shows success.
		reply(16917248);
		assertEquals(a.getString(R.string.app_history_data_title), text(a, R.id.tvState));
		reply(16916736);
		assertEquals(a.getString(R.string.app_set_Alarm_info_suceess), text(a, R.id.tvState));
		// After success the screen asks once for updateDeviceParams and starts nothing more, which
		// is what "answered once" means here.
		assertEquals("updateDeviceParams", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("cmd"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void reconnectSendsAgainWhatTheScreenSendsAndAnErrorLetsItClose() {
		// No device row is stored yet, so this screen sends directly.
		SetPersonalInfoActivity a = open(SetPersonalInfoActivity.class, type(SetPersonalInfoActivity.E_INFO_TYPE_IDLE));
		band.setBandState(0, 4);
		idle();
		// After this band state the screen shows the failed-connection text.
		assertEquals(a.getString(R.string.state_connected_failed), text(a, R.id.tvState));
		band.getSentCommands().clear();
		// When the band state changes again, the screen resends its own idle command 25 and not
		// the profile command 29.
		band.setBandState(1, 3);
		idle();
		assertEquals(a.getString(R.string.app_set_personal_info_starting), text(a, R.id.tvState));
		assertNotNull(sent(25));
		assertNull(sent(29));

		// a band the link does not reach: the command service answers with the error
		IBraceletplusSQLiteHelper.insertDeviceInfoData(BleFragmentActivity.iBraceletplusHelper, "W6", "AA:BB:CC:DD:EE:01", "xMan");
		band.setBandState(0, 4);
		// Reopening with a device row and the earlier link state sends the work through the
		// service as setPersonalInfoIdle.
		a = open(SetPersonalInfoActivity.class, type(SetPersonalInfoActivity.E_INFO_TYPE_IDLE));
		Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("setPersonalInfoIdle", command.getStringExtra("cmd"));
		Robolectric.buildService(BluetoothLeService.class, command).create().startCommand(0, 1);
		idle();
		// The service's error reply lets the user close the screen, as success does.
		assertEquals(a.getString(R.string.app_set_personal_info_error), text(a, R.id.tvState));
		assertEquals(View.VISIBLE, a.findViewById(R.id.llClose).getVisibility());
	}
}
