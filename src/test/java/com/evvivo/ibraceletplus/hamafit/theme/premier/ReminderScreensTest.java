/*
 * Drives the reminder screens (alarms, sitting reminder, drink reminder, app notifications,
 * sleeping mode and automatic heart rate) through their widgets, then checks two things: the
 * preference values read back with get, and the commands the band fake recorded, read with sent.
 * Alarms and the sitting reminder do not talk to the band themselves. Saving starts
 * SetPersonalInfoActivity with an info_type, and saveAndSend opens that screen so the command is
 * actually sent. The drink and heart-rate screens send as soon as they are saved or toggled.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

public class ReminderScreensTest extends BandScreenTest {

	/**
	 * NumberPicker.setValue does not call the change listener, so this only works for screens that
	 * read their pickers when save is tapped.
	 */
	private static void pick(Activity activity, int id, int value) {
		((NumberPicker) activity.findViewById(id)).setValue(value);
	}

	/** Taps save; the next screen the saved one opens runs, and the command it sends is returned. */
	private Object saveAndSend(Activity a, int infoType, int command) {
		tap(a, R.id.save_layout);
		// The started intent is popped here, so each call sees only the screen this save opened.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(infoType, next.getIntExtra("info_type", -1));
		// Opening the sender with the exact intent keeps its info_type, which selects the command
		// it sends.
		open(SetPersonalInfoActivity.class, next);
		// Element 0 of the recorded arguments is the payload: a list of alarms for command 23, a
		// map for command 25.
		return sent(command)[0];
	}

	@Test
	public void alarmsAreSavedAndSentToTheBand() {
		SettingAlarmsInfoActivity a = open(SettingAlarmsInfoActivity.class, null);
		View row = a.findViewById(R.id.alarm_2);
		// Clicking toggles the row, and the stored value becomes "true", so the second alarm must
		// start disabled.
		row.findViewById(R.id.alarm_enable).performClick();
		((NumberPicker) row.findViewById(R.id.alarm_hour)).setValue(6);
		((NumberPicker) row.findViewById(R.id.alarm_minute)).setValue(45);
		row.findViewById(R.id.day_6).performClick();
		// Alarms are info type 2 and go out as command 23.
		ArrayList<?> alarms = (ArrayList<?>) saveAndSend(a, 2, 23);
		assertEquals("true 6 45", get("Enable_Alarm_2_Clock") + " " + get("Enable_Alarm_2_Clock_Hour_1") + " "
				+ get("Enable_Alarm_2_Clock_Minute_1"));
		// Index 1 is the second alarm, matching the alarm_2 row edited above.
		HashMap<?, ?> sent = (HashMap<?, ?>) alarms.get(1);
		assertEquals("true 6 45 1111110", sent.get("enable") + " " + sent.get("hour") + " " + sent.get("minute") + " "
				+ sent.get("repeat"));
		// The untouched first alarm is still sent, disabled, so the whole list goes out on every
		// save.
		assertEquals(false, ((HashMap<?, ?>) alarms.get(0)).get("enable"));
	}

	@Test
	public void sitLongReminderIsSavedAndSentToTheBand() {
		SitLongAlarmActivity a = open(SitLongAlarmActivity.class, null);
		tap(a, R.id.idle_switch);
		pick(a, R.id.idle_begin_hour, 10);
		// The end hour is never picked, so the expected 18 is the screen's own default.
		pick(a, R.id.idle_minutes, 60);
		tap(a, R.id.day_1);
		// The sitting reminder is info type 3 and command 25.
		HashMap<?, ?> idle = (HashMap<?, ?>) saveAndSend(a, 3, 25);
		assertEquals("true 10 18 60 0111100", idle.get("enable") + " " + idle.get("start") + " " + idle.get("end") + " "
				+ idle.get("time") + " " + idle.get("repeat"));
	}

	@Test
	public void drinkReminderIsSavedAndSentToTheBand() {
		DrinkWaterActivity a = open(DrinkWaterActivity.class, null);
		tap(a, R.id.drink_switch);
		pick(a, R.id.drink_hour, 8);
		pick(a, R.id.drink_min, 0);
		pick(a, R.id.drink_interval, 60);
		pick(a, R.id.drink_times, 2);
		// Saving here sends command 24 directly and starts no screen.
		tap(a, R.id.save_layout);
		assertEquals("8 60 2", get("Enable_DRINK_Hour") + " " + get("Enable_REPEAT_MINUTES") + " " + get("Enable_REPEAT_TIMES"));
		HashMap<?, ?> drink = (HashMap<?, ?>) sent(24)[0];
		// The end time has no picker; 11:0 is what the screen derives from a start of 8:00, an
		// interval of 60 and 2 times.
		assertEquals("true 8:0 11:0 60", drink.get("enable") + " " + drink.get("startHour") + ":" + drink.get("startMin")
				+ " " + drink.get("endHour") + ":" + drink.get("endMin") + " " + drink.get("interval"));
	}

	@Test
	public void chosenAppsAlertTheBand() {
		AppShowNotificationActivity a = open(AppShowNotificationActivity.class, null);
		tap(a, R.id.notify_whatsapp);
		// One Skype tap stores both Skype package keys.
		tap(a, R.id.notify_skype);
		assertEquals("true true", get("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_SKYPE) + " "
				+ get("nls_" + CommonAttributes.NOTIFICATION_PACKAGE_SKYPE2));
		// A package that was not chosen must not produce command 7.
		notify(CommonAttributes.NOTIFICATION_PACKAGE_LINE, "not chosen");
		assertNull(sent(7));
		notify(CommonAttributes.NOTIFICATION_PACKAGE_WHATSAPP, "hello");
		// Element 1 of command 7's arguments is the notification text.
		assertEquals("hello", sent(7)[1]);
	}

	private static void notify(String app, String text) {
		// The broadcast only reaches receivers once idle runs the main looper.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_NLS")
				.putExtra("notification_package", app).putExtra("notification_user", "Ann").putExtra("notification_text", text));
		idle();
	}

	@Test
	public void sleepingModeIsStoredAndAutomaticHeartRateReachesTheBand() {
		// Sleeping mode is only stored, while the heart switch also sends command 10 with enable
		// set.
		tap(open(SleepPreferenceActivity.class, null), R.id.sleeping_mode_switch);
		assertEquals("true", get("Sleeping_Mode"));
		tap(open(HeartTestMode.class, null), R.id.auto_heart_switch);
		assertEquals("true", get("Auto_Heartrate"));
		assertEquals(true, ((HashMap<?, ?>) sent(10)[0]).get("enable"));
	}
}
