// Stand-in for JIDE's commercial com.jidesoft.chart.event.ZoomLocation: MOUSE_CURSOR zooms about the mouse
// position; without it a zoomer zooms about the middle of the plot.
package com.jidesoft.chart.event;

public enum ZoomLocation {
	MOUSE_CURSOR
}
