/*
 * Gives callers the HashMap itself. A HashMap keeps no order, so callers must sort the keys to
 * list sessions by time, and adding an existing key replaces that session.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import java.util.HashMap;

// sport sessions keyed "<starttime>_<running_id>", so the keys sort by start time
public class RunningHistoryKeyInfos {
	private HashMap<String, RunningHistoryKeyInfoItem> mapItems = new HashMap<String, RunningHistoryKeyInfoItem>();

	public HashMap<String, RunningHistoryKeyInfoItem> getAllItem() {
		return mapItems;
	}

	public void addItem(String key, RunningHistoryKeyInfoItem item) {
		mapItems.put(key, item);
	}
}
