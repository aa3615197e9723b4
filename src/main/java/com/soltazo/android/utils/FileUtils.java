package com.soltazo.android.utils;

import android.graphics.Bitmap;

public class FileUtils {
	/** 将图片缩放到指定宽高 */
	public static Bitmap scaleImg(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
