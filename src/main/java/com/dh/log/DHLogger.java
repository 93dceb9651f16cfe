package com.dh.log;

import android.util.Log;

/**
 * The SDK's log lines, written to logcat under the tag "DHLogger".
 */
public class DHLogger {

	public static final String TAG = "DHLogger";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String identify, String type, String log) {
		Log.d(TAG, identify + " " + type + " " + log);
	}

	public static void e(String identify, String type, String log) {
		Log.e(TAG, identify + " " + type + " " + log);
	}
}
