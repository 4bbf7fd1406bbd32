/*
 * A single shared instance writes a caught Throwable to the log and, through
 * SysUtils.writeTxtToFile, appends it to the crash file with the level and the caller's class name
 * in front. writeTxtToFile adds the time stamp.
 */
package com.evvivo.ibraceletplus.hamafit.utils;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records errors the app caught and went on from: to the log and to /hamafit/log/crash.log.
 */
public class CrashHandler {
	private static final String TAG = "CrashHandler";
	private static final CrashHandler instance = new CrashHandler();

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	/** Logs ex with its level (1 = an operation failed) and appends its stack trace to the crash log. */
	public void handleUserException(Context context, Throwable ex, int level) {
		// The stack trace is rendered into a string so the whole trace goes into the file as text.
		// context must not be null, because its class name is read.
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		Log.e(TAG, "level " + level + ": " + ex, ex);
		SysUtils.writeTxtToFile("[level " + level + "] " + context.getClass().getName() + ": " + trace,
				"/hamafit/log/", "crash.log");
	}
}
