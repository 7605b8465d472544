// Stand-in for JIDE's commercial com.jidesoft.chart.render.PieSegmentRenderer: draws a pie segment and its label.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

public interface PieSegmentRenderer {

	PieLabelRenderer getPieLabelRenderer();

	void renderSegment(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment, Color color,
			boolean hasRollover);

	void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment);
}
