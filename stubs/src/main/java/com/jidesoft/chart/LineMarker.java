// Stand-in for JIDE's commercial com.jidesoft.chart.LineMarker: a line across the plot at a value of the y axis
// (horizontal) or x axis (vertical).
package com.jidesoft.chart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class LineMarker {
	private final Chart chart;
	private final Orientation orientation;
	private final double value;
	private final Color color;

	public LineMarker(Chart chart, Orientation orientation, double value, Color color) {
		this.chart = chart;
		this.orientation = orientation;
		this.value = value;
		this.color = color;
	}

	public void draw(Graphics2D g) {
		Rectangle plot = chart.getPlotBounds();
		g.setColor(color);
		if (orientation == Orientation.horizontal) {
			int y = chart.calculatePixelY(value);
			if (y >= plot.y && y <= plot.y + plot.height) {
				g.drawLine(plot.x, y, plot.x + plot.width, y);
			}
		} else {
			int x = chart.calculatePixelX(value);
			if (x >= plot.x && x <= plot.x + plot.width) {
				g.drawLine(x, plot.y, x, plot.y + plot.height);
			}
		}
	}
}
