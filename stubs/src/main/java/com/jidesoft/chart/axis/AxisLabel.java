// Stand-in for JIDE's commercial com.jidesoft.chart.axis.AxisLabel: the caption of an axis.
package com.jidesoft.chart.axis;

public class AxisLabel {
	private final String label;

	public AxisLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label;
	}
}
