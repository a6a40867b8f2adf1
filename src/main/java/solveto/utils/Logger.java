package solveto.utils;

import android.util.Log;

/**
 * The app's log: debug and error lines under one tag.
 */
public class Logger {
	private static final String TAG = "solveto";

	public static void debugLog(String msg) {
		Log.d(TAG, msg);
	}

	public static void errorLog(String msg) {
		Log.e(TAG, msg);
	}
}
