// Stand-in for JIDE's commercial com.jidesoft.chart.model.ChartModelListener.
package com.jidesoft.chart.model;

import java.util.EventListener;

public interface ChartModelListener extends EventListener {

	void chartModelChanged();
}
