/*
 * An immutable row of steps, distance and calories for one time or one whole day. In the test, day
 * rows of 100 and 50 steps stored with distance step*10 sum to 150 steps and 1500 metres.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

// one sport_history row, or the totals of a day
public class SportHistoryItem {
	private String addDate;
	private int step;
	private int distance;
	private int calorie;

	public SportHistoryItem(String addDate, int step, int distance, int calorie) {
		this.addDate = addDate;
		this.step = step;
		this.distance = distance;
		this.calorie = calorie;
	}

	// "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a day's totals
	public String getAddDate() {
		return addDate;
	}

	public int getStep() {
		return step;
	}

	// metres
	public int getDistance() {
		return distance;
	}

	// calories (1/1000 kcal)
	public int getCalorie() {
		return calorie;
	}
}
