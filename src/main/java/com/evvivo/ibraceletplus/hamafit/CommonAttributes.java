/*
 * Holds the app-wide constants: the log switch, the DFU-mode band name, unit and calorie factors,
 * and the package names used to pick which notifications go to the band. NORDIC_OTA_NAME is the
 * only one that is not final, so its value can change while the app runs.
 */
package com.evvivo.ibraceletplus.hamafit;

public class CommonAttributes {
	// 1: the log helpers also append their lines to a file on the SD card
	public static final int SAVE_LOG = 1;
	// the name a band advertises in DFU mode; OtaActivity replaces it with the name it finds
	public static String NORDIC_OTA_NAME = "DfuTarg";
	// miles in a kilometre
	public static final double KM2MILE = 0.621371;
	// kcal burnt per km run and kg of body weight
	public static final double RUNNINGCALORIEQUOTE = 1.036;

	// packages of the apps whose notifications can be forwarded to the band
	public static final String NOTIFICATION_PACKAGE_WECHAT = "com.tencent.mm";
	public static final String NOTIFICATION_PACKAGE_MOBILEQQ = "com.tencent.mobileqq";
	public static final String NOTIFICATION_PACKAGE_FACEBOOK = "com.facebook.katana";
	public static final String NOTIFICATION_PACKAGE_EMAIL = "com.google.android.gm";
	public static final String NOTIFICATION_PACKAGE_TWITTER = "com.twitter.android";
	public static final String NOTIFICATION_PACKAGE_SKYPE = "com.skype.raider";
	public static final String NOTIFICATION_PACKAGE_SKYPE2 = "com.skype.m2";
	public static final String NOTIFICATION_PACKAGE_LINE = "jp.naver.line.android";
	public static final String NOTIFICATION_PACKAGE_WHATSAPP = "com.whatsapp";
	public static final String NOTIFICATION_PACKAGE_INSTAGRAM = "com.instagram.android";
	public static final String NOTIFICATION_PACKAGE_LINKEDIN = "com.linkedin.android";
	public static final String NOTIFICATION_PACKAGE_SNAPCHAT = "com.snapchat.android";
}
