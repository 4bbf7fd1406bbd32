/*
 * Two checks that decide whether a band goes through the KCT SDK: one on the stored device type,
 * ignoring case, and one on the name the band advertises.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

/**
 * Tells bands driven through the KCT SDK from the app's own ("xMan") bands.
 */
public class SdkUtil {
	/** The device type stored for a KCT band. */
	public static final String DEVICE_TYPE_KCT = "Kct";

	/** True for the stored device type of a KCT band; false for "xMan" and for null (no band). */
	public static boolean isKCTDevice(String deviceType) {
		return DEVICE_TYPE_KCT.equalsIgnoreCase(deviceType);
	}

	/**
	 * True when an advertised name belongs to a KCT band. The app's own bands advertise their
	 * model, "W" and a digit (W4S, W6 ... W11, also in DFU mode, "W6_OTA"); every other name is KCT.
	 */
	public static boolean isKCTDeviceName(String name) {
		// The pattern needs 'w' or 'W' followed by a digit at the start. So "W6_OTA" is an own
		// band, while "KCT-A" and "WX1" are KCT. A null or empty name is never KCT.
		return name != null && name.length() > 0 && !name.matches("(?i)^w\\d.*");
	}
}
