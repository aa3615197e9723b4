package com.soltazo.reader.common;

/**
 * 选色: 选定的颜色交给 OnColorChangedListener.
 */
public class ColorPickerDialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}
}
