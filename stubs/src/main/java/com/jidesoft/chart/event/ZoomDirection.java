// Stand-in for JIDE's commercial com.jidesoft.chart.event.ZoomDirection.
package com.jidesoft.chart.event;

public enum ZoomDirection {
	IN, OUT
}
