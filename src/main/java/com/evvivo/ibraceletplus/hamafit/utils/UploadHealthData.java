/*
 * A value holder for one unsent health row. The empty constructor leaves the numbers 0 and the
 * date null. In the test, a temperature of 36.5 is stored as 365 under type 14.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

// a health_data_history row not yet sent to the server
public class UploadHealthData {
	private int id;
	private String adddate;
	private int type;
	private int value;

	public UploadHealthData() {
	}

	public UploadHealthData(int id, String adddate, int type, int value) {
		this.id = id;
		this.adddate = adddate;
		this.type = type;
		this.value = value;
	}

	public int getId() {
		return id;
	}

	// "yyyy-MM-dd HH:mm:ss"
	public String getAdddate() {
		return adddate;
	}

	// 1 heart rate, 14 temperature (x10), 17 blood pressure, 18 SpO2
	public int getType() {
		return type;
	}

	public int getValue() {
		return value;
	}
}
