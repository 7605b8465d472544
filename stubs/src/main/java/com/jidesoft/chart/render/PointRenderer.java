// Stand-in for JIDE's commercial com.jidesoft.chart.render.PointRenderer: draws one point at pixel (x, y) and
// returns the shape drawn (or null).
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Graphics;
import java.awt.Shape;

public interface PointRenderer {

	Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable point, boolean isSelected,
			boolean hasRollover, boolean hasFocus, int x, int y);
}
