/*
 * Robolectric tests open the database helper at schema version 14 and check its static accessors
 * against it: defaults, replace-on-insert rules, day sums, latest-value reads, type filters and
 * the upload and download bookkeeping. Each test opens its own helper in open and closes it in
 * close, so writes don't carry over between tests.
 */
package com.evvivo.ibraceletplus.hamafit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evvivo.ibraceletplus.hamafit.utils.DownloadInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.RunningHistoryKeyInfoItem;
import com.evvivo.ibraceletplus.hamafit.utils.SportHistoryItem;

@RunWith(RobolectricTestRunner.class)
public class IBraceletplusSQLiteHelperTest {
	private IBraceletplusSQLiteHelper db;

	@Before
	public void open() {
		db = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 14);
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void missingKeyGivesDefaultAndNullHelperUsesTheLastOne() {
		assertEquals("65", IBraceletplusSQLiteHelper.getRunningData(db, "Weight", "65"));
		// Null helpers in both the write and the read go to the last helper used. Whether or not
		// 70 was written, 72 is written afterwards and wins.
		IBraceletplusSQLiteHelper.addRunningData(null, "Weight", "70");
		IBraceletplusSQLiteHelper.addRunningData(db, "Weight", "72");
		assertEquals("72", IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "65"));
		IBraceletplusSQLiteHelper.delRunningData(db, "Weight");
		// After the delete, the key is missing again, so the default comes back.
		assertEquals("65", IBraceletplusSQLiteHelper.getRunningData(db, "Weight", "65"));

