/*
 * Builds a fixed list of DAYS lines each time the view is created, from today backwards, each
 * formatted by record_day_fmt. For each day, getDayTotals reads that day's summary row. It then
 * walks the per-slot sport history from noon of the previous day to noon of this day and counts
 * the quiet slots as sleep.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.RunningDetailActivity;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SportHistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The Data tab: the totals of the last days from the stored history, newest first: steps, distance
 * and calories of the day, and the sleep of the night before it.
 */
public class PremierRecordFragment extends Fragment {
    private static final int DAYS = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_record_premier, container, false);
        ((ListView) view.findViewById(R.id.lv_record)).setAdapter(
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, getDayTotals()));
        return view;
    }

    private List<String> getDayTotals() {
        IBraceletplusSQLiteHelper helper = BleFragmentActivity.iBraceletplusHelper;
        // History is filtered by the stored user id and by the band's address with its colons
        // removed, so 01:02:03 becomes 010203; with no band stored, macid stays empty and
        // deviceType stays null.
        String uid = IBraceletplusSQLiteHelper.getRunningData(helper, "userid", "");
        int unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(helper, "DistanceUnit", "0"));
        String macid = "";
        String deviceType = null;
        BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(helper);
        if (item.getBleDeviceAddress() != null) {
            macid = item.getBleDeviceAddress().replaceAll(":", "");
            deviceType = item.getType();
        }
        // a sleep row covers 1 minute on KCT bands and 10 on the others
        int interval = SdkUtil.isKCTDevice(deviceType) ? 1 : 10;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar day = Calendar.getInstance();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < DAYS; i++) {
            String date = df.format(day.getTime());
            SportHistoryItem sport = IBraceletplusSQLiteHelper.getSportHistoryByDate(helper, uid, macid, date, 1);
            // Stepping back here, after the summary query, makes day the previous date, which is
            // where the sleep window starts.
            day.add(Calendar.DATE, -1);
            // the night from noon the day before to noon, as the home screen's sleep ring; up to 30 steps is asleep
            int sleepMinutes = 0;
            for (SportHistoryItem slot : IBraceletplusSQLiteHelper.getSportHistory(helper, "sport_history", uid, macid,
                    1024, df.format(day.getTime()) + " 11:59:00", date + " 11:59:00").getAllHistoryItem().values()) {
                // Each quiet slot adds interval minutes. With isKCTDevice false, 55 quiet slots
                // make 550 minutes, which /60 and %60 below show as 9 h 10 min.
                if (slot.getStep() <= 30) {
                    sleepMinutes += interval;
                }
            }
            // Calories are divided by 1000.0 before formatting, so 123456 becomes 123.456; the
            // distance text uses the stored DistanceUnit.
            rows.add(String.format(getString(R.string.record_day_fmt), date, sport.getStep(),
                    RunningDetailActivity.distanceText(getActivity(), sport.getDistance(), unit),
                    sport.getCalorie() / 1000.0, sleepMinutes / 60, sleepMinutes % 60));
        }
        return rows;
    }
}
