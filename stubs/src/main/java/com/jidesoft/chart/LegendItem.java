// Stand-in for JIDE's commercial com.jidesoft.chart.LegendItem: one entry of a Legend.
package com.jidesoft.chart;

import java.awt.Component;

public interface LegendItem<A, B> {

	Component getComponent();

	A getItem();

	String getLabel();

	B getSource();
}
