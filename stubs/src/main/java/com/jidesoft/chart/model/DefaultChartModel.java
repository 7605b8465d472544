// Stand-in for JIDE's commercial com.jidesoft.chart.model.DefaultChartModel: a list of points that tells its
// listeners when points are added.
package com.jidesoft.chart.model;

import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultChartModel implements ChartModel {
	private String name;
	private final List<Chartable> points = new ArrayList<Chartable>();
	private final List<ChartModelListener> listeners = new CopyOnWriteArrayList<ChartModelListener>();

	public DefaultChartModel() {
		this("");
	}

	public DefaultChartModel(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void addPoint(Chartable point) {
		points.add(point);
		fireModelChanged();
	}

	@Override
	public Chartable getPoint(int index) {
		return points.get(index);
	}

	@Override
	public int getPointCount() {
		return points.size();
	}

	public Range<?> getYRange() {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Chartable p : points) {
			double y = p.getY().position();
			if (!Double.isNaN(y)) {
				min = Math.min(min, y);
				max = Math.max(max, y);
			}
		}
		return min > max ? new NumericRange(0, 0) : new NumericRange(min, max);
	}

	@Override
	public void addChartModelListener(ChartModelListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeChartModelListener(ChartModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public Iterator<Chartable> iterator() {
		return new ChartModelIterator(this);
	}

	protected void fireModelChanged() {
		for (ChartModelListener l : listeners) {
			l.chartModelChanged();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
