/*
 * Parses the three text fields, converts them to the units saveRecord takes (whole seconds and
 * whole metres), and stores the workout with no location fixes. As a result no detail rows are
 * written and the saved last position is left untouched. The start field is prefilled with the
 * current time, to the minute.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.RunningActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A workout entered by hand (type, start, duration in minutes, distance in km), saved as the workout
 * screen saves its records, so the sport tab and the history list show it.
 */
public class AddExerciseActivity extends Activity {
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    private Spinner sp_type;
    private EditText et_start, et_duration, et_distance;
    /**
     * The same pattern parses the start back, so an edited start must keep exactly this layout;
     * seconds are always zero.
     */
    private final SimpleDateFormat startFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_exercise);
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this, "ibraceletplus.db", null, 14);
        sp_type = findViewById(R.id.sp_type);
        et_start = findViewById(R.id.et_start);
        et_duration = findViewById(R.id.et_duration);
        et_distance = findViewById(R.id.et_distance);
        et_start.setText(startFormat.format(new Date()));
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        try {
            long start = startFormat.parse(et_start.getText().toString()).getTime();
            // Any field that fails to parse, including an empty one, shows the invalid toast and
            // keeps the screen open for correction.
            long minutes = Long.parseLong(et_duration.getText().toString());
            double km = Double.parseDouble(et_distance.getText().toString());
            // The spinner position becomes the type code, so its entries must follow TYPE_NAMES
            // order 0–3. For example, 45 minutes and 7.25 km are stored as 2700 s and 7250 m.
            RunningActivity.saveRecord(iBraceletplusHelper, start, sp_type.getSelectedItemPosition(), minutes * 60,
                    Math.round(km * 1000), new ArrayList<Location>());
        } catch (ParseException | NumberFormatException e) {
            Toast.makeText(this, R.string.exercise_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after a successful save; the screen then closes.
        Toast.makeText(this, R.string.exercise_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
