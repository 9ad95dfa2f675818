// Stand-in for the ralsadex framework library (com.ralsadex.framework), which can't be had: only what this project calls.
package com.ralsadex.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default SharedPreferences.
 */
public class PrefsUtils {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static int loadPrefInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	public static void savePrefInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static long loadPrefLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void savePrefLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void savePrefBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static String loadPrefString(Context context, String key) {
		return loadPrefString(context, key, null);
	}

	public static String loadPrefString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void savePrefString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}
}
