/*
 * Records a live workout. GPS fixes arrive in onLocationChanged, are appended to a list, and their
 * pairwise distances are summed, while a one-second tick redraws time, distance and calories. Stop
 * cancels the tick and the updates, then saveRecord writes the summary and per-fix rows. The
 * bundle it returns becomes the extras of the screen named by getDetailClass. saveRecord is static
 * so AddExerciseActivity can store a hand-entered workout the same way, passing an empty location
 * list.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.utils.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A workout recorded with the phone's location updates (extra "mode": 0 walk, 1 run, 2 bike, 3 climb).
 * It shows time, distance and calories; stop saves it as a running-history record and opens its detail.
 */
public class RunningActivity extends Activity implements LocationListener {
    /**
     * Indexed by the workout type code 0–3; RunningDetailActivity indexes it by a record's stored
     * type as well.
     */
    static final int[] TYPE_NAMES = {R.string.running_type_walking, R.string.running_type_running,
            R.string.running_type_bycicle, R.string.running_type_climbing};

    protected IBraceletplusSQLiteHelper iBraceletplusHelper;
    private LocationManager locationManager;
    /**
     * Every fix in arrival order, kept so stop can write one detail row per fix.
     */
    private final List<Location> locations = new ArrayList<>();
    private int mode;
    /**
     * startMillis is wall-clock time, used for the record's start text and id. startElapsed is the
     * monotonic clock, used for duration, so changing the phone's clock mid-workout does not
     * change the elapsed time.
     */
    private long startMillis, startElapsed;
    private float distance; // metres
    private TextView tv_total_time, tv_distance, tv_cal;
    private final Handler handler = new Handler();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showData();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running);
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
        // Defaults to 1, the run type, when no mode extra is given; the value indexes TYPE_NAMES
        // directly.
        mode = getIntent().getIntExtra("mode", 1);
        ((TextView) findViewById(R.id.tv_type)).setText(TYPE_NAMES[mode]);
        tv_total_time = findViewById(R.id.tv_total_time);
        tv_distance = findViewById(R.id.tv_distance);
        tv_cal = findViewById(R.id.tv_cal);
        findViewById(R.id.bt_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stop();
            }
        });
        startMillis = System.currentTimeMillis();
        startElapsed = SystemClock.elapsedRealtime();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // GPS only, at most one update a second, with no minimum distance. Without location
            // permission the toast shows and the screen still times the workout, with zero
            // distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.running_no_location, Toast.LENGTH_LONG).show();
        }
        // The first tick runs at once and then reposts itself every 1000 ms until its callbacks
        // are removed.
        handler.post(tick);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The first fix only sets the starting point. Each later fix adds the straight-line metres
        // from the previous fix, so fixes 30 m and then 45 m apart give 75 m.
        if (!locations.isEmpty()) {
            distance += locations.get(locations.size() - 1).distanceTo(location);
        }
        locations.add(location);
        showData();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void showData() {
        tv_total_time.setText(DateUtil.getTime((SystemClock.elapsedRealtime() - startElapsed) / 1000));
        // Unit and weight are re-read on every refresh, so a settings change shows on the next
        // tick. Unit 0 means kilometres; weight defaults to 65.
        int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
        tv_distance.setText(RunningDetailActivity.distanceText(this, (long) distance, unit));
        float weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));
        // Shown calories = km × weight × RUNNINGCALORIEQUOTE; for example, 2500 m at 65 kg gives
        // 2.5 × 65 × the quote.
        tv_cal.setText(String.format(Locale.getDefault(), "%.2f %s",
                distance / 1000 * weight * CommonAttributes.RUNNINGCALORIEQUOTE, getString(R.string.calorie)));
    }

    private void stop() {
        // Both sources are stopped before saving, so no fix or redraw can arrive after the record
        // is built.
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(this);
        // Distance is truncated to whole metres and duration to whole seconds.
        Bundle record = saveRecord(iBraceletplusHelper, startMillis, mode,
                (SystemClock.elapsedRealtime() - startElapsed) / 1000, (long) distance, locations);
        startActivity(new Intent(this, getDetailClass()).putExtras(record));
        finish();
    }

    /**
     * The map variant overrides this to open its own detail screen after stop.
     */
    protected Class<?> getDetailClass() {
        return RunningDetailActivity.class;
    }

    @Override
    protected void onDestroy() {
        // Repeats stop's cleanup so leaving without pressing stop still ends ticks and updates;
        // nothing is saved on this path.
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    /**
     * Saves a workout as the history list reads it: the summary row of the current user and band, and
     * a detail row per location. The last location is kept for the location upload. Returns the
     * record's extras for the detail screen.
     */
    public static Bundle saveRecord(IBraceletplusSQLiteHelper helper, long startMillis, int type, long totaltime,
                                    long totaldistance, List<Location> locations) {
        // With no userid and no stored band address, both parts are empty and the id becomes the
        // start millis followed by two underscores.
        String uid = IBraceletplusSQLiteHelper.getRunningData(helper, "userid", "");
        String macid = "";
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(helper);
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            // The band address without colons, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF; it is
            // used in the id and in every row.
            macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
        }
        String starttime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(startMillis));
        String runningId = startMillis + "_" + uid + "_" + macid;
        float weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, "Weight", "65"));
        // calories in 1/1000 kcal: km x weight x quote x 1000
        long totalcalories = (long) (totaldistance * weight * CommonAttributes.RUNNINGCALORIEQUOTE);
        // Seconds per kilometre, totaltime × 1000 / metres. For example, 1800 s over 5000 m gives
        // 360, shown as 06'00". Zero distance gives 0 instead of dividing by zero.
        long pace = totaldistance == 0 ? 0 : totaltime * 1000 / totaldistance;
        // Values are narrowed to int for storage; steps and two other numeric columns are written
        // as 0.
        IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(helper, runningId, starttime, type, (int) totaltime,
                (int) totaldistance, 0, (int) totalcalories, (int) pace, 0, macid, uid);
        // One detail row per fix in recorded order, each with the fix's own timestamp. A
        // hand-entered record passes no fixes and gets no rows.
        for (Location l : locations) {
            IBraceletplusSQLiteHelper.insertRunningHistoryDetailinfoByDevice(helper, runningId, l.getLongitude(),
                    l.getLatitude(), l.getAccuracy(), l.getAltitude(), 0, l.getSpeed(), 0, l.getBearing(), uid, macid,
                    l.getTime());
        }
        // When there are no fixes, the previously saved latitude and longitude are left unchanged.
        if (!locations.isEmpty()) {
            Location last = locations.get(locations.size() - 1);
            IBraceletplusSQLiteHelper.addRunningData(helper, "latitude", String.valueOf(last.getLatitude()));
            IBraceletplusSQLiteHelper.addRunningData(helper, "longitude", String.valueOf(last.getLongitude()));
        }
        // The keys match what RunningDetailActivity reads; totalstep is always 0 from this path.
        Bundle data = new Bundle();
        data.putString("running_id", runningId);
        data.putString("starttime", starttime);
        data.putLong("totaltime", totaltime);
        data.putLong("totaldistance", totaldistance);
        data.putLong("totalcalories", totalcalories);
        data.putLong("pace", pace);
        data.putInt("totalstep", 0);
        data.putInt("type", type);
        data.putString("uid", uid);
        data.putString("macid", macid);
        return data;
    }
}
