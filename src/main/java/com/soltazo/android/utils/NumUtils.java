package com.soltazo.android.utils;

import com.soltazo.reader.cache.CommonCache;

public class NumUtils {
	/** 按屏幕尺寸得出的标题字号调整值 */
	public static int getFontSize(int width, int height) {
		return CommonCache.adjustFontSize(width, height);
	}
}
