// Stand-in for JIDE's commercial com.jidesoft.chart.model.RealPosition: a plain numeric position.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public class RealPosition implements Positionable {
	private final double position;

	public RealPosition(double position) {
		this.position = position;
	}

	@Override
	public double position() {
		return position;
	}

	@Override
	public int compareTo(Positionable o) {
		return Double.compare(position, o.position());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RealPosition && Double.compare(((RealPosition) o).position, position) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(position);
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
