// Stand-in for JIDE's commercial com.jidesoft.chart.event.ChartSelectionEvent: the chart's visible range was
// zoomed, in or out.
package com.jidesoft.chart.event;

import java.util.EventObject;

public class ChartSelectionEvent extends EventObject {
	private final ZoomDirection direction;

	public ChartSelectionEvent(Object source, ZoomDirection direction) {
		super(source);
		this.direction = direction;
	}

	public ZoomDirection getDirection() {
		return direction;
	}
}
