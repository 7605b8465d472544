// Stand-in for JIDE's commercial com.jidesoft.chart.model.ChartModelIterator: walks a model's points by index.
package com.jidesoft.chart.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ChartModelIterator implements Iterator<Chartable> {
	private final ChartModel model;
	private int index;

	public ChartModelIterator(ChartModel model) {
		this.model = model;
	}

	@Override
	public boolean hasNext() {
		return index < model.getPointCount();
	}

	@Override
	public Chartable next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return model.getPoint(index++);
	}
}
