// Stand-in for JIDE's commercial com.jidesoft.chart.render.RaisedBarRenderer: a bar with a bevelled edge, light
// on the top and left and dark on the bottom and right.
package com.jidesoft.chart.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

public class RaisedBarRenderer {
	private int edgeSize = 4;

	public void setEdgeSize(int edgeSize) {
		this.edgeSize = edgeSize;
	}

	public void renderBar(Graphics2D g, Color color, Rectangle bar, boolean hasRollover) {
		Color base = hasRollover ? color.brighter() : color;
		g.setColor(base);
		g.fill(bar);
		int e = Math.min(edgeSize, Math.min(bar.width, bar.height) / 4);
		if (e <= 0) {
			return;
		}
		int x0 = bar.x, y0 = bar.y, x1 = bar.x + bar.width, y1 = bar.y + bar.height;
		g.setColor(base.brighter());
		g.fill(new Polygon(new int[] { x0, x1, x1 - e, x0 + e, x0 + e, x0 }, new int[] { y0, y0, y0 + e, y0 + e, y1 - e, y1 }, 6));
		g.setColor(base.darker());
		g.fill(new Polygon(new int[] { x1, x1, x0, x0 + e, x1 - e, x1 - e }, new int[] { y0, y1, y1, y1 - e, y1 - e, y0 + e }, 6));
	}
}