		assertEquals(0, IBraceletplusSQLiteHelper.getServerDataDownKey(db, "u1", "server_data_key"));
		IBraceletplusSQLiteHelper.insertServerDataKey_body(db, "u1", 7);
		// The body-function key is kept under its own name, so setting it to 7 leaves the plain
		// key at 0 for the same user.
		assertEquals(0, IBraceletplusSQLiteHelper.getServerDataDownKey(db, "u1", "server_data_key"));
		assertEquals(7, IBraceletplusSQLiteHelper.getServerDataDownKey(db, "u1", "server_data_key_bodyfunction"));
	}

	@Test
	public void boundDeviceIsReplacedAndForgotten() {
		// With no band stored, an item still comes back rather than null, with a null address.
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(db).getBleDeviceAddress());
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, "W6", "AA:BB:CC:DD:EE:01", "xMan");
		IBraceletplusSQLiteHelper.insertDeviceInfoData(db, "K1", "AA:BB:CC:DD:EE:02", "Kct");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(db);
		// The second insert replaced the first, so only K1 remains, with its type.
		assertEquals("K1 AA:BB:CC:DD:EE:02 Kct", item.getBleDeviceName() + " " + item.getBleDeviceAddress() + " " + item.getType());
		IBraceletplusSQLiteHelper.deleteDeviceInfoData(db, "");
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(db).getBleDeviceAddress());

		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(db, "W6", "AA:BB:CC:DD:EE:01", "mine", "1");
		// With one bound device, the first value of the map is that device.
		BleDeviceItem bound = IBraceletplusSQLiteHelper.getBindedDevices(db).getAllItems().values().iterator().next();
		assertEquals("mine", bound.getNickname());
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(db);
		assertTrue(IBraceletplusSQLiteHelper.getBindedDevices(db).getAllItems().isEmpty());
	}

	@Test
	public void dayTotalsAddUpTheMinuteRowsOfThatDayOnly() {
		addSport(100, 1, "2024-03-01 08:00:00");
		addSport(50, 1, "2024-03-01 23:59:00");
		addSport(50, 1, "2024-03-01 23:59:00"); // the same minute again replaces it
		addSport(7, 1, "2024-03-02 00:00:00");
		addSport(9, 1024, "2024-03-01 09:00:00");
		// For 1 March, mode 1: 100 at 08:00 plus 50 at 23:59 (stored once) gives 150 steps and
		// 1500 metres. The 00:00 row of 2 March and the mode-1024 row are left out.
		SportHistoryItem day = IBraceletplusSQLiteHelper.getSportHistoryByDate(db, "u1", "M1", "2024-03-01", 1);
		assertEquals(150, day.getStep());
		assertEquals(1500, day.getDistance());
		// A day without rows gives an item with 0 steps rather than null.
		assertEquals(0, IBraceletplusSQLiteHelper.getSportHistoryByDate(db, "u1", "M1", "2024-03-03", 1).getStep());

		// The range from 11:59 on 29 February to 11:59 on 1 March also holds the 08:00 step row.
		// Only the mode-1024 row at 09:00 comes back, so mode filters as well as time.
		HashMap<String, SportHistoryItem> sleep = IBraceletplusSQLiteHelper.getSportHistory(db, "sport_history", "u1", "M1",
				1024, "2024-02-29 11:59:00", "2024-03-01 11:59:00").getAllHistoryItem();
		assertEquals(9, sleep.get("2024-03-01 09:00:00").getStep());
		assertEquals(1, sleep.size());
	}

	private void addSport(int step, int mode, String datetime) {
		// Distance is passed as step * 10, which is where 1500 comes from.
		IBraceletplusSQLiteHelper.addSportHistoryData(db, "u1", "M1", step, step * 10, 0, 0, "+0000", 0L, mode, datetime, "Kct");
	}

	@Test
	public void latestHealthValueWins() {
		assertEquals("0", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 1, "u1", "M1"));
		// Without rows, a single value reads "0" and a pair reads "0/0".
		assertEquals("0/0", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo2(db, 4, 17, "u1", "M1"));
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(db, 80, 0f, 2000L, 1, "u1", "M1");
		// 80 is read back although 60 was inserted after it, so the latest value is not simply the
		// last insert. The two rows differ only in 2000L against 1000L.
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(db, 60, 0f, 1000L, 1, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(db, 120, 80, 1, 17, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(db, 97, 0, 1, 18, "u1", "M1");
		assertEquals("80", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 1, "u1", "M1"));
		// Type 17 reads back both stored values as "120/80", and type 18 gets a percent sign.
		assertEquals("120/80", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo2(db, 4, 17, "u1", "M1"));
		assertEquals("97%", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(db, 18, "u1", "M1"));
	}

	@Test
	public void runningHistoryFiltersByType() {
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "1_u1_M1", "2024-03-01 08:00:00", 31, 1800, 5000, 6000, 300000, 360, 1, "M1", "u1");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(db, "2_u1_M1", "2024-03-02 08:00:00", 1, 600, 1000, 1200, 60000, 600, 1, "M1", "u1");
		// Also passes a null helper, which goes to the last helper used. Only the type-31 session
		// matches the list 31, 32, and its key begins with its start time.
		HashMap<String, RunningHistoryKeyInfoItem> runs = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(null,
				new ArrayList<Integer>(Arrays.asList(31, 32)), "M1", "u1").getAllItem();
		assertEquals(1, runs.size());
		String key = runs.keySet().iterator().next();
		assertTrue(key.startsWith("2024-03-01"));
		assertEquals(5000, runs.get(key).totaldistance);
		// An empty type list applies no filter, so both sessions come back.
		assertEquals(2, IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(db, new ArrayList<Integer>(), "M1", "u1").getAllItem().size());
	}

	@Test
	public void downloadTaskEndsAtItsGoal() {
		db.insertDownloadTask("u1", 0, 10);
		db.insertDownloadTask_body("u1", 3, 4);
		DownloadInfoItem task = db.getDownloadData("u1").get(0);
		assertEquals(10, task.getTargetkey());
		// The task moves from 0 to 5 and stays listed, with currentkey 5.
		db.updateDownloadTask("u1", task.getId(), 5);
		assertEquals(5, db.getDownloadData("u1").get(0).getCurrentkey());
		db.updateDownloadTask("u1", task.getId(), 10);
		// Reaching 10 removes the task, while the body task from 3 to 4 stays in its own list.
		assertTrue(db.getDownloadData("u1").isEmpty());
		assertEquals(1, db.getDownloadData_body("u1").size());
	}

	@Test
	public void uploadedRowsAreNoLongerOffered() {
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(db, 70, 0f, 1000L, 1, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(db, 365, 0, 1, 14, "u1", "M1");
		// get(0) is the heart-rate row inserted first, since after it is marked only the 365 row
		// remains.
		int first = db.getNoUploadHealthData("u1", "M1").get(0).getId();
		// Called with health_data_history and 1, this marks that row uploaded, so it is no longer
		// offered.
		IBraceletplusSQLiteHelper.updateSportHistoryId(db, "health_data_history", first, 1);
		assertEquals(1, db.getNoUploadHealthData("u1", "M1").size());
		assertEquals(365, db.getNoUploadHealthData("u1", "M1").get(0).getValue());
	}
}
