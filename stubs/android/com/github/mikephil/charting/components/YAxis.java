// Stands in for the chart library's y axis: holds its settings.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
