// Stand-in for JIDE's commercial com.jidesoft.chart.axis.TickCalculator: computes the ticks for a range.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

public interface TickCalculator<T> {

	Tick[] calculateTicks(Range<T> range);
}
