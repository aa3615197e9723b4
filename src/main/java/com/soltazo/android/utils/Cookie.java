package com.soltazo.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** 以SharedPreferences文件保存的键值 */
public class Cookie {
	private SharedPreferences preferences;

	public Cookie(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void putVal(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void putVal(String key, boolean value) {
		putBool(key, value);
	}

	public void putBool(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}

	public String getVal(String key) {
		return preferences.getString(key, "");
	}

	public boolean getBool(String key) {
		return preferences.getBoolean(key, false);
	}
}
