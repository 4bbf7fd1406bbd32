/*
 * Checks the sport and sleep record screens under Robolectric against a fresh database. setUp
 * creates the helper and makes it the one the screens read through BleFragmentActivity. It also
 * stores user u1 with weight 60 and a bound xMan band. Tests write rows through
 * IBraceletplusSQLiteHelper's static methods, open the screen with Robolectric and compare the
 * rendered texts. Simulated GPS positions, fake-clock idling and a recording Canvas supply the
 * input and output a device would.
 */
package com.evvivo.ibraceletplus.hamafit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.theme.premier.AddExerciseActivity;
import com.evvivo.ibraceletplus.hamafit.theme.premier.DupSleepTasksView;
import com.evvivo.ibraceletplus.hamafit.theme.premier.PremierRecordFragment;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.SleepItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SportRecordsTest {
    /**
     * The band address without colons, used in record ids and as each record's owner; setUp stores
     * the same band with colons.
     */
    private static final String MAC = "AABBCCDDEE01";
    private Application app;
    private IBraceletplusSQLiteHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new IBraceletplusSQLiteHelper(app, "ibraceletplus.db", null, 14);
        // Screens read through this static field, so it must be set before any activity opens.
        BleFragmentActivity.iBraceletplusHelper = db;
        IBraceletplusSQLiteHelper.addRunningData(db, "userid", "u1");
        IBraceletplusSQLiteHelper.addRunningData(db, "Weight", "60");
        IBraceletplusSQLiteHelper.insertDeviceInfoData(db, "W6", "AA:BB:CC:DD:EE:01", "xMan");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens a fresh history screen on each call, so rows added since are shown, then builds the
     * view at that position from the adapter.
     */
    private View historyRow(int position) {
        ListView list = Robolectric.setupActivity(RunningHistoryActivity.class).findViewById(R.id.lv_historty_data);
        return list.getAdapter().getView(position, null, list);
    }

    private void record(String start, int type, int seconds, int metres) {
        // The record id joins start time, user and address with underscores. An insert with an
        // existing id updates that record, as the end of the history test shows.
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, start + "_u1_" + MAC, start, type, seconds, metres,
                0, 0, 0, 1, MAC, "u1");
    }

    @Test
    public void historyGroupsByMonthInKmAndMilesAndOpensTheDetail() {
        record("2024-05-20 07:00:00", 1, 1500, 5000);
        record("2024-05-02 07:00:00", 0, 1800, 3000);
        record("2024-04-10 07:00:00", 2, 3600, 20000);
        record("2023-04-05 07:00:00", 1, 600, 2000);
        // Rows are newest first. May's header sums both May records, 5000 + 3000 m = 8.00 km. Pace
        // and time come from the newest record: 1500 s over 5 km is 300 s/km, shown 05'00", and
        // 1500 s is 00:25:00.
        View may = historyRow(0);
        assertEquals("May 2024", text(may, R.id.tv_item_month));
        assertEquals("8.00 km", text(may, R.id.tv_item_distance));
        assertEquals("05'00\" min/km 310.80 00:25:00", text(may, R.id.tv_history_speed) + " "
                + text(may, R.id.tv_speed_unit) + " " + text(may, R.id.tv_history_cal) + " " + text(may, R.id.tv_total_time));
        View second = historyRow(1);
        // Same month as the row above, so its month header is hidden. tv_date shows the day as an
        // ordinal plus the time.
        assertEquals(View.GONE, second.findViewById(R.id.ll_head).getVisibility());
        assertEquals("3.00 km 02nd 07:00", text(second, R.id.tv_item_distance) + " " + text(second, R.id.tv_date));
        assertEquals("April 2024 20.00 km", text(historyRow(2), R.id.tv_item_month) + " " + text(historyRow(2), R.id.tv_item_distance));
        // A year apart, the two April groups stay separate.
        assertEquals("April 2023 2.00 km", text(historyRow(3), R.id.tv_item_month) + " " + text(historyRow(3), R.id.tv_item_distance));

        // DistanceUnit 1 switches to miles. 8000 m / 1609.344 is 4.97 mi, and 300 s/km × 1.609344
        // ≈ 482.8 s is shown as 08'02" per mile. 3000 m is 1.86 mi.
        IBraceletplusSQLiteHelper.addRunningData(db, "DistanceUnit", "1");
        RunningHistoryActivity activity = Robolectric.setupActivity(RunningHistoryActivity.class);
        ListView list = activity.findViewById(R.id.lv_historty_data);
        may = list.getAdapter().getView(0, null, list);
        assertEquals("4.97 mi 08'02\" min/mi", text(may, R.id.tv_item_distance) + " "
                + text(may, R.id.tv_history_speed) + " " + text(may, R.id.tv_speed_unit));
        assertEquals("1.86 mi", text(list.getAdapter().getView(1, null, list), R.id.tv_item_distance));

        // Reuses the first May record's id, now with 321000 as calories. The detail extras below
        // carry that new value.
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "2024-05-20 07:00:00_u1_" + MAC, "2024-05-20 07:00:00",
                1, 1500, 5000, 0, 321000, 300, 1, MAC, "u1");
        activity = Robolectric.setupActivity(RunningHistoryActivity.class);
        list = activity.findViewById(R.id.lv_historty_data);
        // The click starts RunningDetailActivity, which is read from the start queue rather than
        // launched.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunningDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2024-05-20 07:00:00_u1_" + MAC + " 5000 321000", detail.getStringExtra("running_id") + " "
                + detail.getLongExtra("totaldistance", 0) + " " + detail.getLongExtra("totalcalories", 0));
    }

    @Test
    public void workoutFromLocationUpdatesIsSavedListedAndShown() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RunningActivity activity = Robolectric.buildActivity(RunningActivity.class,
                new Intent(app, RunningActivity.class).putExtra("mode", 1)).setup().get();
        // Each position follows 150 s of fake time and lies 0.005° of longitude east of the last,
        // at latitude 52. One step is about 0.005 × 111.32 km × cos 52° ≈ 0.343 km, so two steps
        // give 0.69 km.
        for (double longitude : new double[] {13.0, 13.005, 13.01}) {
            ShadowLooper.idleMainLooper(150, TimeUnit.SECONDS);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(52.0);
            location.setLongitude(longitude);
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
        }
        // A last 150 s makes 600 s in all, the 00:10:00 the history shows.
        ShadowLooper.idleMainLooper(150, TimeUnit.SECONDS);
        assertEquals("0.69 km", text(activity.getWindow().getDecorView(), R.id.tv_distance));
        activity.findViewById(R.id.bt_stop).performClick();
        assertTrue(activity.isFinishing());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunningDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The last position received is stored as the saved latitude and longitude.
        assertEquals("52.0 13.01", IBraceletplusSQLiteHelper.getRunningData(db, "latitude", "")
                + " " + IBraceletplusSQLiteHelper.getRunningData(db, "longitude", ""));

        View row = historyRow(0);
        // Pace is 600 s over about 0.686 km, roughly 874 s per km, shown 14'34".
        assertEquals("0.69 km 00:10:00 14'34\"", text(row, R.id.tv_item_distance) + " "
                + text(row, R.id.tv_total_time) + " " + text(row, R.id.tv_history_speed));
        // One detail row per location update.
        assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "running_history_detailinfo"));

        // The started intent opens the detail screen, which shows the same workout from the
        // database.
        View shown = Robolectric.buildActivity(RunningDetailActivity.class, detail).setup().get().getWindow().getDecorView();
        assertEquals("Running 0.69 km 14'34\" min/km 42.64 kcal", text(shown, R.id.tv_type) + " " + text(shown, R.id.tv_distance)
                + " " + text(shown, R.id.tv_speed) + " " + text(shown, R.id.tv_cal));
    }

    @Test
    public void manualExerciseIsSavedAndListedAndBadInputIsRefused() {
        AddExerciseActivity activity = Robolectric.setupActivity(AddExerciseActivity.class);
        ((EditText) activity.findViewById(R.id.et_start)).setText("2024-05-03 18:30");
        ((Spinner) activity.findViewById(R.id.sp_type)).setSelection(2);
        // With duration and distance empty the save is refused with a toast and the screen stays
        // open.
        activity.findViewById(R.id.bt_save).performClick();
        assertEquals(app.getString(R.string.exercise_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.et_duration)).setText("45");
        ((EditText) activity.findViewById(R.id.et_distance)).setText("7.5");
        // 45 minutes and 7.5 km are stored as 2700 s and 7500 m, with pace 2700 / 7.5 = 360 s per
        // km. The start time gains :00 seconds, and spinner position 2 becomes type 2.
        activity.findViewById(R.id.bt_save).performClick();
        assertTrue(activity.isFinishing());

        // Reads the records back for this band and user; only the one just saved is there.
        List<RunningHistoryKeyInfoItem> items = new ArrayList<>(IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(db,
                new ArrayList<Integer>(), MAC, "u1").getAllItem().values());
        assertEquals(1, items.size());
        RunningHistoryKeyInfoItem item = items.get(0);
        assertEquals("2024-05-03 18:30:00 2 2700 7500 360", item.starttime + " " + item.type + " " + item.totaltime
                + " " + item.totaldistance + " " + item.pace);
    }

    @Test
    public void dataTabShowsTheStoredTotals() {
        // Dates come from the real clock, so the day rows match whatever day the test runs.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        String today = df.format(day.getTime());
        day.add(Calendar.DATE, -1);
        String yesterday = df.format(day.getTime());
        // Today's two step rows sum to 3000 steps, 800 + 1600 = 2400 → 2.40 km, and 50000 + 100000
        // = 150000 → 150.0 kcal.
        IBraceletplusSQLiteHelper.addSportHistoryData(db, "u1", MAC, 1000, 800, 50000, 0, "", 0, 1, today + " 08:00:00", "xMan");
        IBraceletplusSQLiteHelper.addSportHistoryData(db, "u1", MAC, 2000, 1600, 100000, 0, "", 0, 1, today + " 09:00:00", "xMan");
        // Rows of kind 1024 around midnight. Yesterday's line shows no sleep even though two of
        // them carry yesterday's date.
        for (String time : new String[] {yesterday + " 23:00:00", yesterday + " 23:10:00", today + " 01:00:00"}) {
            IBraceletplusSQLiteHelper.addSportHistoryData(db, "u1", MAC, 5, 0, 0, 0, "", 0, 1024, time, "xMan");
        }
        IBraceletplusSQLiteHelper.addSportHistoryData(db, "u1", MAC, 50, 0, 0, 0, "", 0, 1024, today + " 01:10:00", "xMan");

        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        PremierRecordFragment fragment = new PremierRecordFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The fragment's root view is the list itself.
        ListView list = (ListView) fragment.getView();
        // Seven day rows, newest first. Yesterday is listed with zero totals.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(today + "\n3000 steps · 2.40 km · 150.0 kcal · sleep 0h 30min", list.getAdapter().getItem(0));
        assertEquals(yesterday + "\n0 steps · 0.00 km · 0.0 kcal · sleep 0h 00min", list.getAdapter().getItem(1));
    }

    @Test
    public void syncScreenFollowsTheSyncToItsEndAndCancels() throws Exception {
        SyncDataActivity activity = Robolectric.setupActivity(SyncDataActivity.class);
        // startdatetime is in milliseconds. Syncing up to 2024-05-02 covers 24 of the 48 hours,
        // hence 50%.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-01 00:00:00").getTime();
        app.sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATETIME").putExtra("datetime", "2024-05-02 00:00:00")
                .putExtra("startdatetime", start).putExtra("expiredhour", 48L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.pb_sync)).getProgress());
        assertEquals("Syncing 2024-05-02 00:00:00 (50%)", text(activity.getWindow().getDecorView(), R.id.tv_sync_progress));
        // The finish broadcast closes the screen.
        app.sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        activity = Robolectric.setupActivity(SyncDataActivity.class);
        // Cancel closes a second screen, and the last broadcast sent is the cancel action.
        activity.findViewById(R.id.bt_cancel).performClick();
        assertTrue(activity.isFinishing());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void sleepRingDrawsTheSegmentsInTheirColours() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        DupSleepTasksView view = LayoutInflater.from(host).inflate(R.layout.fragment_main_premier, null)
                .findViewById(R.id.sleep_tasks_view);
        // 144 slots: slots 2, 4, 6 and 8 get types 1 to 4, and the rest stay null.
        SleepItem[] items = new SleepItem[144];
        for (int type = 1; type <= 4; type++) {
            items[type * 2] = new SleepItem(type, 2.5f);
        }
        // -90 is the start angle. Slot n begins at -90 + n × 2.5 degrees (144 × 2.5 = 360), so
        // slots 2 to 8 begin at -85, -80, -75 and -70.
        view.setProgress(50, "s", "e", "1h", "Sleep", "Deep", -90f, items, "xMan");
        final List<String> arcs = new ArrayList<>();
        // Records each arc as start, sweep and hex colour instead of drawing it.
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                arcs.add(startAngle + " " + sweepAngle + " " + Integer.toHexString(paint.getColor()));
            }
        };
        // Gives the view a 600 × 600 size before drawing.
        view.layout(0, 0, 600, 600);
        view.draw(canvas);
        // awake, extremely light, light, deep
        assertTrue(arcs.toString(), arcs.containsAll(List.of("-85.0 3.5 ffff8a65", "-80.0 3.5 fffff176",
                "-75.0 3.5 ff9ccc65", "-70.0 3.5 ff26c6da")));
    }
}
