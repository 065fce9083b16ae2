/*
 * Thin wrappers that supply the app's tag and never pass a null message to Log.
 */
package com.quarono.utils;

import android.util.Log;

/**
 * Short logging calls over android.util.Log, with one tag for the app unless a tag is given.
 */
public class L {
	private static final String TAG = "Quarono";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable throwable) {
		Log.e(tag, String.valueOf(msg), throwable);
	}
}
