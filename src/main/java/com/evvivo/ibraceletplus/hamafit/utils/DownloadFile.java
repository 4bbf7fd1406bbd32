/*
 * The HTTP GET runs on the AsyncTask's background thread, and its true or false result reaches
 * onPostExecute on the main thread, which picks the broadcast action. The execute parameters are
 * ignored, because url and savePath come from the constructor. Every failure, including a non-200
 * answer, deletes the partial file, so success means the whole body was written.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the firmware file at url to savePath, then broadcasts
 * LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS, or _DOWNLOAD_ERROR when it failed (the
 * failure is also reported to CrashHandler).
 */
public class DownloadFile extends AsyncTask<String, String, Boolean> {
	Activity activity;
	String url;
	String savePath;

	public DownloadFile(Activity activity, String url, String savePath) {
		super();
		this.activity = activity;
		this.url = url;
		this.savePath = savePath;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Only 200 counts as success. Any other code is thrown, so it goes through the same
			// catch as a network error.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Download of " + url + " answered " + connection.getResponseCode());
			}
			// A file of an earlier try is replaced.
			new File(savePath).delete();
			InputStream input = connection.getInputStream();
			FileOutputStream output = new FileOutputStream(savePath);
			byte[] buffer = new byte[4096];
			int count;
			// read returns -1 at the end of the stream. Only count bytes are written because the
			// last chunk usually fills only part of the buffer.
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			output.close();
			input.close();
			connection.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Removes whatever part of the file was written before the failure, so a truncated
			// file never remains at savePath.
			new File(savePath).delete();
			CrashHandler.getInstance().handleUserException(activity, e, 1);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		Intent intent = new Intent(success ? "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS"
				: "LAFIT.ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_ERROR");
		// activity is used again after the download ends, so it must still be able to send
		// broadcasts then.
		activity.sendBroadcast(intent);
	}
}
