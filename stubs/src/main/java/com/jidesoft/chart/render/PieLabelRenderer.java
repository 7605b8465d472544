// Stand-in for JIDE's commercial com.jidesoft.chart.render.PieLabelRenderer: draws a segment's label centred at
// a point.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;

public interface PieLabelRenderer {

	void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, String text, Point2D at);
}
