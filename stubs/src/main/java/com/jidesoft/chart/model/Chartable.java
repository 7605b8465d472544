// Stand-in for JIDE's commercial com.jidesoft.chart.model.Chartable: a point with x and y positions.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public interface Chartable {

	Positionable getX();

	Positionable getY();

	Highlight getHighlight();
}
