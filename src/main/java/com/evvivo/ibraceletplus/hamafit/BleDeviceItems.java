/*
 * Collects device items in a map keyed by integer id and hands callers the live map itself.
 */
package com.evvivo.ibraceletplus.hamafit;

import java.util.HashMap;

public class BleDeviceItems {
	private HashMap<Integer, BleDeviceItem> mapItems;
	public BleDeviceItems(){	
		mapItems = new HashMap<Integer, BleDeviceItem>();		
	}
	
	public HashMap<Integer, BleDeviceItem> getAllItems()
	{
		return mapItems;
	}
	
	public void addItem(Integer devId, BleDeviceItem devItem)
	{
		// An item added under an existing id replaces the earlier one.
		mapItems.put(devId,devItem);
	}
}
