// Stand-in for JIDE's commercial com.jidesoft.interval.ClosedInterval: [start, start + size], ends included.
package com.jidesoft.interval;

public class ClosedInterval implements MutableInterval {
	private final double min;
	private final double max;

	public ClosedInterval(double start, double size) {
		min = start;
		max = start + size;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public boolean contains(double value) {
		return value >= min && value <= max;
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
