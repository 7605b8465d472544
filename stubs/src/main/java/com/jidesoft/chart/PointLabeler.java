// Stand-in for JIDE's commercial com.jidesoft.chart.PointLabeler: the text shown for a point (pie segment labels).
package com.jidesoft.chart;

import com.jidesoft.chart.model.Chartable;

public interface PointLabeler {

	String getDisplayText(Chartable point);
}
