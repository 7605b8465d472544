// Stand-in for JIDE's commercial com.jidesoft.chart.render.DefaultPointRenderer: a filled circle or box in the
// point's style, outlined when rolled over.
package com.jidesoft.chart.render;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.PointShape;
import com.jidesoft.chart.model.ChartModel;
import com.jidesoft.chart.model.Chartable;
import com.jidesoft.chart.style.ChartStyle;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class DefaultPointRenderer implements PointRenderer {

	@Override
	public Shape renderPoint(Graphics g, Chart chart, ChartModel model, Chartable point, boolean isSelected,
			boolean hasRollover, boolean hasFocus, int x, int y) {
		Graphics2D g2 = (Graphics2D) g;
		ChartStyle style = chart.getPointStyle(model, point);
		int size = style.getPointSize();
		Shape shape = style.getPointShape() == PointShape.BOX ? new Rectangle2D.Double(x - size / 2.0, y - size / 2.0, size, size)
				: new Ellipse2D.Double(x - size / 2.0, y - size / 2.0, size, size);
		g2.setColor(style.getPointColor());
		g2.fill(shape);
		if (hasRollover || isSelected) {
			g2.setColor(style.getPointColor().darker());
			g2.draw(shape);
		}
		return shape;
	}
}
