/*
 * Stores all local data in SQLite through Android's SQLiteOpenHelper. Static methods reach the
 * database through db(), which opens it for writing even when only reading; the instance methods
 * for download tasks and upload lists use this helper directly. Settings, sync keys and session
 * summaries are upserted on their keys. Sport rows replace an earlier row for the same minute,
 * while health values, session details and bound-device rows are only appended. Each cursor is
 * closed by try-with-resources before the method returns.
 */
package com.evvivo.ibraceletplus.hamafit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import com.evvivo.ibraceletplus.hamafit.utils.DownloadInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfos;
import com.evvivo.ibraceletplus.hamafit.utils.SportHistoryItem;
import com.evvivo.ibraceletplus.hamafit.utils.SportHistoryItems;
import com.evvivo.ibraceletplus.hamafit.utils.UploadHealthData;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * The app's database (opened as "ibraceletplus.db", version 14): settings, the bound band, sport and
 * health history, sport sessions, and the cloud sync keys and download tasks. The static methods take
 * the helper first; a null helper stands for the last one opened.
 */
public class IBraceletplusSQLiteHelper extends SQLiteOpenHelper {
	/**
	 * Each new helper overwrites this, so the most recently constructed one wins. A null helper
	 * passed before any helper is constructed cannot be resolved.
	 */
	private static IBraceletplusSQLiteHelper lastHelper;

	public IBraceletplusSQLiteHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		lastHelper = this;
	}

	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, so any static call can
	 * be the one that builds the schema.
	 */
	private static SQLiteDatabase db(IBraceletplusSQLiteHelper helper) {
		return (helper != null ? helper : lastHelper).getWritableDatabase();
	}

	/**
	 * Turns selection values into text. A null becomes the string "null", and numbers such as mode
	 * 1 become "1", which SQLite compares against INTEGER columns using the column's numeric
	 * affinity.
	 */
	private static String[] args(Object... values) {
		String[] strings = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			strings[i] = String.valueOf(values[i]);
		}
		return strings;
	}

	/**
	 * Runs only when the database has no schema yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE running_data (name TEXT PRIMARY KEY, value TEXT)");
		// No key here: insertDeviceInfoData keeps it to one row by clearing the table before each
		// insert.
		db.execSQL("CREATE TABLE device_info (name TEXT, address TEXT, type TEXT)");
		db.execSQL("CREATE TABLE binded_device (name TEXT, address TEXT, alias TEXT, timestamp TEXT)");
		// The UNIQUE clause with ON CONFLICT REPLACE means a second row for the same user, band,
		// mode and minute replaces the first one (with a new id) instead of being added, so daily
		// sums do not count a minute twice.
		db.execSQL("CREATE TABLE sport_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, macid TEXT,"
				+ " step INTEGER, distance INTEGER, calories INTEGER, heartrate INTEGER, timezone TEXT,"
				+ " timestamp INTEGER, mode INTEGER, datetime TEXT, devicetype TEXT,"
				+ " UNIQUE (uid, macid, mode, datetime) ON CONFLICT REPLACE)");
		db.execSQL("CREATE TABLE health_data_history (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT, macid TEXT,"
				+ " type INTEGER, value INTEGER, value2 REAL, source INTEGER, timestamp INTEGER, adddate TEXT,"
				+ " uploaded INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE running_history_keyinfo (running_id TEXT PRIMARY KEY, starttime TEXT,"
				+ " type INTEGER, totaltime INTEGER, totaldistance INTEGER, totalstep INTEGER,"
				+ " totalcalories INTEGER, pace INTEGER, source INTEGER, macid TEXT, uid TEXT)");
		db.execSQL("CREATE TABLE running_history_detailinfo (id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " running_id TEXT, longitude REAL, latitude REAL, accuracy REAL, altitude REAL, step INTEGER,"
				+ " speed REAL, heartrate INTEGER, bearing REAL, uid TEXT, macid TEXT, time INTEGER)");
		// The composite key lets putServerDataKey upsert one value per user and key name.
		db.execSQL("CREATE TABLE server_data_key (uid TEXT, name TEXT, value INTEGER, PRIMARY KEY (uid, name))");
		db.execSQL("CREATE TABLE download_task (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT,"
				+ " data_type TEXT, currentkey INTEGER, targetkey INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 14 is the only schema there is
	}

	// settings: key/value text

	public static String getRunningData(IBraceletplusSQLiteHelper helper, String key, String defaultValue) {
		try (Cursor cursor = db(helper).rawQuery("SELECT value FROM running_data WHERE name = ?", args(key))) {
			// The default comes back only when the key has no row; values are text, so callers
			// parse them (for example StepStride "70").
			return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
		}
	}

	public static void addRunningData(IBraceletplusSQLiteHelper helper, String key, String value) {
		ContentValues values = new ContentValues();
		values.put("name", key);
		values.put("value", value);
		// name is the primary key, so a second write to the same key replaces the value.
		db(helper).insertWithOnConflict("running_data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void delRunningData(IBraceletplusSQLiteHelper helper, String key) {
		db(helper).delete("running_data", "name = ?", args(key));
	}

	// the bound band: never null; its address is null when no band is bound

	public static BleDeviceItem getBleDeviceInfo(IBraceletplusSQLiteHelper helper) {
		// Only the first row is read, and insertDeviceInfoData keeps at most one. The item gets
		// nickname null, rssi 0 and no device.
		try (Cursor cursor = db(helper).rawQuery("SELECT name, address, type FROM device_info", null)) {
			if (cursor.moveToFirst()) {
				return new BleDeviceItem(cursor.getString(0), cursor.getString(1), null, null, 0, cursor.getString(2), null);
			}
			return new BleDeviceItem(null, null, null, null, 0, null, null);
		}
	}

	public static void insertDeviceInfoData(IBraceletplusSQLiteHelper helper, String name, String address, String type) {
		SQLiteDatabase db = db(helper);
		// Clearing the table first is what keeps device_info to a single bound band.
		db.delete("device_info", null, null);
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("address", address);
		values.put("type", type);
		db.insert("device_info", null, values);
	}

	// the caller passes "": the one bound band is forgotten
	public static void deleteDeviceInfoData(IBraceletplusSQLiteHelper helper, String address) {
		db(helper).delete("device_info", null, null);
	}

	// every band the account has bound (from the server), with its alias as nickname

	public static BleDeviceItems getBindedDevices(IBraceletplusSQLiteHelper helper) {
		BleDeviceItems items = new BleDeviceItems();
		// rowid is read because the table has no id column; each item is added with it.
		try (Cursor cursor = db(helper).rawQuery("SELECT rowid, name, address, alias, timestamp FROM binded_device", null)) {
			while (cursor.moveToNext()) {
				items.addItem(cursor.getInt(0), new BleDeviceItem(cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getString(4), 0, null, null));
			}
		}
		return items;
	}

	public static void insertBindedDeviceInfoData(IBraceletplusSQLiteHelper helper, String deviceName, String macId,
			String alias, String timestamp) {
		ContentValues values = new ContentValues();
		values.put("name", deviceName);
		values.put("address", macId);
		values.put("alias", alias);
		values.put("timestamp", timestamp);
		// A plain insert: the same band inserted twice gives two rows.
		db(helper).insert("binded_device", null, values);
	}

	public static void deleteBindedDeviceInfoData(IBraceletplusSQLiteHelper helper) {
		db(helper).delete("binded_device", null, null);
	}

	// cloud sync keys per user: "server_data_key" (fitness) and "server_data_key_bodyfunction"; 0 when none

	public static int getServerDataDownKey(IBraceletplusSQLiteHelper helper, String uid, String keyName) {
		try (Cursor cursor = db(helper).rawQuery("SELECT value FROM server_data_key WHERE uid = ? AND name = ?",
				args(uid, keyName))) {
			// A user with no stored key gets 0.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		}
	}

	public static void insertServerDataKey(IBraceletplusSQLiteHelper helper, String uid, int key) {
		putServerDataKey(helper, uid, "server_data_key", key);
	}

	public static void insertServerDataKey_body(IBraceletplusSQLiteHelper helper, String uid, int key) {
		putServerDataKey(helper, uid, "server_data_key_bodyfunction", key);
	}

	private static void putServerDataKey(IBraceletplusSQLiteHelper helper, String uid, String keyName, int key) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("name", keyName);
		values.put("value", key);
		// Replaces any earlier value for the same uid and key name.
		db(helper).insertWithOnConflict("server_data_key", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	// cloud download tasks: a task is offered until its current key reaches its target key

	public void insertDownloadTask(String uid, int currentkey, int targetkey) {
		insertDownloadTask(uid, "fitness", currentkey, targetkey);
	}

	public void insertDownloadTask_body(String uid, int currentkey, int targetkey) {
		insertDownloadTask(uid, "bodyfunction", currentkey, targetkey);
	}

	private void insertDownloadTask(String uid, String dataType, int currentkey, int targetkey) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("data_type", dataType);
		values.put("currentkey", currentkey);
		values.put("targetkey", targetkey);
		// Rows are only inserted and updated here, never deleted; a finished task simply stops
		// being returned by getDownloadData.
		getWritableDatabase().insert("download_task", null, values);
	}

	public ArrayList<DownloadInfoItem> getDownloadData(String uid) {
		return getDownloadData(uid, "fitness");
	}

	public ArrayList<DownloadInfoItem> getDownloadData_body(String uid) {
		return getDownloadData(uid, "bodyfunction");
	}

	private ArrayList<DownloadInfoItem> getDownloadData(String uid, String dataType) {
		ArrayList<DownloadInfoItem> list = new ArrayList<DownloadInfoItem>();
		try (Cursor cursor = getWritableDatabase().rawQuery("SELECT id, currentkey, targetkey FROM download_task"
				+ " WHERE uid = ? AND data_type = ? AND currentkey < targetkey ORDER BY id", args(uid, dataType))) {
			while (cursor.moveToNext()) {
				list.add(new DownloadInfoItem(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)));
			}
		}
		return list;
	}

	public void updateDownloadTask(String uid, int taskId, int currentkey) {
		ContentValues values = new ContentValues();
		values.put("currentkey", currentkey);
		// Ids are unique across fitness and body tasks, so matching on id and uid is enough for
		// both; that is why the body variant delegates here.
		getWritableDatabase().update("download_task", values, "id = ? AND uid = ?", args(taskId, uid));
	}

	public void updateDownloadTask_body(String uid, int taskId, int currentkey) {
		updateDownloadTask(uid, taskId, currentkey);
	}

	// sport history: one row a minute (mode 1 steps, 1024 sleep), datetime "yyyy-MM-dd HH:mm:ss"

	public static void addSportHistoryData(IBraceletplusSQLiteHelper helper, String uid, String macid, int step,
			int distance, int calories, int heartrate, String timezone, long timestamp, int mode, String datetime,
			String deviceType) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("macid", macid);
		values.put("step", step);
		values.put("distance", distance);
		values.put("calories", calories);
		values.put("heartrate", heartrate);
		values.put("timezone", timezone);
		values.put("timestamp", timestamp);
		values.put("mode", mode);
		values.put("datetime", datetime);
		values.put("devicetype", deviceType);
		// A plain insert, but the table's UNIQUE rule turns a repeat of the same uid, macid, mode
		// and datetime into a replacement.
		db(helper).insert("sport_history", null, values);
	}

	// the totals of one day ("yyyy-MM-dd")
	public static SportHistoryItem getSportHistoryByDate(IBraceletplusSQLiteHelper helper, String uid, String macid,
			String date, int mode) {
		// substr takes the first ten characters, the "yyyy-MM-dd" part of datetime. An aggregate
		// always returns one row, so moveToFirst finds one even with no match, and the sums are
		// then NULL.
		try (Cursor cursor = db(helper).rawQuery("SELECT SUM(step), SUM(distance), SUM(calories) FROM sport_history"
				+ " WHERE uid = ? AND macid = ? AND mode = ? AND substr(datetime, 1, 10) = ?", args(uid, macid, mode, date))) {
			cursor.moveToFirst();
			return new SportHistoryItem(date, cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
		}
	}

	// the rows from start to end ("yyyy-MM-dd HH:mm:ss", both included), keyed by their datetime
	public static SportHistoryItems getSportHistory(IBraceletplusSQLiteHelper helper, String table, String uid,
			String macid, int mode, String start, String end) {
		SportHistoryItems items = new SportHistoryItems();
		// table is passed straight to query as the table name. The >= and <= comparisons are on
		// text, which follows time order only because every datetime has the same fixed-width
		// format. No ORDER BY is given.
		try (Cursor cursor = db(helper).query(table, new String[] { "datetime", "step", "distance", "calories" },
				"uid = ? AND macid = ? AND mode = ? AND datetime >= ? AND datetime <= ?", args(uid, macid, mode, start, end),
				null, null, null)) {
			while (cursor.moveToNext()) {
				items.addItem(cursor.getString(0), new SportHistoryItem(cursor.getString(0), cursor.getInt(1),
						cursor.getInt(2), cursor.getInt(3)));
			}
		}
		return items;
	}

	// health data: 1 heart rate, 14 temperature (x10), 17 blood pressure (value/value2), 18 SpO2

	// a value measured in the app now
	public static void insertHealthDataHistoryInfo(IBraceletplusSQLiteHelper helper, int dataHigh, int dataLow,
			int source, int type, String uid, String macid) {
		// The time is taken now, in seconds; dataHigh goes into value and dataLow into value2.
		insertHealthData(helper, dataHigh, dataLow, System.currentTimeMillis() / 1000L, type, uid, macid, source);
	}

	// a value the band or the server sent, taken at timestamp (seconds)
	public static void insertHealthDataHistoryInfoByDeviceUpload(IBraceletplusSQLiteHelper helper, int value,
			float value2, long timestamp, int type, String uid, String macid) {
		// Source 0 marks a value that was not measured in the app.
		insertHealthData(helper, value, value2, timestamp, type, uid, macid, 0);
	}

	private static void insertHealthData(IBraceletplusSQLiteHelper helper, int value, float value2, long timestamp,
			int type, String uid, String macid, int source) {
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("macid", macid);
		values.put("type", type);
		values.put("value", value);
		values.put("value2", value2);
		values.put("source", source);
		values.put("timestamp", timestamp);
		// adddate is the timestamp seconds times 1000, formatted in the device's default time
		// zone.
		values.put("adddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp * 1000L)));
		db(helper).insert("health_data_history", null, values);
	}

	/**
	 * Shared tail of both recent-value queries: the newest timestamp wins, and a tie goes to the
	 * highest id.
	 */
	private static final String RECENT_HEALTH_DATA = " FROM health_data_history WHERE uid = ? AND macid = ?"
			+ " AND type IN (?, ?) ORDER BY timestamp DESC, id DESC LIMIT 1";

	// the latest value as text, "0" when none; SpO2 (18) as a percentage
	public static String GetHealthDataRecentInfo(IBraceletplusSQLiteHelper helper, int type, String uid, String macid) {
		// type fills both placeholders of IN (?, ?). For example, a latest SpO2 of 97 gives "97%";
		// with no rows, type 18 gives "0%".
		try (Cursor cursor = db(helper).rawQuery("SELECT value" + RECENT_HEALTH_DATA, args(uid, macid, type, type))) {
			String value = cursor.moveToFirst() ? cursor.getString(0) : "0";
			return type == 18 ? value + "%" : value;
		}
	}

	// the latest blood pressure of either type as "high/low", "0/0" when none
	public static String GetHealthDataRecentInfo2(IBraceletplusSQLiteHelper helper, int type, int type2, String uid,
			String macid) {
		try (Cursor cursor = db(helper).rawQuery("SELECT value, value2" + RECENT_HEALTH_DATA, args(uid, macid, type, type2))) {
			// value2 is REAL but is read with getInt, so it is truncated. For example, 120 and
			// 80.0 give "120/80".
			return cursor.moveToFirst() ? cursor.getInt(0) + "/" + cursor.getInt(1) : "0/0";
		}
	}

	public ArrayList<UploadHealthData> getNoUploadHealthData(String uid, String macid) {
		ArrayList<UploadHealthData> list = new ArrayList<UploadHealthData>();
		try (Cursor cursor = getWritableDatabase().rawQuery("SELECT id, adddate, type, value FROM health_data_history"
				+ " WHERE uid = ? AND macid = ? AND uploaded = 0 ORDER BY id", args(uid, macid))) {
			while (cursor.moveToNext()) {
				list.add(new UploadHealthData(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3)));
			}
		}
		return list;
	}

	// marks row id of table as uploaded (flag 1)
	public static void updateSportHistoryId(IBraceletplusSQLiteHelper helper, String table, int id, int flag) {
		ContentValues values = new ContentValues();
		values.put("uploaded", flag);
		// The row is matched by id alone. For example, passing health_data_history, an id from
		// getNoUploadHealthData and flag 1 removes that row from later upload lists.
		db(helper).update(table, values, "id = ?", args(id));
	}

	// sport sessions: runningId "<start>_<uid>_<macid>" ties the summary to its detail rows

	public static void insertRunningHistoryKeyinfo(IBraceletplusSQLiteHelper helper, String runningId, String starttime,
			int type, int totaltime, int totaldistance, int totalstep, int totalcalories, int pace, int source,
			String macid, String uid) {
		ContentValues values = new ContentValues();
		values.put("running_id", runningId);
		values.put("starttime", starttime);
		values.put("type", type);
		values.put("totaltime", totaltime);
		values.put("totaldistance", totaldistance);
		values.put("totalstep", totalstep);
		values.put("totalcalories", totalcalories);
		values.put("pace", pace);
		values.put("source", source);
		values.put("macid", macid);
		values.put("uid", uid);
		// running_id is the primary key, so saving a session again overwrites its summary.
		db(helper).insertWithOnConflict("running_history_keyinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static void insertRunningHistoryDetailinfoByDevice(IBraceletplusSQLiteHelper helper, String runningId,
			double longitude, double latitude, float accuracy, double altitude, int step, float speed, int heartrate,
			float bearing, String uid, String macid, long time) {
		ContentValues values = new ContentValues();
		values.put("running_id", runningId);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("accuracy", accuracy);
		values.put("altitude", altitude);
		values.put("step", step);
		values.put("speed", speed);
		values.put("heartrate", heartrate);
		values.put("bearing", bearing);
		values.put("uid", uid);
		values.put("macid", macid);
		values.put("time", time);
		// Detail rows are only appended; the same point saved twice appears twice.
		db(helper).insert("running_history_detailinfo", null, values);
	}

	// the sessions of uid on macid whose type is in types (all types when types is empty)
	public static RunningHistoryKeyInfos getRunningHistoryKeyinfos2(IBraceletplusSQLiteHelper helper,
			ArrayList<Integer> types, String macid, String uid) {
		String sql = "SELECT running_id, starttime, type, totaltime, totaldistance, totalstep, totalcalories, pace,"
				+ " macid, uid FROM running_history_keyinfo WHERE macid = ? AND uid = ?";
		if (!types.isEmpty()) {
			// One placeholder is added per type. For example, types [1, 3] gives "AND type IN (?,
			// ?)", and the arguments become macid, uid, "1", "3" in that order.
			sql += " AND type IN (" + TextUtils.join(", ", Collections.nCopies(types.size(), "?")) + ")";
		}
		ArrayList<Object> values = new ArrayList<Object>(Arrays.asList(macid, uid));
		values.addAll(types);
		RunningHistoryKeyInfos infos = new RunningHistoryKeyInfos();
		try (Cursor cursor = db(helper).rawQuery(sql, args(values.toArray()))) {
			while (cursor.moveToNext()) {
				RunningHistoryKeyInfoItem item = new RunningHistoryKeyInfoItem();
				item.running_id = cursor.getString(0);
				item.starttime = cursor.getString(1);
				item.type = cursor.getInt(2);
				item.totaltime = cursor.getLong(3);
				item.totaldistance = cursor.getLong(4);
				item.totalstep = cursor.getInt(5);
				item.totalcalories = cursor.getLong(6);
				item.pace = cursor.getLong(7);
				item.macid = cursor.getString(8);
				item.uid = cursor.getString(9);
				// Each session is added under starttime + "_" + running_id.
				infos.addItem(item.starttime + "_" + item.running_id, item);
			}
		}
		return infos;
	}
}
