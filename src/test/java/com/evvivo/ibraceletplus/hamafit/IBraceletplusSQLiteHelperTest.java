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
	private IBraceletplusSQLiteHelper h;

	@Before
	public void open() {
		h = new IBraceletplusSQLiteHelper(RuntimeEnvironment.getApplication(), "ibraceletplus.db", null, 14);
	}

	@After
	public void close() {
		h.close();
	}

	@Test
	public void missingKeyGivesDefaultAndNullHelperUsesTheLastOne() {
		assertEquals("65", IBraceletplusSQLiteHelper.getRunningData(h, "Weight", "65"));
		IBraceletplusSQLiteHelper.addRunningData(null, "Weight", "70");
		IBraceletplusSQLiteHelper.addRunningData(h, "Weight", "72");
		assertEquals("72", IBraceletplusSQLiteHelper.getRunningData(null, "Weight", "65"));
		IBraceletplusSQLiteHelper.delRunningData(h, "Weight");
		assertEquals("65", IBraceletplusSQLiteHelper.getRunningData(h, "Weight", "65"));

		assertEquals(0, IBraceletplusSQLiteHelper.getServerDataDownKey(h, "u1", "server_data_key"));
		IBraceletplusSQLiteHelper.insertServerDataKey_body(h, "u1", 7);
		assertEquals(0, IBraceletplusSQLiteHelper.getServerDataDownKey(h, "u1", "server_data_key"));
		assertEquals(7, IBraceletplusSQLiteHelper.getServerDataDownKey(h, "u1", "server_data_key_bodyfunction"));
	}

	@Test
	public void boundDeviceIsReplacedAndForgotten() {
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceAddress());
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "W6", "AA:BB:CC:DD:EE:01", "xMan");
		IBraceletplusSQLiteHelper.insertDeviceInfoData(h, "K1", "AA:BB:CC:DD:EE:02", "Kct");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(h);
		assertEquals("K1 AA:BB:CC:DD:EE:02 Kct", item.getBleDeviceName() + " " + item.getBleDeviceAddress() + " " + item.getType());
		IBraceletplusSQLiteHelper.deleteDeviceInfoData(h, "");
		assertNull(IBraceletplusSQLiteHelper.getBleDeviceInfo(h).getBleDeviceAddress());

		IBraceletplusSQLiteHelper.insertBindedDeviceInfoData(h, "W6", "AA:BB:CC:DD:EE:01", "mine", "1");
		BleDeviceItem bound = IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems().values().iterator().next();
		assertEquals("mine", bound.getNickname());
		IBraceletplusSQLiteHelper.deleteBindedDeviceInfoData(h);
		assertTrue(IBraceletplusSQLiteHelper.getBindedDevices(h).getAllItems().isEmpty());
	}

	@Test
	public void dayTotalsAddUpTheMinuteRowsOfThatDayOnly() {
		addSport(100, 1, "2024-03-01 08:00:00");
		addSport(50, 1, "2024-03-01 23:59:00");
		addSport(50, 1, "2024-03-01 23:59:00"); // the same minute again replaces it
		addSport(7, 1, "2024-03-02 00:00:00");
		addSport(9, 1024, "2024-03-01 09:00:00");
		SportHistoryItem day = IBraceletplusSQLiteHelper.getSportHistoryByDate(h, "u1", "M1", "2024-03-01", 1);
		assertEquals(150, day.getStep());
		assertEquals(1500, day.getDistance());
		assertEquals(0, IBraceletplusSQLiteHelper.getSportHistoryByDate(h, "u1", "M1", "2024-03-03", 1).getStep());

		HashMap<String, SportHistoryItem> sleep = IBraceletplusSQLiteHelper.getSportHistory(h, "sport_history", "u1", "M1",
				1024, "2024-02-29 11:59:00", "2024-03-01 11:59:00").getAllHistoryItem();
		assertEquals(9, sleep.get("2024-03-01 09:00:00").getStep());
		assertEquals(1, sleep.size());
	}

	private void addSport(int step, int mode, String datetime) {
		IBraceletplusSQLiteHelper.addSportHistoryData(h, "u1", "M1", step, step * 10, 0, 0, "+0000", 0L, mode, datetime, "Kct");
	}

	@Test
	public void latestHealthValueWins() {
		assertEquals("0", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(h, 1, "u1", "M1"));
		assertEquals("0/0", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo2(h, 4, 17, "u1", "M1"));
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(h, 80, 0f, 2000L, 1, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(h, 60, 0f, 1000L, 1, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 120, 80, 1, 17, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 97, 0, 1, 18, "u1", "M1");
		assertEquals("80", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(h, 1, "u1", "M1"));
		assertEquals("120/80", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo2(h, 4, 17, "u1", "M1"));
		assertEquals("97%", IBraceletplusSQLiteHelper.GetHealthDataRecentInfo(h, 18, "u1", "M1"));
	}

	@Test
	public void runningHistoryFiltersByType() {
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(h, "1_u1_M1", "2024-03-01 08:00:00", 31, 1800, 5000, 6000, 300000, 360, 1, "M1", "u1");
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(h, "2_u1_M1", "2024-03-02 08:00:00", 1, 600, 1000, 1200, 60000, 600, 1, "M1", "u1");
		HashMap<String, RunningHistoryKeyInfoItem> runs = IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(null,
				new ArrayList<Integer>(Arrays.asList(31, 32)), "M1", "u1").getAllItem();
		assertEquals(1, runs.size());
		String key = runs.keySet().iterator().next();
		assertTrue(key.startsWith("2024-03-01"));
		assertEquals(5000, runs.get(key).totaldistance);
		assertEquals(2, IBraceletplusSQLiteHelper.getRunningHistoryKeyinfos2(h, new ArrayList<Integer>(), "M1", "u1").getAllItem().size());
	}

	@Test
	public void downloadTaskEndsAtItsGoal() {
		h.insertDownloadTask("u1", 0, 10);
		h.insertDownloadTask_body("u1", 3, 4);
		DownloadInfoItem task = h.getDownloadData("u1").get(0);
		assertEquals(10, task.getTargetkey());
		h.updateDownloadTask("u1", task.getId(), 5);
		assertEquals(5, h.getDownloadData("u1").get(0).getCurrentkey());
		h.updateDownloadTask("u1", task.getId(), 10);
		assertTrue(h.getDownloadData("u1").isEmpty());
		assertEquals(1, h.getDownloadData_body("u1").size());
	}

	@Test
	public void uploadedRowsAreNoLongerOffered() {
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfoByDeviceUpload(h, 70, 0f, 1000L, 1, "u1", "M1");
		IBraceletplusSQLiteHelper.insertHealthDataHistoryInfo(h, 365, 0, 1, 14, "u1", "M1");
		int first = h.getNoUploadHealthData("u1", "M1").get(0).getId();
		IBraceletplusSQLiteHelper.updateSportHistoryId(h, "health_data_history", first, 1);
		assertEquals(1, h.getNoUploadHealthData("u1", "M1").size());
		assertEquals(365, h.getNoUploadHealthData("u1", "M1").get(0).getValue());
	}
}
