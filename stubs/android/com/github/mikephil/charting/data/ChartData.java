// Stands in for the chart library's chart data: the x labels and the data sets.
package com.github.mikephil.charting.data;

import java.util.List;

public class ChartData<D extends DataSet<?>> {
	private final List<String> xVals;
	private final List<D> dataSets;

	public ChartData(List<String> xVals, List<D> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<D> getDataSets() {
		return dataSets;
	}
}
