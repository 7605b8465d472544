// Stand-in for JIDE's commercial com.jidesoft.chart.ChartType: XY is the default plot, PIE draws the first model as a pie.
package com.jidesoft.chart;

public enum ChartType {
	XY, PIE
}
