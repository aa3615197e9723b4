// Stand-in for the reading engine's colour value ("#RRGGBB").
package org.geometerplus.zlibrary.core.util;

public final class ZLColor {
	public final short Red;
	public final short Green;
	public final short Blue;

	public ZLColor(String colorStr) {
		int rgb = Integer.parseInt(colorStr.startsWith("#") ? colorStr.substring(1) : colorStr, 16);
		Red = (short) ((rgb >> 16) & 0xFF);
		Green = (short) ((rgb >> 8) & 0xFF);
		Blue = (short) (rgb & 0xFF);
	}

	public int intValue() {
		return (Red << 16) + (Green << 8) + Blue;
	}
}
