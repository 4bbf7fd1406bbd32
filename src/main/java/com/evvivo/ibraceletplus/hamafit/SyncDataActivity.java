/*
 * Turns the sync service's datetime broadcasts into a percentage: where the last read timestamp
 * falls within the window that starts at startdatetime and lasts expiredhour hours. The receiver
 * is registered in onCreate and unregistered in onDestroy, so progress is tracked only while this
 * screen exists. From Android 13 it is registered as not exported, so other apps' broadcasts do
 * not reach it.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The sync progress screen the main screen opens while the band's history is read. The service's
 * INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATETIME (datetime read up to, startdatetime in ms, expiredhour)
 * moves the progress; ..._SYNC_DATA_FINISH closes it; cancel sends ..._SYNC_DATA_FINISH_BY_CANCEL.
 */
public class SyncDataActivity extends Activity {
    private ProgressBar pb_sync;
    private TextView tv_sync_progress;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH".equals(intent.getAction())) {
                finish();
                return;
            }
            String datetime = intent.getStringExtra("datetime");
            long start = intent.getLongExtra("startdatetime", 0);
            // A missing or zero expiredhour counts as one hour, so the division below never
            // divides by zero.
            long span = Math.max(1, intent.getLongExtra("expiredhour", 0)) * 60 * 60 * 1000;
            try {
                // The datetime must use the yyyy-MM-dd HH:mm:ss layout and is read in the phone's
                // time zone; an unparseable value skips this update and leaves the bar as it was.
                long read = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(datetime).getTime();
                // Clamped to 0–100. For example, a window starting at midnight with 24 hours, read
                // up to 06:00, gives 25%.
                int percent = (int) Math.min(100, Math.max(0, (read - start) * 100 / span));
                pb_sync.setProgress(percent);
                tv_sync_progress.setText(String.format(getString(R.string.sync_progress_fmt), datetime, percent));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_data);
        pb_sync = findViewById(R.id.pb_sync);
        tv_sync_progress = findViewById(R.id.tv_sync_progress);
        findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the service the user gave up, then closes without waiting for a finish
                // broadcast.
                sendBroadcast(new Intent("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH_BY_CANCEL"));
                finish();
            }
        });
        IntentFilter filter = new IntentFilter("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATETIME");
        filter.addAction("INTEXFITRIST.ACTION_NOTIFY_BLE_SYNC_DATA_FINISH");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
