package com.soltazo.android.utils;

public class StringUtil {
	/** 非null且去掉空白后不为空 */
	public static boolean isNotBlankAndEmpty(String str) {
		return str != null && str.trim().length() > 0;
	}
}
