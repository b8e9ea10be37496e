/*
 * Static wrappers over android.util.Log, one per level. The one-argument w logs under the shared
 * tag ZTune, and every other method uses the caller's tag.
 */
package com.brilerel.ztune.tools.util;

import android.util.Log;

/**
 * Log output over android.util.Log
 */
public class LogUtil {
	private static final String TAG = "ZTune";

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
