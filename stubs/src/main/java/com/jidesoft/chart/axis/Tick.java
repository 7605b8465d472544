// Stand-in for JIDE's commercial com.jidesoft.chart.axis.Tick: a labelled position on an axis.
package com.jidesoft.chart.axis;

public class Tick {
	private double position;
	private final String label;

	public Tick(double position, String label) {
		this.position = position;
		this.label = label;
	}

	public double getPosition() {
		return position;
	}

	public void setPosition(double position) {
		this.position = position;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String toString() {
		return label + "@" + position;
	}
}
