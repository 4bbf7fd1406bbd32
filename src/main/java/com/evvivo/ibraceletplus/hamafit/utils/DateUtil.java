/*
 * Formats seconds as hours, minutes and seconds with no wrap at 24 hours, so 90000 gives
 * "25:00:00".
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import java.util.Locale;

/**
 * Date and duration texts.
 */
public class DateUtil {
	/** A duration in seconds as "HH:mm:ss", for example 1500 gives "00:25:00". */
	public static String getTime(long seconds) {
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
	}
}
