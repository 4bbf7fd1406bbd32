/*
 * Shows a sport summary screen. It counts the stored activity records for the current user and
 * band, shows their total distance, and fills two cards with the newest records. It also offers a
 * picker for the sport mode and buttons to start an activity or open the history. onCreateView
 * reads the distance unit and body weight, binds the views, then calls getRunningTimes, which
 * loads and sorts the records, passes each card's views to setHistory and stores the shown records
 * in item1 and item2 for the card taps; onResume runs getRunningTimes again. currentMode is set by
 * the picker and sent with the start intent, while the static curDeviceType, updated from the
 * saved band, decides whether setHistory uses device-supplied pace and calories.
 */
package com.evvivo.ibraceletplus.hamafit.theme.premier;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;
import com.evvivo.ibraceletplus.hamafit.BleFragmentActivity;
import com.evvivo.ibraceletplus.hamafit.CommonAttributes;
import com.evvivo.ibraceletplus.hamafit.IBraceletplusSQLiteHelper;
import com.evvivo.ibraceletplus.hamafit.R;
import com.evvivo.ibraceletplus.hamafit.RunningActivity;
import com.evvivo.ibraceletplus.hamafit.RunningDetailActivity;
import com.evvivo.ibraceletplus.hamafit.RunningGMapActivity;
import com.evvivo.ibraceletplus.hamafit.RunningHistoryActivity;
import com.evvivo.ibraceletplus.hamafit.utils.DateUtil;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.hamafit.utils.SdkUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import me.imid.view.PullScrollView;

public class PremierSportFragment extends Fragment implements OnClickListener {
    private PremierMainActivity mainActivity;
    private TextView sport_title;
    private TextView distance_unit;
    private TextView tv_running_times;
    private TextView tv_distance;
    private TextView tv_cal;
    private TextView tv_cal2;
    private ImageView iv_select_running;
    private TextView tv_select_running;
    private ImageView iv_select_bycicle;
    private TextView tv_select_bycicle;
    private ImageView iv_select_climbing;
    private TextView tv_select_climbing;
    private ImageView iv_select_walking;
    private TextView tv_select_walking;
    private LinearLayout ll_type_running;
    private LinearLayout ll_type_bycicle;
    private LinearLayout ll_type_climbing;
    private LinearLayout ll_type_walking;
    private LinearLayout ll_running_type;
    private ImageView iv_main_running_type;
    private TextView tv_main_running_type;
    /**
     * Selected sport mode, sent as the "mode" extra when an activity starts: refreshSelect_view
     * treats 0 as walking, 1 as running, 2 as bicycle and 3 as climbing, so any new mode needs a
     * branch there too.
     */
    private int currentMode = 1;
    private TextView tvStartRunning;

    private TextView tv_date;
    private TextView tv_date2;

    private TextView tv_speed;
    private TextView tv_speed2;

    private TextView tv_speed_unit;
    private TextView tv_speed_unit2;

    private TextView tv_total_time;
    private TextView tv_total_time2;

    private ImageView ivType;
    private ImageView ivType2;

    private ImageView tv_device;
    private ImageView tv_device2;
    private ImageView tv_deviceGps;
    private ImageView tv_deviceGps2;

    /**
     * Records behind the first and second history cards, set by getRunningTimes and read by
     * onClick.
     */
    private RunningHistoryKeyInfoItem item1;
    private RunningHistoryKeyInfoItem item2;

    /**
     * Distance unit read in onCreateView: 0 selects kilometre strings and maths, 1 selects mile,
     * and any other value leaves those texts as the layout sets them.
     */
    private int unit = 0;
    private View running_select_view;
    private Dialog dialog;
    private LinearLayout ll_history_record;
    private LinearLayout history_1_ll;
    private LinearLayout history_2_ll;

    private PullScrollView pullScrollView;
    private Handler handler;
    private ImageView arrowImg;
    private TextView tipsTxt;
    private TextView process_tv;

    /**
     * Both formats group thousands and keep exactly two decimals, so 1234.5 prints as "1,234.50"
     * and 0 as "0.00".
     */
    DecimalFormat distanceFmt = new DecimalFormat(",##0.00");
    DecimalFormat caloriesFmt = new DecimalFormat(",##0.00");
    /**
     * Body weight read once in onCreateView; setHistory multiplies it into the estimated calories.
     */
    private float weight;

