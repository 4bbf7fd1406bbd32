/*
 * An immutable task row: its id, the key reached so far and the key it ends at. In the test, a
 * task drops out of its query once currentkey reaches targetkey.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

// a cloud download task: fetch the data from currentkey up to targetkey
public class DownloadInfoItem {
	private int id;
	private int currentkey;
	private int targetkey;

	public DownloadInfoItem(int id, int currentkey, int targetkey) {
		this.id = id;
		this.currentkey = currentkey;
		this.targetkey = targetkey;
	}

	public int getId() {
		return id;
	}

	public int getCurrentkey() {
		return currentkey;
	}

	public int getTargetkey() {
		return targetkey;
	}
}
