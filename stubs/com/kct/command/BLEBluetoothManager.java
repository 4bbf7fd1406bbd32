// Stand-in for the band vendor's SDK (the band is a device): the command packers. Each returns a
// KCTBluetoothCommand frame: the command's id (the number given on each method), isOK true, and
// the arguments in order. A Context argument is not sent; what the command takes from the phone
// is sent in its place (the time in milliseconds, the language). A Date is sent as its
// milliseconds, a Location as latitude, longitude, altitude and time.
package com.kct.command;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BLEBluetoothManager {

    private static String language() {
        return Locale.getDefault().getLanguage();
    }

    /** 1: set the band's clock (now, in milliseconds). */
    public static byte[] BLE_COMMAND_a2d_settime_pack(Context context) {
        return KCTBluetoothCommand.frame(1, true, System.currentTimeMillis());
    }

    /** 2: set an MTK band's clock (now, in milliseconds). */
    public static byte[] BLE_COMMAND_a2d_sendMTKTime_pack(Context context) {
        return KCTBluetoothCommand.frame(2, true, System.currentTimeMillis());
    }

    /** 3: ask an MTK band for one sport record. */
    public static byte[] BLE_COMMAND_a2d_sendMTKSportData_pack(int sportIndex) {
        return KCTBluetoothCommand.frame(3, true, sportIndex);
    }

    /** 4: acknowledge one packet of an MTK sport record. */
    public static byte[] BLE_COMMAND_a2d_retMTKSportData_pack(int packSum, int packIndex, int sportIndex) {
        return KCTBluetoothCommand.frame(4, true, packSum, packIndex, sportIndex);
    }

    /** 5: answer an MTK band's camera request. */
    public static byte[] BLE_COMMAND_a2d_retMTKCamera_pack(boolean enable) {
        return KCTBluetoothCommand.frame(5, true, enable);
    }

    /** 6: tell the band about the phone-located sport that ended. */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellSportInfo_pack(Date start, int value1, int value2) {
        return KCTBluetoothCommand.frame(6, true, start.getTime(), value1, value2);
    }

    /** 7: show a notification on the band. */
    public static byte[] BLE_COMMAND_a2d_sendNotificationData_pack(int messageId, String message) {
        return KCTBluetoothCommand.frame(7, true, messageId, message);
    }

    /** 8: send the phone's system settings (its language). */
    public static byte[] BLE_COMMAND_a2d_setSystemData_pack(Context context) {
        return KCTBluetoothCommand.frame(8, true, language());
    }

    /** 9: send the phone's language to an MTK band. */
    public static byte[] BLE_COMMAND_a2d_sendMTKLanguage_pack() {
        return KCTBluetoothCommand.frame(9, true, language());
    }

    /** 10: automatic heart-rate test (enable, startHour, startMin, endHour, endMin, interval). */
    public static byte[] BLE_COMMAND_a2d_setAutoHeartData_pack(HashMap<String, Object> map) {
        return KCTBluetoothCommand.frame(10, true, map);
    }

    /** 11: automatic heart-rate test on an MTK band. */
    public static byte[] BLE_COMMAND_a2d_sendMTKAutoHeart_pack(boolean enable, int startHour, int startMin,
            int endHour, int endMin, int interval) {
        return KCTBluetoothCommand.frame(11, true, enable, startHour, startMin, endHour, endMin, interval);
    }

    /** 12: wrist gesture settings. */
    public static byte[] BLE_COMMAND_a2d_setGestureData_pack(int hand, boolean lightUp, boolean brightScreen) {
        return KCTBluetoothCommand.frame(12, true, hand, lightUp, brightScreen);
    }

    /** 13: function switches of an MTK band. */
    public static byte[] BLE_COMMAND_a2d_sendMTKFunction_pack(boolean function1, boolean function2,
            boolean function3, boolean function4, boolean function5) {
        return KCTBluetoothCommand.frame(13, true, function1, function2, function3, function4, function5);
    }

    /** 14: factory reset. */
    public static byte[] BLE_COMMAND_a2d_sendReset_pack() {
        return KCTBluetoothCommand.frame(14, true);
    }

    /** 15: ask for the battery level. */
    public static byte[] BLE_COMMAND_a2d_getBatteryStatus_pack() {
        return KCTBluetoothCommand.frame(15, true);
    }

    /** 16: ask for real-time data (2 heart rate, 3 steps). */
    public static byte[] BLE_COMMAND_a2d_synRealData_pack(int kind) {
        return KCTBluetoothCommand.frame(16, true, kind);
    }

    /** 17: ask an MTK band for today's running totals. */
    public static byte[] BLE_COMMAND_a2d_sendMTKCurrentAllRun_pack() {
        return KCTBluetoothCommand.frame(17, true);
    }

    /** 18: ask an MTK band for its heart-rate records. */
    public static byte[] BLE_COMMAND_a2d_sendMTKHeart_pack() {
        return KCTBluetoothCommand.frame(18, true);
    }

    /** 19: ask for history since start, "yyyy-MM-dd-HH-mm-ss" (1 sleep, 2 heart, 3 steps, 4 sport). */
    public static byte[] BLE_COMMAND_a2d_synData_pack(int kind, String start) {
        return KCTBluetoothCommand.frame(19, true, kind, start);
    }

    /** 20: ask an MTK band for its step records. */
    public static byte[] BLE_COMMAND_a2d_sendMTKBurstRun_pack() {
        return KCTBluetoothCommand.frame(20, true);
    }

    /** 21: ask an MTK band for its sleep records. */
    public static byte[] BLE_COMMAND_a2d_sendMTKBurstSleep_pack() {
        return KCTBluetoothCommand.frame(21, true);
    }

    /** 22: ask an MTK band for the indexes of its sport records. */
    public static byte[] BLE_COMMAND_a2d_sendMTKSportIndex_pack() {
        return KCTBluetoothCommand.frame(22, true);
    }

    /** 23: alarm clocks (each: enable, hour, minute, repeat, type). */
    public static byte[] BLE_COMMAND_a2d_setAlarmClock_pack(ArrayList<HashMap<String, Object>> clocks) {
        return KCTBluetoothCommand.frame(23, true, clocks);
    }

    /** 24: drink reminder (enable, startHour, startMin, endHour, endMin, repeat, interval). */
    public static byte[] BLE_COMMAND_a2d_setDrink_pack(HashMap<String, Object> map) {
        return KCTBluetoothCommand.frame(24, true, map);
    }

    /** 25: sedentary reminder (enable, start, end, time, threshold, repeat). */
    public static byte[] BLE_COMMAND_a2d_setSedentary_pack(HashMap<String, Object> map) {
        return KCTBluetoothCommand.frame(25, true, map);
    }

    /** 26: do-not-disturb window (enable, startHour, startMin, endHour, endMin). */
    public static byte[] BLE_COMMAND_a2d_setDisturb_pack(HashMap<String, Object> map) {
        return KCTBluetoothCommand.frame(26, true, map);
    }

    /** 27: units. */
    public static byte[] BLE_COMMAND_a2d_setUnit_pack(int distanceUnit, int otherUnit) {
        return KCTBluetoothCommand.frame(27, true, distanceUnit, otherUnit);
    }

    /** 28: units of an MTK band. */
    public static byte[] BLE_COMMAND_a2d_sendMTKUnit_pack(int distanceUnit, int otherUnit) {
        return KCTBluetoothCommand.frame(28, true, distanceUnit, otherUnit);
    }

    /** 29: the wearer's profile (sex, weight, height, age, goal). */
    public static byte[] BLE_COMMAND_a2d_setInformation_pack(Context context, HashMap<String, Object> map) {
        return KCTBluetoothCommand.frame(29, true, map);
    }

    /** 30: the wearer's profile for an MTK band. */
    public static byte[] BLE_COMMAND_a2d_sendMTKSynUserInfo_pack(Context context, int value1, int value2,
            int value3, int value4) {
        return KCTBluetoothCommand.frame(30, true, value1, value2, value3, value4);
    }

    /** 31: ask for the firmware information. */
    public static byte[] BLE_COMMAND_a2d_getFirmwareData_pack() {
        return KCTBluetoothCommand.frame(31, true);
    }

    /** 32: ask an MTK band for its configuration. */
    public static byte[] BLE_COMMAND_a2d_sendMTKConfig_pack() {
        return KCTBluetoothCommand.frame(32, true);
    }

    /** 33: ask the band to enter firmware update. */
    public static byte[] BLE_COMMAND_a2d_sendFirmwareUpdate_pack() {
        return KCTBluetoothCommand.frame(33, true);
    }

    /** 34: answer the band's request for phone location (0 granted, 2 refused). */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnAnswerRequire_pack(int transactionId, int code) {
        return KCTBluetoothCommand.frame(34, true, transactionId, code);
    }

    /** 35: one phone location for the band. */
    public static byte[] BLE_COMMAND_a2d_GPSInterconnTellLocation_pack(int transactionId, Location location) {
        return KCTBluetoothCommand.frame(35, true, transactionId, location.getLatitude(),
                location.getLongitude(), location.getAltitude(), location.getTime());
    }

    /** 36: make the band ring or vibrate. */
    public static byte[] BLE_COMMAND_a2d_findDevice_pack() {
        return KCTBluetoothCommand.frame(36, true);
    }

    /** 37: make an MTK band ring or vibrate. */
    public static byte[] BLE_COMMAND_a2d_sendMTKFindDevice_pack(byte mode) {
        return KCTBluetoothCommand.frame(37, true, mode);
    }

    /** 38: start (true) or stop a blood pressure measurement on an MTK band; it answers 25 (date, high, low). */
    public static byte[] BLE_COMMAND_a2d_sendMTKBloodPressure_pack(boolean start) {
        return KCTBluetoothCommand.frame(38, true, start);
    }

    /** 39: start (true) or stop an oxygen saturation measurement on an MTK band; it answers 26 (date, percent). */
    public static byte[] BLE_COMMAND_a2d_sendMTKOxygen_pack(boolean start) {
        return KCTBluetoothCommand.frame(39, true, start);
    }

    /**
     * 40: start (true) or stop a body temperature measurement; the band answers 17957632 (degrees as a double,
     * epoch seconds, mode 0 manual, surface and ambient degrees or null).
     */
    public static byte[] BLE_COMMAND_a2d_measureBodyTemperature_pack(boolean start) {
        return KCTBluetoothCommand.frame(40, true, start);
    }
}
