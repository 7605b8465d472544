// Stand-in for JIDE's commercial com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape: a rounded box with
// an arrow under it. The balloon size ratio is the share of the height the box takes (the arrow the rest, none
// at 1), the vertex position where along the width the arrow points (0 left .. 1 right), the arrow right ratio
// the share of the arrow's base that lies right of its tip.
package com.jidesoft.tooltip.shapes;

import com.jidesoft.tooltip.BalloonShape;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

public class RoundedRectangularBalloonShape implements BalloonShape {
	private static final int ARC = 12, PAD = 6;
	private double balloonSizeRatio = 0.8, vertexPosition = 0.5, arrowRightRatio = 0.5;

	public RoundedRectangularBalloonShape() {
	}

	public void setBalloonSizeRatio(double ratio) {
		balloonSizeRatio = Math.max(0.1, Math.min(1, ratio));
	}

	public void setVertexPosition(double position) {
		vertexPosition = Math.max(0, Math.min(1, position));
	}

	public void setArrowRightRatio(double ratio) {
		arrowRightRatio = Math.max(0, Math.min(1, ratio));
	}

	private int bodyHeight(Dimension size) {
		return (int) Math.round(size.height * balloonSizeRatio);
	}

	public Dimension getPreferredSize(Dimension content) {
		return new Dimension(content.width + 2 * PAD, (int) Math.ceil((content.height + 2 * PAD) / balloonSizeRatio));
	}

	public Rectangle getContentBounds(Dimension size) {
		return new Rectangle(PAD, PAD, size.width - 2 * PAD, bodyHeight(size) - 2 * PAD);
	}

	public Shape createShape(Dimension size) {
		int body = bodyHeight(size);
		Area shape = new Area(new RoundRectangle2D.Double(0, 0, size.width - 1, body - 1, ARC, ARC));
		int arrow = size.height - body;
		if (arrow > 0) {
			Point v = getVertex(size);
			int base = Math.min(arrow, size.width / 3);
			double right = v.x + base * arrowRightRatio, left = right - base;
			left = Math.max(ARC / 2, Math.min(left, size.width - ARC / 2 - base));
			Path2D.Double p = new Path2D.Double();
			p.moveTo(left, body - 2);
			p.lineTo(left + base, body - 2);
			p.lineTo(v.x, v.y);
			p.closePath();
			shape.add(new Area(p));
		}
		return shape;
	}

	public Point getVertex(Dimension size) {
		return new Point((int) Math.round((size.width - 1) * vertexPosition), size.height - 1);
	}
}
