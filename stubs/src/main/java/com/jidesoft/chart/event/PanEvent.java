// Stand-in for JIDE's commercial com.jidesoft.chart.event.PanEvent: the chart's visible range was dragged.
package com.jidesoft.chart.event;

import java.util.EventObject;

public class PanEvent extends EventObject {

	public PanEvent(Object source) {
		super(source);
	}
}
