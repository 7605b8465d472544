// Stand-in for JIDE's commercial com.jidesoft.chart.model.Highlight: a named key that a chart maps to a style.
package com.jidesoft.chart.model;

public class Highlight {
	private final String name;

	public Highlight(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
