/*
 * Static helpers with one piece of shared state, the isNeedUpdateFw flag. They serve three jobs:
 * the fixed fields and ids sent to the cloud, reads of phone state (network, location, contacts,
 * SIM, Android id), and conversions between band, database and screen values. File helpers work
 * under the external storage root. writeTxtToFile relies on createSDCardDir and does nothing when
 * the directory can't be made. Most phone lookups turn a missing service or value into "" or false
 * instead of throwing.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evvivo.ibraceletplus.hamafit.R;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Phone, file and format helpers shared by the screens and the band service.
 */
public class SysUtils {
	/** Set when the link drops, cleared once the new-firmware dialog was shown: gates the HTTP firmware check. */
	public static boolean isNeedUpdateFw = true;

	/** KCT message type for each of the app's notification ids (0 call ... 12 Snapchat, 13 hang-up, 14 answered). */
	private static final int[] KCT_NOTIFY_IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14 };
	/** The KCT message type of any other app. */
	private static final int KCT_NOTIFY_OTHER = 0;

	private static final int[] MONTH_NAMES = { R.string.month_january, R.string.month_february, R.string.month_march,
			R.string.month_april, R.string.month_may, R.string.month_june, R.string.month_july, R.string.month_august,
			R.string.month_september, R.string.month_october, R.string.month_november, R.string.month_december };

	/** Protocol version sent as "version" in every request to the cloud. */
	public static String getApiVersion() {
		return "1.0";
	}

	/** Vendor id sent as "vid" in every request to the cloud. */
	public static String getVID() {
		return "000001";
	}

	/**
	 * Makes the directory rel under the external storage, for example "/hamafit/firmware", and
	 * returns its path (external storage path + rel), or "" when it can't be made.
	 */
	public static String createSDCardDir(String rel) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + rel;
		File dir = new File(path);
		dir.mkdirs();
		// mkdirs returns false when the directory already exists, so success is judged by
		// isDirectory afterwards.
		return dir.isDirectory() ? path : "";
	}

	public static boolean deleteFile(String path) {
		// Returns false when the file is missing or can't be removed; a missing file throws
		// nothing.
		return new File(path).delete();
	}

	/** Appends one time-stamped line to the file fileName in the external directory dir. */
	public static void writeTxtToFile(String content, String dir, String fileName) {
		// If the directory can't be made, the line is dropped silently, so crash logging never
		// throws from here.
		String path = createSDCardDir(dir);
		if (path.length() == 0) {
			return;
		}
		// Locale.US keeps the digits of the time stamp ASCII whatever the phone's language.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		try {
			// The second argument, true, opens the file for appending, and the first write creates
			// the file.
			FileWriter writer = new FileWriter(new File(path, fileName), true);
			writer.write(time + " " + content + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The address a band takes in DFU mode: mac plus delta, with the carry running into the
	 * higher bytes, for example "AA:BB:CC:DD:EE:FF" + 1 gives "AA:BB:CC:DD:EF:00".
	 */
	public static String calcNewDeviceAddress(String mac, int delta) {
		// Parsing throws NumberFormatException for text that is not hex. The 48-bit mask makes the
		// sum wrap: FF:FF:FF:FF:FF:FF plus 1 gives 00:00:00:00:00:00, and 00:00:00:00:00:00 minus
		// 1 gives FF:FF:FF:FF:FF:FF.
		long value = (Long.parseLong(mac.replace(":", ""), 16) + delta) & 0xFFFFFFFFFFFFL;
		StringBuilder sb = new StringBuilder();
		// Shifts of 40, 32, 24, 16, 8 and 0 take the six bytes from high to low, with a colon
		// after each byte but the last.
		for (int shift = 40; shift >= 0; shift -= 8) {
			sb.append(String.format("%02X", (value >> shift) & 0xFF));
			if (shift > 0) {
				sb.append(':');
			}
		}
		return sb.toString();
	}

	/** The bytes as upper-case hex pairs separated by spaces, for logs. */
	public static String printHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		if (bytes != null) {
			for (byte b : bytes) {
				// b & 0xFF gives the unsigned value 0 to 255, so byte -1 prints as FF.
				sb.append(String.format("%02X ", b & 0xFF));
			}
		}
		// trim drops the trailing space. A null or empty array gives "".
		return sb.toString().trim();
	}

	/** Maps the app's notification id to the KCT message type; unknown ids are "other app". */
	public static int getKctNotifyId(int msgId) {
		// Negative ids and ids from 15 up would index outside the table, so -1 and 15 both give
		// KCT_NOTIFY_OTHER.
		if (msgId < 0 || msgId >= KCT_NOTIFY_IDS.length) {
			return KCT_NOTIFY_OTHER;
		}
		return KCT_NOTIFY_IDS[msgId];
	}

	/** Whole years since birthday; a birthday in the future is refused. */
	public static int getAge(Date birthday) {
		Calendar now = Calendar.getInstance();
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		// The comparison uses instants, so a birthday later today, at a time after now, still
		// throws.
		if (birth.after(now)) {
			throw new IllegalArgumentException("The birthday is after now");
		}
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// Example: for a birthday of 2000-06-15, on 2024-06-14 the months match and day 14 < 15,
		// so 24 drops to 23; on 2024-06-15 it stays 24. A 29 February birthday counts on 1 March
		// in a non-leap year.
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	/** String resource of the month name, month0 counting from 0 for January. */
	public static int getMonthDes(int month0) {
		// month0 outside 0 to 11 throws ArrayIndexOutOfBoundsException. Calendar.MONTH values can
		// be passed directly.
		return MONTH_NAMES[month0];
	}

	/** The local sport-history mode for the cloud's mode: 1 steps, 2 sleep (locally 1024); others stay. */
	public static int getLocalId(int serverMode) {
		// Only 2 is remapped, so 2 gives 1024 and 1 gives 1. The database test stores sleep rows
		// under mode 1024.
		return serverMode == 2 ? 1024 : serverMode;
	}

	/**
	 * Battery in percent: the band link stores a percentage, whatever the firmware version.
	 */
	public static int getBatteryPower(int power, String deviceVersion) {
		return power;
	}

	/** The contact's name for the phone number, or "" when the phone book has none. */
	public static String getContactNameFromPhoneBook(Context context, String number) {
		String name = "";
		// Returns before querying, so a null or empty number never reaches the content resolver.
		if (number == null || number.length() == 0) {
			return name;
		}
		try {
			// Uri.encode escapes characters such as '+' and '#', so the whole number stays one
			// path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A contact row can give a null display name, which is turned into "" here.
		return name == null ? "" : name;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and no active network both count as offline. Connected means the link
		// is up, not that a server answers.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean gpsIsOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Either GPS or network location being on counts as open.
		return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	/** Android 6 and later ask for location before a Bluetooth scan. */
	public static boolean checkAndroid6() {
		// M is API level 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/** The phone's Android id, "" when it has none. */
	public static String getPhoneId(Context context) {
		// Settings.Secure can return null here, which callers get as "".
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static String getPhoneName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getPhoneOS(Context context) {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context context) {
		try {
			// Any lookup failure, such as NameNotFoundException, gives "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Mobile country code of the SIM (for example "262"), "" without a SIM. */
	public static String get_nation_code(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getSimOperator();
		// getSimOperator gives the country code followed by the network code, so "31026" gives
		// "310". A null or shorter value means no usable SIM.
		return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
	}

	/** A new unique user id: 32 hex digits. */
	public static String createUID() {
		// The UUID text is 36 characters with four dashes. Removing the dashes leaves 32
		// lower-case hex digits, different on every call.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
