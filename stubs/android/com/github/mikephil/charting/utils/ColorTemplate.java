// Stands in for the chart library's colour sets.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
	public static final int[] VORDIPLOM_COLORS = {0xFFB5E3A0, 0xFFF5EC9A, 0xFFF7C996, 0xFF9ED8F0, 0xFFF2A0AE};
}
