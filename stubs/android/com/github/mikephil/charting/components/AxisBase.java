// Stands in for the chart library's axis settings: holds what it is given.
package com.github.mikephil.charting.components;

public class AxisBase {
	private boolean enabled = true, drawGridLines = true, drawLabels = true;
	private int gridColor, axisLineColor, textColor;
	private float textSize;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setAxisLineColor(int color) {
		axisLineColor = color;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * Stored as given; MPAndroidChart clamps it and converts it from dp.
	 */
	public void setTextSize(float size) {
		textSize = size;
	}
}
