// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.log;

import android.util.Log;

/**
 * Logging through android.util.Log, written only while debugging is on and at or above the level.
 */
public class NLog {
	private static final String TAG = "NLog";
	private static boolean sDebug = false;
	private static int sLevel = Log.VERBOSE;

	public static void setDebug(boolean debug, int level) {
		sDebug = debug;
		sLevel = level;
	}

	public static void trace(int level, String message) {
		log(level, TAG, message);
	}

	public static void v(String tag, String format, Object... args) {
		log(Log.VERBOSE, tag, format(format, args));
	}

	public static void d(String tag, String format, Object... args) {
		log(Log.DEBUG, tag, format(format, args));
	}

	public static void i(String tag, String format, Object... args) {
		log(Log.INFO, tag, format(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		log(Log.WARN, tag, format(format, args));
	}

	public static void printStackTrace(Throwable e) {
		log(Log.ERROR, TAG, Log.getStackTraceString(e));
	}

	private static String format(String format, Object... args) {
		if (args == null || args.length == 0) {
			return format;
		}
		return String.format(format, args);
	}

	private static void log(int level, String tag, String message) {
		if (sDebug && level >= sLevel) {
			Log.println(level, tag, String.valueOf(message));
		}
	}
}
