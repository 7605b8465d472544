// Stand-in for JIDE's commercial com.jidesoft.chart.Orientation.
package com.jidesoft.chart;

public enum Orientation {
	horizontal, vertical
}
