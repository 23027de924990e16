/*
 * Wraps android.util.Log at warn and error levels under one fixed tag, with printf-style
 * formatting.
 */
package com.jalvedex.utils;

import android.util.Log;

/**
 * Logs under one tag. The message is formatted only when args are given, so a plain message may
 * hold '%'.
 */
public class LogUtils {

	private static final String TAG = "jalvedex";

	public static void w(String format, Object... args) {
		Log.w(TAG, format(format, args));
	}

	public static void w(Throwable t, String format, Object... args) {
		Log.w(TAG, format(format, args), t);
	}

	public static void e(Throwable t, String format, Object... args) {
		Log.e(TAG, format(format, args), t);
	}

	private static String format(String format, Object... args) {
		// For example, w("50%") logs "50%" as it stands, while w("%d%%", 50) also gives "50%";
		// once args are present, every '%' in format is parsed.
		return args.length == 0 ? format : String.format(format, args);
	}
}
