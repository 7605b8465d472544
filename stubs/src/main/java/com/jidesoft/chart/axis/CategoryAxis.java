// Stand-in for JIDE's commercial com.jidesoft.chart.axis.CategoryAxis: one tick per category, labelled with
// the category's name.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Category;
import com.jidesoft.range.CategoryRange;

import java.util.ArrayList;
import java.util.List;

public class CategoryAxis<T> extends Axis {

	public CategoryAxis(CategoryRange<?> range) {
		super(range);
	}

	public CategoryAxis(CategoryRange<?> range, String label) {
		super(range);
		setLabel(label);
	}

	@Override
	public Tick[] getTicks() {
		CategoryRange<?> range = (CategoryRange<?>) getRange();
		List<Tick> ticks = new ArrayList<Tick>();
		for (Category<?> c : range.getCategoryValues()) {
			double p = c.position();
			if (p >= range.minimum() && p <= range.maximum()) {
				ticks.add(new Tick(p, c.getName()));
			}
		}
		return ticks.toArray(new Tick[0]);
	}
}
