/*
 * Compares b's signal with a's, so sorting puts the strongest band first, for example -50 before
 * -70.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import java.util.Comparator;

import com.evvivo.ibraceletplus.hamafit.BleDeviceItem;

/** Orders scanned bands strongest signal first. */
public class ComparatorBleDeviceItem implements Comparator<BleDeviceItem> {
	@Override
	public int compare(BleDeviceItem a, BleDeviceItem b) {
		return Integer.compare(b.getRssi(), a.getRssi());
	}
}
