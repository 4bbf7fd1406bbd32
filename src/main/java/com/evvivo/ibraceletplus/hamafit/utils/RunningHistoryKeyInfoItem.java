/*
 * A plain holder that callers fill field by field. bHasHead and headDistance are extra display
 * fields. Note that headDistance is an int, while totaldistance is a long.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

// the summary of one sport session (running_history_keyinfo row)
public class RunningHistoryKeyInfoItem {
	public String running_id;
	// "yyyy-MM-dd HH:mm:ss"
	public String starttime;
	public int type;
	// seconds
	public long totaltime;
	// metres
	public long totaldistance;
	public int totalstep;
	// calories (1/1000 kcal)
	public long totalcalories;
	// seconds per km
	public long pace;
	public String macid;
	public String uid;

	// list display: this row opens a month, and the month's distance
	private boolean bHasHead;
	private int headDistance;

	public boolean getbHasHead() {
		return bHasHead;
	}

	public void setbHasHead(boolean bHasHead) {
		this.bHasHead = bHasHead;
	}

	public int getHeadDistance() {
		return headDistance;
	}

	public void setHeadDistance(int headDistance) {
		this.headDistance = headDistance;
	}
}
