/*
 * An immutable pair of a sleep state and the angle its slot takes on the dial, both fixed in the
 * constructor.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

/**
 * One slot of the night's sleep ring: its state (1 awake, 2 very light, 3 light, 4 deep) and the
 * angle it takes on the dial.
 */
public class SleepItem {
	private int mType;
	private float mAngle;

	public SleepItem(int type, float angle) {
		mType = type;
		mAngle = angle;
	}

	public int getmType() {
		return mType;
	}

	public float getmAngle() {
		return mAngle;
	}
}
