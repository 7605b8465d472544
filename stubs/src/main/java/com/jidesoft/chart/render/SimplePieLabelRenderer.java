// Stand-in for JIDE's commercial com.jidesoft.chart.render.SimplePieLabelRenderer: the label text in a rounded
// box; background, outline and text colours come from overridable hooks.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

public class SimplePieLabelRenderer implements PieLabelRenderer {
	private Font labelFont;
	private Stroke outlineStroke = new BasicStroke(1);

	public void setLabelFont(Font labelFont) {
		this.labelFont = labelFont;
	}

	public void setOutlineStroke(BasicStroke outlineStroke) {
		this.outlineStroke = outlineStroke;
	}

	protected Color createBackground(Chart chart, ChartModel model, Chartable point) {
		return Color.white;
	}

	protected Color createLabelColor(Chart chart, ChartModel model, Chartable point) {
		return Color.black;
	}

	protected Color createOutlineColor(Chart chart, ChartModel model, Chartable point) {
		return Color.gray;
	}

	@Override
	public void renderLabel(Graphics2D g, Chart chart, ChartModel model, Chartable point, String text, Point2D at) {
		if (text == null || text.isEmpty()) {
			return;
		}
		if (labelFont != null) {
			g.setFont(labelFont);
		}
		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(text) + 4, h = fm.getHeight();
		RoundRectangle2D box = new RoundRectangle2D.Double(at.getX() - w / 2.0, at.getY() - h / 2.0, w, h, h / 2.0, h / 2.0);
		g.setColor(createBackground(chart, model, point));
		g.fill(box);
		Stroke old = g.getStroke();
		g.setStroke(outlineStroke);
		g.setColor(createOutlineColor(chart, model, point));
		g.draw(box);
		g.setStroke(old);
		g.setColor(createLabelColor(chart, model, point));
		g.drawString(text, (float) box.getX() + 2, (float) (box.getY() + fm.getAscent()));
	}
}
