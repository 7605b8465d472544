// Stand-in for JIDE's commercial com.jidesoft.chart.PointShape: the mark drawn for a point.
package com.jidesoft.chart;

public enum PointShape {
	BOX, CIRCLE
}
