/*
 * Shows one stored workout from its intent extras. Distance and pace switch to miles when the
 * saved DistanceUnit is 1. Distance text comes from the static distanceText, which the live
 * workout screen also calls, so both screens format it the same way.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.utils.DateUtil;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * One workout record, from the extras the sport tab, the history list and the workout screen pass:
 * running_id, starttime, totaltime (s), totaldistance (m), totalcalories (1/1000 kcal), pace (s/km),
 * totalstep, type, uid, macid.
 */
public class RunningDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_detail);
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Bundle data = getIntent().getExtras();
        // A type past the end of the name table shows an empty label instead of indexing out of
        // range.
        int type = data.getInt("type");
        ((TextView) findViewById(R.id.tv_type)).setText(type < RunningActivity.TYPE_NAMES.length
                ? getString(RunningActivity.TYPE_NAMES[type]) : "");
        ((TextView) findViewById(R.id.tv_date)).setText(data.getString("starttime"));
        ((TextView) findViewById(R.id.tv_total_time)).setText(DateUtil.getTime(data.getLong("totaltime")));
        // Reads the unit through BleFragmentActivity's shared helper rather than opening a helper
        // of its own.
        int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));
        ((TextView) findViewById(R.id.tv_distance)).setText(distanceText(this, data.getLong("totaldistance"), unit));
        // Pace is stored per kilometre; since KM2MILE converts km to miles, dividing by it gives
        // seconds per mile.
        double pace = unit == 1 ? data.getLong("pace") / CommonAttributes.KM2MILE : data.getLong("pace");
        // Under an hour it prints minutes and seconds, so 360 gives 06'00". From 3600 it adds
        // hours, so 3725 gives 01H 02'05".
        String paceText = pace < 3600 ? String.format(Locale.US, "%1$02d'%2$02d\"", (int) (pace / 60), (int) (pace % 60))
                : String.format(Locale.US, "%1$02dH %2$02d'%3$02d\"", (int) (pace / 3600), (int) (pace % 3600 / 60), (int) (pace % 60));
        ((TextView) findViewById(R.id.tv_speed)).setText(paceText + " "
                + getString(unit == 1 ? R.string.item_history_speed_mail : R.string.item_history_speed));
        ((TextView) findViewById(R.id.tv_cal)).setText(new DecimalFormat(",##0.00").format(data.getLong("totalcalories") / 1000.0)
                + " " + getString(R.string.calorie));
        ((TextView) findViewById(R.id.tv_step)).setText(data.getInt("totalstep") + " " + getString(R.string.step_unit));
    }

    /** Metres as "1,234.56 km", or in miles when unit is 1. */
    public static String distanceText(Context context, long metres, int unit) {
        // The pattern always keeps two decimals and groups thousands; for example, 1500 m gives
        // "1.50 km".
        double km = metres / 1000.0;
        return unit == 1 ? new DecimalFormat(",##0.00").format(km * CommonAttributes.KM2MILE) + " " + context.getString(R.string.distance_unit_mile)
                : new DecimalFormat(",##0.00").format(km) + " " + context.getString(R.string.distance_unit_km);
    }
}