    /**
     * Static, so it is shared by every instance; getRunningTimes overwrites it only when a band
     * address is saved, otherwise it keeps its last value, starting from "xMan".
     */
    public static String curDeviceType = "xMan";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // The activity is cast to PremierMainActivity, so this fragment must be hosted by that
        // activity or the cast throws.
        if (mainActivity == null) {
            mainActivity = (PremierMainActivity) getActivity();
        }
        View view = inflater.inflate(R.layout.fragment_sport_premier, container, false);
        // The stored unit is parsed with Integer.valueOf, so a stored value that is not a whole
        // number throws NumberFormatException here; when nothing is stored the default "0" gives
        // kilometres.
        unit = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "DistanceUnit",
                "0"));// 获取单位

        // Weight defaults to 65 when none is stored, and a value that does not parse as a float
        // throws.
        weight = Float.valueOf(IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "Weight",
                "65"));


        tvStartRunning = view.findViewById(R.id.tvStartRunning);
        ll_history_record = view.findViewById(R.id.ll_history_record);
        ll_running_type = view.findViewById(R.id.ll_running_type);


        iv_main_running_type = view.findViewById(R.id.iv_main_running_type);
        tv_main_running_type = view.findViewById(R.id.tv_main_running_type);


        tv_running_times = view.findViewById(R.id.tv_running_times);
        tv_distance = view.findViewById(R.id.tv_distance);

        sport_title = view.findViewById(R.id.sport_title);
        distance_unit = view.findViewById(R.id.distance_unit);

        tv_date = view.findViewById(R.id.tv_date);
        tv_date2 = view.findViewById(R.id.tv_date2);

        tv_speed = view.findViewById(R.id.tv_speed);
        tv_speed2 = view.findViewById(R.id.tv_speed2);

        tv_speed_unit = view.findViewById(R.id.tv_speed_unit);
        tv_speed_unit2 = view.findViewById(R.id.tv_speed_unit2);

        tv_cal = view.findViewById(R.id.tv_cal);
        tv_cal2 = view.findViewById(R.id.tv_cal2);

        tv_total_time = view.findViewById(R.id.tv_total_time);
        tv_total_time2 = view.findViewById(R.id.tv_total_time2);

        ivType = view.findViewById(R.id.ivType);
        ivType2 = view.findViewById(R.id.ivType2);

        tv_device = view.findViewById(R.id.tv_device);
        tv_deviceGps = view.findViewById(R.id.tv_deviceGps);

        tv_device2 = view.findViewById(R.id.tv_device2);
        tv_deviceGps2 = view.findViewById(R.id.tv_deviceGps2);

        // Both GPS icons start hidden; setHistory shows them only for the types that use them.
        tv_deviceGps.setVisibility(View.GONE);
        tv_deviceGps2.setVisibility(View.GONE);

        history_1_ll = view.findViewById(R.id.history_1_ll);
        history_2_ll = view.findViewById(R.id.history_2_ll);

        ll_running_type = view.findViewById(R.id.ll_running_type);

        // Every button and card shares this fragment as its listener, and onClick tells them apart
        // by view id.
        tvStartRunning.setOnClickListener(this);
        ll_history_record.setOnClickListener(this);
        ll_running_type.setOnClickListener(this);
        history_1_ll.setOnClickListener(this);
        history_2_ll.setOnClickListener(this);

        // getRunningTimes uses the views bound above and fills the history cards, so it must run
        // after every findViewById call.
        tv_running_times.setText(" " + getRunningTimes() + " ");

        // 运动单位
        switch (unit) {
            // Sets the distance title and the speed unit labels of both cards from the unit;
            // setHistory sets the same labels again for each card it fills.
            case 0: {
                sport_title.setText(getResources().getString(R.string.sport_sum_distance) + " (" + getResources().getString(R.string.distance_unit_km) + ")");
                tv_speed_unit.setText(R.string.item_history_speed);
                tv_speed_unit2.setText(R.string.item_history_speed);
            }
            break;
            case 1: {
                sport_title.setText(getResources().getString(R.string.sport_sum_distance) + " (" + getResources().getString(R.string.distance_unit_mile) + ")");
                tv_speed_unit.setText(R.string.item_history_speed_mail);
                tv_speed_unit2.setText(R.string.item_history_speed_mail);
            }
            break;
            default:
                break;
        }

        handler = new Handler();
        arrowImg = view.findViewById(R.id.head_arrowImageView);
        tipsTxt = view.findViewById(R.id.head_tipsTextView);
        process_tv = view.findViewById(R.id.process_tv);
        pullScrollView = view.findViewById(R.id.PullScrollView);
        // The pull header gets the arrow and tips views from this layout.
        pullScrollView.setParameter(arrowImg, tipsTxt);
        pullScrollView.setNopull(true);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies each field of the record into a bundle under fixed keys, which the detail screen
     * reads back, and opens it.
     */
    private void startActivityRunningHistoryDetail(RunningHistoryKeyInfoItem item) {
        // item1 and item2 are null unless the last getRunningTimes found one or two records, so
        // tapping an empty card does nothing.
        if (item == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), RunningDetailActivity.class);
        IBraceletplusSQLiteHelper.getRunningData(null, "where", "2");
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            intent = new Intent(getActivity(), RunningDetailActivity.class);
        }
        Bundle bundle = new Bundle();

        bundle.putString("running_id", item.running_id);
        bundle.putString("starttime", item.starttime);
        bundle.putLong("totaltime", item.totaltime);
        bundle.putLong("totaldistance", item.totaldistance);
        bundle.putLong("totalcalories", item.totalcalories);
        bundle.putLong("pace", item.pace);
        bundle.putInt("totalstep", item.totalstep);
        bundle.putInt("type", item.type);
        bundle.putString("uid", item.uid);
        bundle.putString("macid", item.macid);

        intent.putExtras(bundle);
        startActivity(intent);

    }

    @Override
    public void onClick(View v) {
        // Card taps pass the record stored for that card, the history row opens the full list, the
        // type row opens the picker, and the start button launches an activity in currentMode.
        switch (v.getId()) {
            case R.id.history_1_ll:
                startActivityRunningHistoryDetail(item1);
                break;
            case R.id.history_2_ll:
                startActivityRunningHistoryDetail(item2);
                break;
            case R.id.ll_history_record: {
                Intent intent = new Intent(getActivity(), RunningHistoryActivity.class);
                // The distance and unit are passed as the already formatted text on screen, so the
                // history screen gets exactly what is shown here, such as "12.35" and the unit
                // label.
                intent.putExtra("tv_distance", tv_distance.getText().toString());
                intent.putExtra("distance_unit", distance_unit.getText().toString());
                startActivity(intent);
            }
            break;

            case R.id.ll_running_type: {

                // Each tap inflates a new picker and rebinds the picker fields to it, so
                // refreshSelect_view always works on the view of the latest dialog.
                running_select_view = getActivity().getLayoutInflater().inflate(R.layout.running_type_select, null);

                ll_type_running = running_select_view.findViewById(R.id.ll_type_running);
                ll_type_bycicle = running_select_view.findViewById(R.id.ll_type_bycicle);
                ll_type_climbing = running_select_view.findViewById(R.id.ll_type_climbing);
                ll_type_walking = running_select_view.findViewById(R.id.ll_type_walking);

                tv_select_running = running_select_view.findViewById(R.id.tv_select_running);
                iv_select_running = running_select_view.findViewById(R.id.iv_select_running);
                tv_select_bycicle = running_select_view.findViewById(R.id.tv_select_bycicle);
                iv_select_bycicle = running_select_view.findViewById(R.id.iv_select_bycicle);
                tv_select_climbing = running_select_view.findViewById(R.id.tv_select_climbing);
                iv_select_climbing = running_select_view.findViewById(R.id.iv_select_climbing);
                tv_select_walking = running_select_view.findViewById(R.id.tv_select_walking);
                iv_select_walking = running_select_view.findViewById(R.id.iv_select_walking);

                // Marks the current mode before the picker is shown; at this point dialog still
                // holds the previous picker, or null on first open, so the new dialog is not
                // closed by this call.
                refreshSelect_view();
                ll_type_running.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {

                        // Each option stores its mode and calls refreshSelect_view, which also
                        // dismisses the dialog, so one tap both picks the mode and closes the
                        // picker.
                        currentMode = 1;
                        refreshSelect_view();
                    }
                });
                ll_type_bycicle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        currentMode = 2;
                        refreshSelect_view();
                    }
                });
                ll_type_climbing.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        currentMode = 3;
                        refreshSelect_view();
                    }
                });
                ll_type_walking.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        currentMode = 0;
                        refreshSelect_view();
                    }
                });

                // The dialog has no title and holds only the inflated picker view.
                dialog = new Dialog(getActivity());
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics); // 获取屏幕的宽高
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题

                dialog.setContentView(running_select_view);
                dialog.show();
            }
            break;
            case R.id.tvStartRunning: {

                // Without Google Play services the map-less running screen is used
                Intent intent = new Intent(getActivity(), RunningGMapActivity.class);
                IBraceletplusSQLiteHelper.getRunningData(null, "where", "2");
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
                    intent = new Intent(getActivity(), RunningActivity.class);
                }

                Bundle bundle = new Bundle();
                // The chosen mode goes under the "mode" key; with no pick made it is the default
                // 1.
                bundle.putInt("mode", currentMode);
                intent.putExtras(bundle);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    /**
     * For each of the four modes, paints its picker icon and label blue when it is the current
     * mode and grey otherwise, and copies the icon and text of the current mode to the main type
     * row. With currentMode 2, only the bicycle option turns blue and the main row shows the
     * bicycle icon and text.
     */
    private void refreshSelect_view() {
        if (currentMode == 1) {
            iv_select_running.setImageResource(R.drawable.gps_running_blue);
            tv_select_running.setTextColor(getResources().getColor(R.color.text_blue));

            iv_main_running_type.setImageResource(R.drawable.icon_running);
            tv_main_running_type.setText(getResources().getString(R.string.running_type_running));

        } else {
            iv_select_running.setImageResource(R.drawable.gps_running_grey);
            tv_select_running.setTextColor(getResources().getColor(R.color.text_grey_9));
        }

        if (currentMode == 2) {
            iv_select_bycicle.setImageResource(R.drawable.gps_bycicle_blue);
            tv_select_bycicle.setTextColor(getResources().getColor(R.color.text_blue));

            iv_main_running_type.setImageResource(R.drawable.icon_bycicle);
            tv_main_running_type.setText(getResources().getString(R.string.running_type_bycicle));

        } else {
            iv_select_bycicle.setImageResource(R.drawable.gps_bycicle_grey);
            tv_select_bycicle.setTextColor(getResources().getColor(R.color.text_grey_9));
        }

        if (currentMode == 3) {
            iv_select_climbing.setImageResource(R.drawable.gps_climbing_blue);
            tv_select_climbing.setTextColor(getResources().getColor(R.color.text_blue));

            iv_main_running_type.setImageResource(R.drawable.icon_climbing);
            tv_main_running_type.setText(getResources().getString(R.string.running_type_climbing));

        } else {
            iv_select_climbing.setImageResource(R.drawable.gps_climbing_grey);
            tv_select_climbing.setTextColor(getResources().getColor(R.color.text_grey_9));
        }
        if (currentMode == 0) {
            iv_select_walking.setImageResource(R.drawable.gps_walking_blue);
            tv_select_walking.setTextColor(getResources().getColor(R.color.text_blue));

            iv_main_running_type.setImageResource(R.drawable.icon_walking);
            tv_main_running_type.setText(getResources().getString(R.string.running_type_walking));

        } else {
            iv_select_walking.setImageResource(R.drawable.gps_walking_grey);
            tv_select_walking.setTextColor(getResources().getColor(R.color.text_grey_9));
        }

        // Closes the picker so a selection takes effect with one tap.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records are loaded again on each resume, so the count, total and cards show records
        // saved while this screen was not in front.
        if (tv_distance != null && tv_running_times != null) {
            tv_running_times.setText(" " + getRunningTimes() + " ");
        }
    }

    /**
     * Loads every record for the saved user id and band address, sums their distances, fills the
     * two cards and the total distance, and returns the record count as text for the counter.
     */
    private String getRunningTimes() {

        // When no user id is stored the empty default is passed to the query.
        String uid = IBraceletplusSQLiteHelper.getRunningData(BleFragmentActivity.iBraceletplusHelper, "userid", "");
        String macAddress = "";
        BleDeviceItem bleDeviceItem = IBraceletplusSQLiteHelper.getBleDeviceInfo(BleFragmentActivity.iBraceletplusHelper);
        // The band address is stored with colons but queried without them, so "AA:BB:CC" becomes
        // "AABBCC"; with no saved address the empty string is used.
        if (bleDeviceItem.getBleDeviceAddress() != null) {
            macAddress = bleDeviceItem.getBleDeviceAddress().replaceAll(":", "");
            curDeviceType = bleDeviceItem.getType();
        }

        // The type list is passed empty to the query.
        ArrayList<Integer> typeList = new ArrayList<Integer>();
        RunningHistoryKeyInfos runningHistoryKeyinfos = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(
                BleFragmentActivity.iBraceletplusHelper, typeList, macAddress, uid);
        ArrayList<RunningHistoryKeyInfoItem> runningHistoryKeyInfoItemList = new ArrayList<RunningHistoryKeyInfoItem>();
        HashMap<String, RunningHistoryKeyInfoItem> hashMap = runningHistoryKeyinfos.getAllItem();
        hashMap.entrySet().iterator();
        Object keys[] = hashMap.keySet().toArray();
        // Keys are sorted in natural String order before use, since HashMap iteration order is not
        // defined.
        Arrays.sort(keys);
        float sum_distance = 0;
        for (Object key : keys) {

            RunningHistoryKeyInfoItem item = hashMap.get(key);
            // Inserting each record at index 0 reverses the ascending key order, so for keys "a",
            // "b", "c" the list becomes c, b, a and the first card shows the largest key.
            runningHistoryKeyInfoItemList.add(0, item);

            // The sum is kept as a float and each record's distance is cast to float before it is
            // added.
            sum_distance = sum_distance + (float) item.totaldistance;
        }

        // A card without a record is hidden, and its item is null, so it opens nothing.
        item1 = null;
        item2 = null;
        // With zero records both cards are hidden, with one only the first shows, and with two or
        // more both show; INVISIBLE keeps their layout space.
        history_1_ll.setVisibility(runningHistoryKeyInfoItemList.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        history_2_ll.setVisibility(runningHistoryKeyInfoItemList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
        if (runningHistoryKeyInfoItemList.size() == 0) {
            tv_deviceGps.setVisibility(View.GONE);
            tv_deviceGps2.setVisibility(View.GONE);

        } else if (runningHistoryKeyInfoItemList.size() == 1) {
            // setHistory receives the first card's own views, so the same method serves both
            // cards.
            RunningHistoryKeyInfoItem first = runningHistoryKeyInfoItemList.get(0);
            setHistory(first, ivType, tv_date, tv_speed, tv_speed_unit, tv_cal, tv_total_time, tv_device, tv_deviceGps);
            item1 = first;
        } else {

            // Only the first two records are shown even when more exist; the count still includes
            // every record.
            RunningHistoryKeyInfoItem first = runningHistoryKeyInfoItemList.get(0);
            setHistory(first, ivType, tv_date, tv_speed, tv_speed_unit, tv_cal, tv_total_time, tv_device, tv_deviceGps);
            item1 = first;

            RunningHistoryKeyInfoItem second = runningHistoryKeyInfoItemList.get(1);
            setHistory(second, ivType2, tv_date2, tv_speed2, tv_speed_unit2, tv_cal2, tv_total_time2, tv_device2, tv_deviceGps2);
            item2 = second;


        }

        // Sets the kilometre figure first; the switch below writes it again for units 0 and 1, so
        // only another unit value keeps this text.
        tv_distance.setText(distanceFmt.format((sum_distance * 1.0) / 1000));
        sum_distance = sum_distance * 1.0f;

        switch (unit) {
            case 0: {
                // Stored distances are divided by 1000 for display, so a sum of 1234567 shows as
                // "1,234.57".
                tv_distance.setText(distanceFmt.format((sum_distance * 1.0) / 1000));
                distance_unit.setText(getResources().getString(R.string.item_history_distanceUnit));
            }
            break;
            case 1: {
                // For miles the same kilometre figure is multiplied by CommonAttributes.KM2MILE
                // before formatting.
                tv_distance.setText(distanceFmt.format(((sum_distance * 1.0) * CommonAttributes.KM2MILE) / 1000));
                distance_unit.setText(getResources().getString(R.string.distance_unit_mile));
            }
            break;
            default:
                break;
        }

        // The count returned is the number of records loaded, not the number shown in cards.
        return runningHistoryKeyInfoItemList.size() + "";
    }

    /**
     * Fills one history card from a record: the type icon, which device icons show, the date, the
     * pace or speed, the calories and the total time.
     */
    private void setHistory(RunningHistoryKeyInfoItem history,
                            ImageView ivType, TextView tv_date, TextView tv_speed, TextView tv_speed_unit, TextView tv_cal, TextView tv_total_time, ImageView tv_device,
                            ImageView tv_deviceGps) {
        // Picks the white icon for the record type; several types share an icon, and a type with
        // no case here (such as 11 or 13) leaves the view's current background in place.
        switch (history.type) {
            case 0:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_walking_w));
                break;
            case 1:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_running_w));
                break;
            case 2:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_bycicle_w));
                break;
            case 3:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_climbing_w));
                break;
            case 4:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_walking_w));
                break;
            case 5:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_running_w));
                break;
            case 6:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_bycicle_w));
                break;
            case 7:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_dancing_w));
                break;
            case 8:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_basketball_w));
                break;
            case 9:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_football_w));
                break;
            case 10:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_yoga_w));
                break;
            case 12:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_climbing_w));
                break;
            case 14:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_swim_w));
                break;
            case 17:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_ropeskipping_w));
                break;
            case 20:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_pingpong_w));
                break;
            case 21:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_badminton_w));
                break;
            case 22:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_treadmill_w));
                break;
            case 23:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_fitness_w));
                break;
            case 24:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_spinning_bike_w));
                break;
            case 25:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_tennis_w));
                break;
            case 26:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_volleyball_w));
                break;
            case 27:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_bowling_w));
                break;
            case 28:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_ski_w));
                break;
            case 29:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_skate_w));
                break;
            case 30:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_rock_climbing_w));
                break;
            case 31:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_flat_panel_support_w));
                break;
            case 32:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_aerobics_w));
                break;
            case 33:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_ryukyu_w));
                break;
            case 34:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_baseball_w));
                break;
            case 35:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_walking_w));
                break;
            case 36:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_running_w));
                break;
            case 37:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_bycicle_w));
                break;
            case 38:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_climbing_w));
                break;
            case 39:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_treadmill_w));
                break;
            case 40:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_running_w));
                break;
            case 41:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_running_w));
                break;
            case 42:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_running_w));
                break;
            case 43:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_flat_panel_support_w));
                break;
            case 44:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_walking_w));
                break;
            case 45:
                ivType.setBackground(getResources().getDrawable(R.drawable.icon_fitness_w));
                break;

            default:
                break;
        }
        // Types 0 to 3 hide both device icons, types 4, 5, 6 and 12 show both the device and GPS
        // icons, and every other type shows the device icon only.
        switch (history.type) {
            case 0:
            case 1:
            case 2:
            case 3:
                tv_device.setVisibility(View.GONE);
                tv_deviceGps.setVisibility(View.GONE);
                break;
            case 4:
            case 5:
            case 6:
            case 12:
                tv_device.setVisibility(View.VISIBLE);
                tv_deviceGps.setVisibility(View.VISIBLE);

                break;
            default:
                tv_device.setVisibility(View.VISIBLE);
                tv_deviceGps.setVisibility(View.GONE);
                break;
        }
        ivType.setVisibility(View.VISIBLE);
        // The date needs a starttime of at least 16 characters, or substring throws; only when
        // app_Language is "0" does the day get an st, nd or rd suffix.
        if (getString(R.string.app_Language).equalsIgnoreCase("0")) {

            // Characters 8–10 are the two-digit day, and 10–16 the text that follows it. Days
            // 01, 21 and 31 get st, 02 and 22 nd, 03 and 23 rd. Every other day uses the
            // item_history_date string.
            if (history.starttime.substring(8, 10).matches("01|21|31")) {
                tv_date.setText(history.starttime.substring(8, 10) + "st" + history.starttime.substring(10, 16));
            } else if (history.starttime.substring(8, 10).matches("02|22")) {
                tv_date.setText(history.starttime.substring(8, 10) + "nd" + history.starttime.substring(10, 16));
            } else if (history.starttime.substring(8, 10).matches("03|23")) {
                tv_date.setText(history.starttime.substring(8, 10) + "rd" + history.starttime.substring(10, 16));
            } else {
                tv_date.setText(history.starttime.substring(8, 10) + getString(R.string.item_history_date) + history.starttime.substring(10, 16));
            }
        } else {
            tv_date.setText(history.starttime.substring(8, 10) + getString(R.string.item_history_date) + history.starttime.substring(10, 16));
        }

        // 运动单位
        switch (unit) {
            // The value shown is time per distance unit, built by integer division of totaltime
            // times 1000 by totaldistance and split into minutes and seconds; a zero distance
            // skips the division and shows 00'00".
            case 0: {
                if (history.totaldistance != 0) {
                    // Both operands are integral, so the result is truncated before it becomes a
                    // double; totaltime 1500 and totaldistance 5000 give 1500000 / 5000 = 300.
                    double showSpeed = ((history.totaltime * 1000) / history.totaldistance);
                    // Devices matched by SdkUtil.isKCTDevice supply their own pace, which replaces
                    // the computed value.
                    if (SdkUtil.isKCTDevice(curDeviceType)) {
                        showSpeed = history.pace;
                    }
                    // Under 3600 the value prints as minutes and seconds, so 300 becomes 05'00";
                    // from 3600 up an hour part is added, so 3725 becomes 01H 02'05".
                    if (showSpeed < 60 * 60) {

                        tv_speed.setText(String.format("%1$02d'%2$02d" + "\"", (int) (showSpeed / 60), (int) (showSpeed % 60)));
                    } else {
                        tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d" + "\"", (int) (showSpeed / 60 / 60),
                                (int) ((showSpeed % (60 * 60)) / 60), (int) (showSpeed % 60)));
                    }
                    tv_speed_unit.setText(R.string.item_history_speed);
                } else {
                    tv_speed.setText("00'00\"");
                }


            }
            break;
            case 1: {
                if (history.totaldistance != 0) {
                    // For miles the distance is scaled by CommonAttributes.KM2MILE before
                    // dividing, and the formatting below is the same as for kilometres.
                    double showSpeed = ((history.totaltime * 1000) / (history.totaldistance * CommonAttributes.KM2MILE));
                    if (SdkUtil.isKCTDevice(curDeviceType)) {
                        // A device-supplied pace is divided by CommonAttributes.KM2MILE to turn it
                        // into the mile value.
                        showSpeed = history.pace / CommonAttributes.KM2MILE;
                    }
                    if (showSpeed < 60 * 60) {
                        tv_speed.setText(String.format("%1$02d'%2$02d" + "\"", (int) (showSpeed / 60), (int) (showSpeed % 60)));
                    } else {
                        tv_speed.setText(String.format("%1$02dH %2$02d'%3$02d" + "\"", (int) (showSpeed / 60 / 60),
                                (int) ((showSpeed % (60 * 60)) / 60), (int) (showSpeed % 60)));
                    }
                    tv_speed_unit.setText(R.string.item_history_speed_mail);
                } else {
                    tv_speed.setText("00'00\"");
                }

            }
            break;
            default:
                break;
        }

        // The estimate is kilometres times body weight times CommonAttributes.RUNNINGCALORIEQUOTE;
        // with 5000 stored distance and weight 65 it is 5 × 65 = 325 times that factor.
        double js_cal = ((history.totaldistance / 1000.0) * weight * CommonAttributes.RUNNINGCALORIEQUOTE) / 1.0;
        if (SdkUtil.isKCTDevice(curDeviceType)) {
            // Devices matched by SdkUtil.isKCTDevice supply totalcalories, which is divided by
            // 1000 and shown instead of the estimate.
            js_cal = history.totalcalories / 1000.0;
        }
        tv_cal.setText(caloriesFmt.format(js_cal));

        // DateUtil.getTime formats the record's total time for the card.
        tv_total_time.setText(DateUtil.getTime(history.totaltime));
    }
}
