/*
 * Integer flags 0, 1 and 2 select steps, distance or calories. Nothing here rejects any other
 * value.
 */
package com.evvivo.ibraceletplus.hamafit.widget;

/**
 * What the activity ring on the main screen shows.
 */
public class SportAttr {
	public static final int SPORT_FLAG_STEP = 0;
	public static final int SPORT_FLAG_DISTANCE = 1;
	public static final int SPORT_FLAG_CALORIE = 2;
}
