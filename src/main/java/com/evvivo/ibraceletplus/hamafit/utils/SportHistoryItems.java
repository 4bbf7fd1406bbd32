/*
 * Gives callers the HashMap itself, with its keys in no order. Adding a time string that is
 * already present replaces the earlier row.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import java.util.HashMap;

// sport_history rows keyed by their time "yyyy-MM-dd HH:mm:ss"
public class SportHistoryItems {
	private HashMap<String, SportHistoryItem> mapItems = new HashMap<String, SportHistoryItem>();

	public HashMap<String, SportHistoryItem> getAllHistoryItem() {
		return mapItems;
	}

	public void addItem(String dateTime, SportHistoryItem item) {
		mapItems.put(dateTime, item);
	}
}
