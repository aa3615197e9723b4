// Stands in for the chart library's line data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
	/**
	 * Only stored here; MPAndroidChart's renderer draws with these.
	 */
	private boolean drawCircles = true, drawFilled;
	private int fillColor;

	public LineDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}

	public void setDrawCircles(boolean enabled) {
		drawCircles = enabled;
	}

	public void setDrawFilled(boolean enabled) {
		drawFilled = enabled;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}
}
