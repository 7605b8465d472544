// Stand-in for JIDE's commercial com.jidesoft.chart.model.ChartCategory: a category that may carry a highlight.
package com.jidesoft.chart.model;

import com.jidesoft.range.Category;

public class ChartCategory<T> extends Category<T> {
	private Highlight highlight;

	public ChartCategory(T value) {
		super(value);
	}

	public ChartCategory(T value, Highlight highlight) {
		super(value);
		this.highlight = highlight;
	}

	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}
}
