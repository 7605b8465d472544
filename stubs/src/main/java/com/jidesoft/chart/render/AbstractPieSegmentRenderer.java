// Stand-in for JIDE's commercial com.jidesoft.chart.render.AbstractPieSegmentRenderer: outlines and labels pie
// segments; subclasses fill them. Labels sit two thirds of the way out along the segment's middle angle.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.PointLabeler;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public abstract class AbstractPieSegmentRenderer implements PieSegmentRenderer {
	private PieLabelRenderer pieLabelRenderer = new SimplePieLabelRenderer();
	private PointLabeler pointLabeler = point -> String.valueOf(point);
	private boolean alwaysShowOutlines = true;

	@Override
	public PieLabelRenderer getPieLabelRenderer() {
		return pieLabelRenderer;
	}

	public void setPieLabelRenderer(PieLabelRenderer pieLabelRenderer) {
		this.pieLabelRenderer = pieLabelRenderer;
	}

	public void setPointLabeler(PointLabeler pointLabeler) {
		this.pointLabeler = pointLabeler;
	}

	public void setAlwaysShowOutlines(boolean alwaysShowOutlines) {
		this.alwaysShowOutlines = alwaysShowOutlines;
	}

	protected abstract void fillSegment(Graphics2D g, Arc2D segment, Color color, boolean hasRollover);

	@Override
	public void renderSegment(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment, Color color,
			boolean hasRollover) {
		fillSegment(g, segment, color, hasRollover);
		if (alwaysShowOutlines || (hasRollover && chart.isSelectionShowsOutline())) {
			g.setColor(chart.getStyle(model).getLineColor());
			g.draw(segment);
		}
	}

	@Override
	public void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, Arc2D segment) {
		double mid = Math.toRadians(segment.getAngleStart() + segment.getAngleExtent() / 2);
		double r = segment.getWidth() / 3;
		Point2D at = new Point2D.Double(segment.getCenterX() + r * Math.cos(mid), segment.getCenterY() - r * Math.sin(mid));
		pieLabelRenderer.renderLabel(g, chart, model, point, pointLabeler.getDisplayText(point), at);
	}
}
