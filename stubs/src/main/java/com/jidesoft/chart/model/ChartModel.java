// Stand-in for JIDE's commercial com.jidesoft.chart.model.ChartModel: a named, indexed sequence of points.
package com.jidesoft.chart.model;

public interface ChartModel extends Iterable<Chartable> {

	String getName();

	Chartable getPoint(int index);

	int getPointCount();

	void addChartModelListener(ChartModelListener listener);

	void removeChartModelListener(ChartModelListener listener);
}
