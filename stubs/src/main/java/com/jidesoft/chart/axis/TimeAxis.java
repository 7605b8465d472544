// Stand-in for JIDE's commercial com.jidesoft.chart.axis.TimeAxis: an axis over dates (positions in epoch millis).
package com.jidesoft.chart.axis;

import com.jidesoft.range.TimeRange;

public class TimeAxis extends Axis {

	public TimeAxis(TimeRange range) {
		super(range);
	}

	@Override
	public TimeRange getRange() {
		return (TimeRange) super.getRange();
	}

	public void setRange(long from, long to) {
		setRange(new TimeRange(from, to));
	}
}
