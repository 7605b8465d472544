// Stand-in for JIDE's commercial com.jidesoft.chart.render.CandlestickPointRenderer: an open/high/low/close
// point as a wick from low to high and a body from open to close, as wide as the point's interval.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.ChartPointOHLC;
import com.jidesoft.chart.model.Chartable;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

public class CandlestickPointRenderer extends DefaultPointRenderer {

	@Override
	public Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable point, boolean isSelected,
			boolean hasRollover, boolean hasFocus, int x, int y) {
		if (!(point instanceof ChartPointOHLC)) {
			return super.renderPoint(g, chart, model, point, isSelected, hasRollover, hasFocus, x, y);
		}
		ChartPointOHLC p = (ChartPointOHLC) point;
		double t = p.getX().position();
		int left = chart.calculatePixelX(t - p.getInterval() / 2), right = chart.calculatePixelX(t + p.getInterval() / 2);
		int open = chart.calculatePixelY(p.getOpen()), close = chart.calculatePixelY(p.getClose());
		Color color = chart.getPointStyle(model, point).getPointColor();
		Rectangle body = new Rectangle(left, Math.min(open, close), Math.max(1, right - left), Math.max(1, Math.abs(open - close)));
		g.setColor(color.darker());
		g.drawLine(x, chart.calculatePixelY(p.getHigh()), x, chart.calculatePixelY(p.getLow()));
		g.setColor(hasRollover ? color.brighter() : color);
		g.fillRect(body.x, body.y, body.width, body.height);
		g.setColor(color.darker());
		g.drawRect(body.x, body.y, body.width, body.height);
		return body;
	}
}
