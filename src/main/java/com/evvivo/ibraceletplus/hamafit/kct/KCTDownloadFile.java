/*
 * Fetches firmware bytes for a platform code from KCTBluetoothManager on a background thread and
 * writes them to <sd card dir>/hamafit/firmware/<version>.zip. doInBackground returns the version
 * string on success or null on failure. Each failure path has already sent the ERROR broadcast and
 * reported the exception to CrashHandler by the time null is returned. onPostExecute therefore
 * only has to send the SUCCESS broadcast for a non-null result.
 */
package com.evvivo.ibraceletplus.hamafit.kct;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.evvivo.ibraceletplus.hamafit.utils.CrashHandler;
import com.evvivo.ibraceletplus.hamafit.utils.SysUtils;
import com.kct.bluetooth.KCTBluetoothManager;

import java.io.File;
import java.io.FileOutputStream;

public class KCTDownloadFile extends AsyncTask<String, String, String> {
	/**
	 * Used both as the file name and as the task's result; for example "2.1" is written to
	 * 2.1.zip.
	 */
	String newServerFwVer;
	Activity activity;
	int platformCode;

	public KCTDownloadFile(Activity activity, String serverFwVer,
			int platformCode) {
		super();
		this.activity = activity;
		this.platformCode = platformCode;
		newServerFwVer = serverFwVer;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			String firmwarePath = "";
			// Fetched before the directory is created, so a failure here goes straight to the
			// catch block below.
			byte buffer[] = KCTBluetoothManager.getInstance().getDFU_data(
					platformCode);

			// 把固件写文件

			firmwarePath = SysUtils.createSDCardDir("/hamafit/firmware");
			// An empty path means the directory could not be created. That case is handled like a
			// failure but with a dedicated exception message.
			if (firmwarePath.length() != 0) {
				firmwarePath += "/" + newServerFwVer + ".zip";
				File orgFile = new File(firmwarePath);
				// Any earlier file with the same version is removed first. The result of delete()
				// is ignored, so a missing file is not an error.
				orgFile.delete();

				FileOutputStream fileOutputStream = new FileOutputStream(
						firmwarePath);
				try {
					fileOutputStream.write(buffer);
					fileOutputStream.flush();
				} finally {
					fileOutputStream.close();
				}
			} else {
				Intent intent = new Intent(
						"LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
				activity.sendBroadcast(intent);

				Exception exception = new Exception(
						"Can not create firmware path on the sd card with platformCode : "
								+ platformCode);
				CrashHandler.getInstance().handleUserException(activity,
						exception, 1);
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Intent intent = new Intent(
					"LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
			activity.sendBroadcast(intent);
			CrashHandler.getInstance().handleUserException(activity, e,
					1);
			return null;
		}

		return newServerFwVer;
	}

	@Override
	protected void onPostExecute(String result) {
		// null: the error was already broadcast.
		if (result == null) {
			return;
		}
		Intent intent = new Intent(
				"LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS");
		activity.sendBroadcast(intent);
	}
}
