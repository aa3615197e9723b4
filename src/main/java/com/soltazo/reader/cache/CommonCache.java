/*
 * Caches parsed colors by their string form, so each distinct string that has no stored value is
 * turned into a ZLColor once, and maps a screen width to a font-size adjustment step.
 */
package com.soltazo.reader.cache;

import java.util.HashMap;
import java.util.Map;

import org.geometerplus.zlibrary.core.util.ZLColor;

public class CommonCache {

	private static Map<String,ZLColor> colors = new HashMap<String, ZLColor>();
	/**
	 * 颜色获取缓存
	 * @param colorStr
	 * @return ZLColor
	 */
	public static ZLColor getColor(String colorStr){
		// A missing key, or one mapped to null, builds and stores a new ZLColor, and later calls
		// return that same instance.
		if(null==colors.get(colorStr))
			colors.put(colorStr, new ZLColor(colorStr));
		
		return colors.get(colorStr);
	}
	
	/**
	 * 根据屏幕大小返回字体大小变量
	 * @param screenWidth
	 * @param screenHeight
	 * @return int 字体大小改变值
	 */
	public static int adjustFontSize(int screenWidth , int screenHeight){
		int adjust = 4 ;
		
		// Only the width decides the step: 500 falls between 481 and 540 and takes the final else
		// (4), 1080 gives 5.
		if (screenWidth <= 240) {
			adjust = -1;
		} else if (screenWidth <= 320) {
			adjust = 2;
		} else if (screenWidth <= 480) {
			adjust = 3;
		} else if (screenWidth > 540) {
			if(screenWidth>800){
				adjust = 5;
			}else{
				adjust = 4;
			}
		} else {
			adjust = 4;
		}
		
		return adjust ;
	}
}
