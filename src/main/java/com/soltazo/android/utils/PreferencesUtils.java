package com.soltazo.android.utils;

import android.content.Context;

public class PreferencesUtils {
	private static final String PREFERENCE_NAME = "soltazo";

	public static void putLong(Context context, String key, long value) {
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

	/** 不存在时返回-1 */
	public static long getLong(Context context, String key) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getLong(key, -1);
	}
}
