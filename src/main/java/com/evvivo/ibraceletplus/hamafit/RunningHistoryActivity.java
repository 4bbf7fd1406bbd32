/*
 * Shows this device's and user's saved workout history as a list grouped by month, and opens a
 * detail screen for the tapped workout. onCreate shows the total-distance text passed in the
 * launching Intent, opens the database in initDb and then runs init. init reads the settings,
 * queries the records, orders them and marks the first row of each month with that month's
 * distance total. historyAdapter draws each record, adding a month header on marked rows and
 * showing distance and pace in metric or imperial units; for KCT-type devices it takes pace and
 * calories straight from the record. onDestroy closes the helper that initDb opened.
 */
package com.evvivo.ibraceletplus.hamafit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.utils.DateUtil;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 运动历史记录
 */
public class RunningHistoryActivity extends Activity {

    private TextView tv_distance;

    private TextView distance_unit;
    /**
     * Opened by initDb and closed in onDestroy; init reads weight, the device record and the
     * history through it, so initDb must run before init.
     */
    private IBraceletplusSQLiteHelper iBraceletplusHelper;
    /**
     * uid and macid choose whose records the history query returns; macid stays empty when no
     * device address is stored.
     */
    private String uid, macid;
    /**
     * 0 selects kilometres and 1 selects miles; any other value leaves the adapter's unit switches
     * without a matching case.
     */
    public int distanceUnit;
    /**
     * Body weight used in the calorie estimate for devices that are not KCT-type; it defaults to
     * 65 when no setting is stored.
     */
    private Float weight;
    private RunningHistoryKeyInfos keyInfos;
    private ListView lv_historty_data;
    private List<RunningHistoryKeyInfoItem> historyData;
    /**
     * Starts at 1 for the first row's header and goes up once per month boundary found in init.
     */
    private int headNum = 1;
    private List<Integer> monthDistanceData = new ArrayList<>();
    /**
     * Position of the first row of the month being summed; init writes that month's total onto
     * this row when the month ends.
     */
    private int index = 0; //用来标识每个月份第一条数据
    /**
     * Static, so the last device type read survives into later instances; when no device address
     * is stored, init keeps the previous value, which starts as "xMan".
     */
    private static String curDeviceType = "xMan";

