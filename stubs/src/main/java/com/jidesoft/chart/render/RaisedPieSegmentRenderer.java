// Stand-in for JIDE's commercial com.jidesoft.chart.render.RaisedPieSegmentRenderer: segments shaded from a
// lighter centre to the full colour at the rim, so the pie looks raised.
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

public class RaisedPieSegmentRenderer extends AbstractPieSegmentRenderer {

	@Override
	protected void fillSegment(Graphics2D g, Arc2D segment, Color color, boolean hasRollover) {
		Color base = hasRollover ? color.brighter() : color;
		float radius = (float) Math.max(1, segment.getWidth() / 2);
		g.setPaint(new RadialGradientPaint(new Point2D.Double(segment.getCenterX(), segment.getCenterY()), radius,
				new float[] { 0f, 1f }, new Color[] { base.brighter(), base }));
		g.fill(segment);
	}
}
