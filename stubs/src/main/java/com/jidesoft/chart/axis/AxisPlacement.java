// Stand-in for JIDE's commercial com.jidesoft.chart.axis.AxisPlacement: FLOATING draws the axis line where the
// other axis is zero instead of at the plot edge.
package com.jidesoft.chart.axis;

public enum AxisPlacement {
	FLOATING
}