    /**
     * Grouped with commas and always shows two decimals, so 12345.678 is shown as "12,345.68" and
     * 3 as "3.00".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back control just finishes this screen; nothing is handed back to the caller.
        setContentView(R.layout.activity_running_history);
        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //总公里数
        tv_distance = findViewById(R.id.tv_distance);
        //公里单位
        distance_unit = findViewById(R.id.distance_unit);

        // The header's total distance and unit are shown as already formatted by the caller; this
        // screen does not recompute them.
        Intent intent = getIntent();
        if (intent != null) {
            tv_distance.setText(intent.getStringExtra("tv_distance"));
            distance_unit.setText(intent.getStringExtra("distance_unit"));
        }

        // Order matters: init uses iBraceletplusHelper, which initDb creates.
        initDb();
        init();

    }

    private void init() {
        // Float.valueOf throws if the stored weight is not a number, and that would stop onCreate.
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "Weight", "65"));

        lv_historty_data = findViewById(R.id.lv_historty_data);

        //距离单位 0为公制 1为英制
        distanceUnit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit", "0"));

        // distanceUnit and uid are read through BleFragmentActivity's static helper, not the one
        // opened here, so that helper must already exist.
        uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        macid = "";
        // The colons are stripped from the device address so that macid matches the form used by
        // the history query.
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            macid = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
            // Only set when an address exists, so curDeviceType changes only when a device is
            // bound.
            curDeviceType = bleDeviceItem.getType();
        }

        // 要查询的运动类型
        ArrayList<Integer> keyIndexQuery = new ArrayList<Integer>();
        // Workout type codes to include in the query; the icon and device-indicator switches in
        // getView branch on the same type values.
        keyIndexQuery.add(1);
        keyIndexQuery.add(2);
        keyIndexQuery.add(0);
        keyIndexQuery.add(3);
        keyIndexQuery.add(4);
        keyIndexQuery.add(5);
        keyIndexQuery.add(6);
        keyIndexQuery.add(35);
        keyIndexQuery.add(36);
        keyIndexQuery.add(37);
        keyIndexQuery.add(7);
        keyIndexQuery.add(8);
        keyIndexQuery.add(9);
        keyIndexQuery.add(10);
        keyIndexQuery.add(11);
        keyIndexQuery.add(12);
        keyIndexQuery.add(38);
        keyIndexQuery.add(13);
        keyIndexQuery.add(14);
        keyIndexQuery.add(15);
        keyIndexQuery.add(16);
        keyIndexQuery.add(17);
        keyIndexQuery.add(18);
        keyIndexQuery.add(19);
        keyIndexQuery.add(20);
        keyIndexQuery.add(21);
        keyIndexQuery.add(22);
        keyIndexQuery.add(23);
        keyIndexQuery.add(24);
        keyIndexQuery.add(25);
        keyIndexQuery.add(26);
        keyIndexQuery.add(27);
        keyIndexQuery.add(28);
        keyIndexQuery.add(29);
        keyIndexQuery.add(30);
        keyIndexQuery.add(31);
        keyIndexQuery.add(32);
        keyIndexQuery.add(33);
        keyIndexQuery.add(34);
        keyIndexQuery.add(39);
        keyIndexQuery.add(40);
        keyIndexQuery.add(41);
        keyIndexQuery.add(42);
        keyIndexQuery.add(43);
        keyIndexQuery.add(44);
        keyIndexQuery.add(45);

        // Records come back keyed by string in a map, so their order must be rebuilt below.
        keyInfos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(iBraceletplusHelper, keyIndexQuery, macid, uid);
        historyData = new ArrayList<>();
        Map<String, RunningHistoryKeyInfoItem> map = keyInfos.getAllItem();
        Set<Map.Entry<String, RunningHistoryKeyInfoItem>> set = map.entrySet();
        Iterator<Map.Entry<String, RunningHistoryKeyInfoItem>> it = set.iterator();
        Object[] keys = map.keySet().toArray();
        // Keys are sorted ascending, and each one is inserted at the front of the list, so
        // historyData ends up in descending key order; keys A, B, C give the list C, B, A.
        Arrays.sort(keys);
        for (Object key : keys) {
            historyData.add(0, map.get(key));
        }
        //如果数据为空
        if (historyData.size() == 0) {
            // With no records, the adapter and click listener are never attached, so the list
            // stays empty.
            return;
        }

        // The first row always opens a month header; later headers are set only where the month
        // changes between neighbouring rows.
        historyData.get(0).setbHasHead(true);
        // Running sum for the current month; it is reset at each month boundary. Each record's
        // distance is added here through +=.
        int totalDistance = 0;
        // Grouping only compares each row with the next, so rows of one month form one group only
        // if the ordering above keeps them adjacent.
        for (int i = 0; i < historyData.size(); i++) {

            // The year and month ("yyyy-MM", the first seven characters of starttime) are compared,
            // so starttime must be at least 7 characters long.
            String curTime = historyData.get(i).starttime.substring(0, 7);
            String lastTime = null;
            totalDistance += historyData.get(i).totaldistance;
            if (i < historyData.size() - 1) {
                lastTime = historyData.get(i + 1).starttime.substring(0, 7);
            }

            // lastTime is null only on the final row, which closes the last month's group.
            if (lastTime != null) {
                if (!curTime.equals(lastTime)) {
                    // Example: distances 1000, 2000 and 500, where the first two share a month and
                    // the third does not. At i=1 the sum is 3000, so row 2 gets a header, row 0
                    // gets head distance 3000, index becomes 2 and the sum resets. At i=2 the sum
                    // is 500, which goes onto row 2.
                    historyData.get(i + 1).setbHasHead(!curTime.equals(lastTime));
                    headNum++;
                    // 如果时间不相等 则算出前一个月总的距离
                    historyData.get(index).setHeadDistance(totalDistance);
                    // The next month's group begins with the row that just got its header.
                    index = i+1;
                    totalDistance = 0;
                }
            }else {
                // 最后一条数据 算出当前月总的距离
                historyData.get(index).setHeadDistance(totalDistance);
            }
        }


        // Created only after the head flags and month totals are set, because getView reads them.
        historyAdapter adapter = new historyAdapter();
        lv_historty_data.setAdapter(adapter);

        // Tapping a row opens that record's details, passing its fields in a Bundle.
        lv_historty_data.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(RunningHistoryActivity.this,
                        RunningDetailActivity.class);

                // When this stored setting equals "1", the plain detail screen is used even if the
                // map screen could be shown; it defaults to "2".
                String attribute = IBraceletplusSQLiteHelper.getRunningData(null, "where", "2");

                // The map detail screen is used only when Play services report SUCCESS, the locale
                // country is not "CN" and the setting above is not "1"; in every other case
                // RunningDetailActivity stays the target.
                int googleServiceAvailability = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(RunningHistoryActivity.this);

                // gmap运动
                if (googleServiceAvailability == ConnectionResult.SUCCESS ) {
                    if(!getResources().getConfiguration().locale.getCountry().equals("CN")
                            && !attribute.equals(String.valueOf(1))){
                        intent = new Intent(RunningHistoryActivity.this,
                                        RunningGMapDetailActivity.class);
                    }
                }

                // The list position indexes historyData directly, because getItem and getItemId
                // use that same position.
                RunningHistoryKeyInfoItem item = historyData.get(position);
                Bundle data = new Bundle();
                data.putString("running_id", item.running_id);
                data.putString("starttime", item.starttime);
                data.putLong("totaltime", item.totaltime);
                data.putLong("totaldistance", item.totaldistance);
                data.putLong("totalcalories", item.totalcalories);
                data.putInt("totalstep", item.totalstep);
                data.putLong("pace", item.pace);
                data.putInt("type", item.type);
                data.putString("uid", item.uid);
                data.putString("macid", item.macid);
                intent.putExtras(data);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads historyData, distanceUnit, weight and curDeviceType from the activity. Each row shows
     * one record, and rows flagged with a head also show the month header and month total.
     */
    class historyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return historyData.size();
        }

        @Override
        public Object getItem(int position) {
            return historyData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since records carry no numeric key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final ViewHolder holder;
            // Views are inflated only when none is recycled; the ViewHolder in the tag saves
            // repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.item_history_month,
                        null);
                holder.ll_head = view.findViewById(R.id.ll_head);
                holder.tv_item_month = view
                        .findViewById(R.id.tv_item_month);
                holder.tv_item_distance = view
                        .findViewById(R.id.tv_item_distance);
                holder.tv_date = view.findViewById(R.id.tv_date);
                holder.tv_speed = view
                        .findViewById(R.id.tv_history_speed);
                holder.tv_cal = view.findViewById(R.id.tv_history_cal);
                holder.tv_total_time = view.findViewById(R.id.tv_total_time);
                holder.tv_speed_unit = view.findViewById(R.id.tv_speed_unit);
                holder.ivType = view.findViewById(R.id.ivType);
                holder.tv_device= view.findViewById(R.id.tv_device);
                holder.tv_deviceGps= view.findViewById(R.id.tv_deviceGps);
                // These unit labels are set only on inflation; the branches below overwrite them
                // each time the record's distance is non-zero.
                switch (distanceUnit) {
                    case 0:
                        holder.tv_speed_unit.setText(getResources().getString(R.string.item_history_speed));
                        holder.tv_item_distance.setText("0.00 "+getResources().getString(R.string.item_history_distanceUnit));
                        break;
                    case 1:
                        holder.tv_speed_unit.setText(getResources().getString(R.string.item_history_speed_mail));
                        holder.tv_item_distance.setText("0.00 "+getResources().getString(R.string.distance_unit_mile));
                        break;
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // starttime is cut by fixed positions below (year 0–4, month 5–7, day 8–10, then up to
            // 16), so it must be at least 16 characters long.
            final RunningHistoryKeyInfoItem item = historyData.get(position);
            // A row with no distance shows the placeholder speed, also when the row is reused.
            holder.tv_speed.setText("00'00\"");
            // A header row shows the month title and the month total; a plain row shows only its
            // own distance.
            if (item.getbHasHead()) {
                holder.ll_head.setVisibility(View.VISIBLE);
                // Month characters "05" give 5, and getMonthDes is called with 4, so that lookup
                // is zero-based.
                int month_int = Integer.valueOf(item.starttime.substring(5, 7));
                String monthDes = getResources().getString(SysUtils.getMonthDes(month_int - 1));

                holder.tv_item_month.setText(String.format(
                        getResources().getString(R.string.item_history_head),
                        item.starttime.substring(0, 4), monthDes));
                // An app_Language value of "0" turns on the English day suffixes; other languages
                // append the item_history_date string after the day.
                String Language = getString(R.string.app_Language);
                // 如果是英语
                if (Language.equalsIgnoreCase("0")) {
                    // Only days 01, 02 and 03 get st, nd and rd; every other day, 21 and 22
                    // included, uses the item_history_date string.
                    String date = item.starttime.substring(8, 10);
                    if (date.equalsIgnoreCase("01")) {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + "st" + item.starttime.substring(10, 16));
                    } else if (date.equalsIgnoreCase("02")) {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + "nd" + item.starttime.substring(10, 16));
                    } else if (date.equalsIgnoreCase("03")) {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + "rd" + item.starttime.substring(10, 16));
                    } else {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + getString(R.string.item_history_date)
                                + item.starttime.substring(10, 16));
                    }
                } else {
                    holder.tv_date.setText(item.starttime.substring(8, 10)
                            + getString(R.string.item_history_date)
                            + item.starttime.substring(10, 16));
                }


                // In a header row, the distance label shows the month total from setHeadDistance,
                // not this record's own distance.
                switch (distanceUnit) {
                    // 公制
                    case 0:
                        // Distance is stored so that dividing by 1000 gives kilometres: 3000 shows
                        // as "3.00".
                        holder.tv_item_distance.setText(distanceFmt.format((item.getHeadDistance() * 1.0 / 1000.0))
                                + " " + getString(R.string.item_history_distanceUnit));
                        if (item.totaldistance != 0) {
                            // Both operands are long, so this divides as integers before it
                            // becomes double: totaltime 1800 and totaldistance 5000 give 1800000 /
                            // 5000 = 360, shown as 06'00".
                            double rspd = ((item.totaltime * 1000) / (item.totaldistance));
                            // KCT-type devices supply their own pace, which replaces the computed
                            // value.
                            if(SdkUtil.isKCTDevice(curDeviceType))rspd = (item.pace);
                            // Values under an hour show as minutes and seconds; from 3600 on,
                            // hours are added, so 3725 shows as 01H 02'05".
                            if (rspd < 3600) {
                                holder.tv_speed.setText(String.format("%1$02d'%2$02d\"",
                                        (int) (rspd / 60), (int) (rspd % 60)));
                            } else {
                                holder.tv_speed.setText(String.format(
                                        "%1$02dH %2$02d'%3$02d\"",
                                        (int) (rspd / (60 * 60)),
                                        (int) (rspd % 3600 / 60),
                                        (int) (rspd % 60)));
                            }

                            holder.tv_speed_unit.setText(R.string.item_history_speed);
                        }
                        break;
                    // 英制
                    case 1:
                        // The kilometre value is multiplied by KM2MILE to show miles.
                        holder.tv_item_distance.setText(distanceFmt.format((item.getHeadDistance() * 1.0 / 1000.0 * CommonAttributes.KM2MILE))
                                + " " + getString(R.string.distance_unit_mile));
                        if (item.totaldistance != 0) {
                            // Multiplying by the double KM2MILE makes this a floating-point
                            // division, unlike the metric case.
                            double rspd = (item.totaltime * 1000)
                                    / (item.totaldistance * CommonAttributes.KM2MILE);
                            // The device pace is divided by KM2MILE to convert it to the imperial
                            // unit.
                            if(SdkUtil.isKCTDevice(curDeviceType))rspd =(item.pace/ CommonAttributes.KM2MILE);
                            if (rspd < 3600) {
                                holder.tv_speed.setText(String.format(
                                        "%1$02d'%2$02d\"", (int) (rspd / 60),
                                        (int) (rspd % 60)));
                            } else {
                                holder.tv_speed.setText(String.format(
                                        "%1$02dH %2$02d'%3$02d\"",
                                        (int) (rspd / 3600),
                                        (int) (rspd % 3600 / 60),
                                        (int) (rspd % 60)));
                            }

                            holder.tv_speed_unit
                                    .setText(R.string.item_history_speed_mail);
                        }
                        break;
                }

                // The estimate is kilometres × weight × RUNNINGCALORIEQUOTE; for 5000 and weight
                // 65 it is 5 × 65 × the quote.
                double cal = (double) item.totaldistance / 1000 * (weight) * CommonAttributes.RUNNINGCALORIEQUOTE / 1;
                // KCT-type devices report calories, which are divided by 1000 and replace the
                // estimate.
                if(SdkUtil.isKCTDevice(curDeviceType) ){
                    cal = ((double)item.totalcalories)/1000;
                }
                holder.tv_cal.setText(caloriesFmt.format(cal));
                holder.tv_total_time.setText(DateUtil.getTime(item.totaltime));

            } else {
                // The header is hidden, because a recycled view may come from a header row.
                holder.ll_head.setVisibility(View.GONE);
                // A plain row shows its own distance; in miles the kilometre value is multiplied
                // by KM2MILE.
                holder.tv_item_distance
                        .setText(distanceFmt.format((item.totaldistance * 1.0 / 1000.0 * (distanceUnit == 1 ? CommonAttributes.KM2MILE : 1)))
                                + " " + getString(distanceUnit == 1 ? R.string.distance_unit_mile : R.string.item_history_distanceUnit));
                // 判断日期
                if (getString(R.string.app_Language).equalsIgnoreCase("0")) {
                    String date = item.starttime.substring(8, 10);
                    if (date.equalsIgnoreCase("01")) {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + "st" + item.starttime.substring(10, 16));
                    } else if (date.equalsIgnoreCase("02")) {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + "nd" + item.starttime.substring(10, 16));
                    } else if (date.equalsIgnoreCase("03")) {
                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + "rd" + item.starttime.substring(10, 16));
                    } else {

                        holder.tv_date.setText(item.starttime.substring(8, 10)
                                + getString(R.string.item_history_date)
                                + item.starttime.substring(10, 16));
                    }
                } else {
                    holder.tv_date.setText(item.starttime.substring(8, 10)
                            + getString(R.string.item_history_date)
                            + item.starttime.substring(10, 16));
                }

                // A zero distance leaves the placeholder speed set above, and this check also
                // prevents dividing by zero.
                if (item.totaldistance != 0) {
                    // 0为公制 1为英制
                    switch (distanceUnit) {
                        case 0:
                            // Same integer division as in the header branch, so sub-second parts
                            // are lost before the value becomes double.
                            double rspd = ((item.totaltime * 1000) / (item.totaldistance));
                            if(SdkUtil.isKCTDevice(curDeviceType))rspd = (item.pace);
                            if (rspd < 3600) {
                                holder.tv_speed.setText(String.format("%1$02d'%2$02d\"",
                                        (int) (rspd / 60), (int) (rspd % 60)));
                            } else {
                                holder.tv_speed.setText(String.format(
                                        "%1$02dH %2$02d'%3$02d\"",
                                        (int) (rspd / (60 * 60)),
                                        (int) (rspd % 3600 / 60),
                                        (int) (rspd % 60)));
                            }

                            holder.tv_speed_unit
                                    .setText(R.string.item_history_speed);
                            break;
                        case 1:
                            // Same imperial pace as in the header branch; for KCT-type devices the
                            // device pace divided by KM2MILE replaces it.
                            double rspd2 = (item.totaltime * 1000)
                                    / (item.totaldistance * CommonAttributes.KM2MILE);
                            if(SdkUtil.isKCTDevice(curDeviceType))rspd2 =(item.pace/ CommonAttributes.KM2MILE);
                            if (rspd2 < 3600) {
                                holder.tv_speed.setText(String.format(
                                        "%1$02d'%2$02d\"", (int) (rspd2 / 60),
                                        (int) (rspd2 % 60)));
                            } else {
                                holder.tv_speed.setText(String.format(
                                        "%1$02dH %2$02d'%3$02d\"", (int) (rspd2 / 3600),
                                        (int) (rspd2 % 3600 / 60),
                                        (int) (rspd2 % 60)));
                            }


                            holder.tv_speed_unit
                                    .setText(R.string.item_history_speed_mail);
                            break;
                    }
                }

                // Same calorie rule as in the header rows: a weight-based estimate, or the device
                // calories divided by 1000 for KCT-type devices.
                double cal = (double) item.totaldistance / 1000 * (weight) * CommonAttributes.RUNNINGCALORIEQUOTE / 1;
                if(SdkUtil.isKCTDevice(curDeviceType) ){
                    cal = ((double)item.totalcalories)/1000;
                }
                holder.tv_cal.setText(caloriesFmt.format(cal));
                holder.tv_total_time.setText(DateUtil.getTime(item.totaltime));
            }

            // Types with no case here, including 13, show no icon.
            holder.ivType.setImageDrawable(null);
            // Several type codes share one icon; the image was cleared before this switch so a
            // recycled row does not keep an old icon.
            switch (item.type){
                case 0:case 4: case 35: case 44: holder.ivType.setImageResource(R.drawable.icon_walking);break;
                case 1: case 5: case 36:case 40:case 41:case 42: holder.ivType.setImageResource(R.drawable.icon_running);break;
                case 2:case 6: case 37: holder.ivType.setImageResource(R.drawable.icon_bycicle);break;
                case 3: case 12: case 38: holder.ivType.setImageResource(R.drawable.icon_climbing);break;
                case 7: holder.ivType.setImageResource(R.drawable.icon_dancing_h);break;
                case 8: holder.ivType.setImageResource(R.drawable.icon_basketball_h);break;
                case 9: holder.ivType.setImageResource(R.drawable.icon_football_h);break;
                case 10: holder.ivType.setImageResource(R.drawable.icon_yoga_h);break;
                case 13: //其他
                    break;
                case 14: holder.ivType.setImageResource(R.drawable.icon_swim_h);break;
                case 17: holder.ivType.setImageResource(R.drawable.icon_ropeskipping_h);break;
                case 20: holder.ivType.setImageResource(R.drawable.icon_pingpong_h);break;
                case 21: holder.ivType.setImageResource(R.drawable.icon_badminton_h);break;
                case 22: case 39: holder.ivType.setImageResource(R.drawable.icon_treadmill_h);break;
                case 23: case 45: holder.ivType.setImageResource(R.drawable.icon_fitness_h);break;
                case 24: holder.ivType.setImageResource(R.drawable.icon_spinning_bike_h);break;
                case 25: holder.ivType.setImageResource(R.drawable.icon_tennis_h);break;
                case 26: holder.ivType.setImageResource(R.drawable.icon_volleyball_h);break;
                case 27: holder.ivType.setImageResource(R.drawable.icon_bowling_w);break;
                case 28: holder.ivType.setImageResource(R.drawable.icon_ski_h);break;
                case 29: holder.ivType.setImageResource(R.drawable.icon_skate_h);break;
                case 30: holder.ivType.setImageResource(R.drawable.icon_rock_climbing_h);break;
                case 31: case 43: holder.ivType.setImageResource(R.drawable.icon_flat_panel_support_h);break;
                case 32: holder.ivType.setImageResource(R.drawable.icon_aerobics_h);break;
                case 33: holder.ivType.setImageResource(R.drawable.icon_ryukyu_h);break;
                case 34: holder.ivType.setImageResource(R.drawable.icon_baseball_h);break;
            }

            // Types 4, 5, 6 and 12 show both indicators, types 0 to 3 show neither, and every
            // other type shows only tv_device.
            switch (item.type){
                case 4:
                case 5:
                case 6:
                case 12:holder.tv_device.setVisibility(View.VISIBLE);holder.tv_deviceGps.setVisibility(View.VISIBLE);break;
                case 0:
                case 1:
                case 2:
                case 3: holder.tv_device.setVisibility(View.GONE);holder.tv_deviceGps.setVisibility(View.GONE);break;
                // The default case is last and has nothing after it, so it needs no break.
                default:holder.tv_device.setVisibility(View.VISIBLE);holder.tv_deviceGps.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Holds the row's child views, found once at inflation and reused through the view tag.
     */
    private class ViewHolder {
        /**
         * All three are ImageViews; getView only shows or hides tv_device and tv_deviceGps, and
         * sets ivType's icon.
         */
        ImageView ivType,tv_device,tv_deviceGps;
        LinearLayout ll_head;
        TextView tv_item_month;
        TextView tv_date;
        TextView tv_cal;
        TextView tv_item_distance;
        TextView tv_speed;
        TextView tv_speed_unit;
        TextView tv_total_time;
    }

    @Override
    protected void onDestroy() {
        // Closes the helper that initDb opened; onCreate always runs initDb first, so it is not
        // null here.
        iBraceletplusHelper.close();
        super.onDestroy();
    }

    protected void initDb() {
        // Opens the "ibraceletplus.db" database at schema version 14, with no cursor factory.
        iBraceletplusHelper = new IBraceletplusSQLiteHelper(this,
                "ibraceletplus.db", null,
                14);
    }
}
