/*
 * Runs the SysUtils and SdkUtil helpers under Robolectric, so Environment and the file system
 * behave as on a device. The tests cover: the DFU address step with carries, the notify-id
 * mapping, the SD-card folder and appended log file, age counted by birthdays, and telling KCT
 * bands apart.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SysUtilsTest {
	@Test
	public void dfuAddressCarriesIntoHigherBytes() {
		// Adding 1 to FF overflows the last byte to 00 and carries one into EE, which gives EF:00.
		assertEquals("AA:BB:CC:DD:EF:00", SysUtils.calcNewDeviceAddress("AA:BB:CC:DD:EE:FF", 1));
		// Lower-case input comes back in upper case, and the carry runs through three FF bytes
		// into CC.
		assertEquals("AA:BB:CD:00:00:00", SysUtils.calcNewDeviceAddress("aa:bb:cc:ff:ff:ff", 1));
	}

	@Test
	public void notifyIdsMapToKctTypes() {
		assertEquals(1, SysUtils.getKctNotifyId(0));
		assertEquals(2, SysUtils.getKctNotifyId(1));
		// Ids 13 and 14 give the same type, while 15 and -1 both give 0.
		assertEquals(SysUtils.getKctNotifyId(13), SysUtils.getKctNotifyId(14));
		assertEquals(0, SysUtils.getKctNotifyId(15));
		assertEquals(0, SysUtils.getKctNotifyId(-1));
	}

	@Test
	public void sdCardDirIsExternalPathPlusRelAndLogsAppend() throws Exception {
		String dir = SysUtils.createSDCardDir("/hamafit/firmware");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hamafit/firmware", dir);
		assertTrue(new File(dir).isDirectory());

		// The second write to the same file must append a line, not replace the file, and that
		// line ends with the text after a space.
		SysUtils.writeTxtToFile("first", "/hamafit/log/", "ble.log");
		SysUtils.writeTxtToFile("second", "/hamafit/log/", "ble.log");
		List<String> lines = Files.readAllLines(new File(SysUtils.createSDCardDir("/hamafit/log/"), "ble.log").toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).endsWith(" second"));
	}

	@Test
	public void ageCountsOnlyBirthdaysPassed() {
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -30);
		// One day short of 30 years means the 30th birthday has not come yet, so the age is 29;
		// two days earlier it has passed, so it is 30.
		birth.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(29, SysUtils.getAge(birth.getTime()));
		birth.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(30, SysUtils.getAge(birth.getTime()));
	}

	@Test
	public void kctBandsAreToldFromTheirTypeAndName() {
		assertTrue(SdkUtil.isKCTDevice("Kct"));
		assertFalse(SdkUtil.isKCTDevice("xMan"));
		// A null type or name gives false rather than throwing.
		assertFalse(SdkUtil.isKCTDevice(null));
		assertTrue(SdkUtil.isKCTDeviceName("KCT Band"));
		assertFalse(SdkUtil.isKCTDeviceName("W6S.1A2B"));
		assertFalse(SdkUtil.isKCTDeviceName(null));
	}
}
