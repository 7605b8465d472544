// Stand-in for JIDE's commercial com.jidesoft.chart.BarResizePolicy: RESIZE_OFF keeps bars at the width they
// had for the range the chart was first laid out with, instead of widening them when zoomed.
package com.jidesoft.chart;

public enum BarResizePolicy {
	RESIZE_OFF
}
