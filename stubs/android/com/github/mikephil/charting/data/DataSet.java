// Stands in for the chart library's data set: its entries, label and drawing settings.
package com.github.mikephil.charting.data;

import java.util.List;

public class DataSet<E extends Entry> {
	private final List<E> yVals;
	private final String label;
	private int[] colors;
	private int highLightColor, valueTextColor;
	private float valueTextSize;
	private boolean drawValues = true;

	public DataSet(List<E> yVals, String label) {
		this.yVals = yVals;
		this.label = label;
	}

	public List<E> getYVals() {
		return yVals;
	}

	public String getLabel() {
		return label;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	public void setColor(int color) {
		colors = new int[]{color};
	}

	public int[] getColors() {
		return colors;
	}

	public void setHighLightColor(int color) {
		highLightColor = color;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public void setValueTextSize(float size) {
		// Stored as given; MPAndroidChart converts it from dp to pixels.
		valueTextSize = size;
	}
}
