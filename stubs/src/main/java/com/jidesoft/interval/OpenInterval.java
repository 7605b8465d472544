// Stand-in for JIDE's commercial com.jidesoft.interval.OpenInterval: (start, start + size), ends excluded.
package com.jidesoft.interval;

public class OpenInterval implements MutableInterval {
	private final double min;
	private final double max;

	public OpenInterval(int start, int size) {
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
		return value > min && value < max;
	}

	@Override
	public String toString() {
		return "(" + min + ", " + max + ")";
	}
}
