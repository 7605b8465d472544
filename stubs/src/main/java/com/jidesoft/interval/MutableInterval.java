// Stand-in for JIDE's commercial com.jidesoft.interval.MutableInterval: an interval of doubles.
package com.jidesoft.interval;

public interface MutableInterval {

	double getMin();

	double getMax();

	boolean contains(double value);
}
