// Stand-in for JIDE's commercial com.jidesoft.chart.style.ChartStyle: how a model (or a highlight) is drawn —
// colour, whether lines, points and bars show, point shape and size, bar width.
package com.jidesoft.chart.style;

import com.jidesoft.chart.PointShape;

import java.awt.Color;

public class ChartStyle {
	private Color lineColor = Color.darkGray;
	private Color pointColor = Color.darkGray;
	private Color barColor = Color.darkGray;
	private boolean linesVisible = true;
	private boolean pointsVisible;
	private boolean barsVisible;
	private PointShape pointShape = PointShape.CIRCLE;
	private int pointSize = 6;
	private double barWidthProportion = 0.8;

	public ChartStyle() {
	}

	public ChartStyle(Color color) {
		lineColor = pointColor = barColor = color;
	}

	public ChartStyle(Color color, boolean pointsVisible, boolean linesVisible) {
		this(color);
		this.pointsVisible = pointsVisible;
		this.linesVisible = linesVisible;
	}

	public ChartStyle(Color color, PointShape shape) {
		this(color, true, false);
		pointShape = shape;
	}

	public ChartStyle(Color color, PointShape shape, int pointSize) {
		this(color, shape);
		this.pointSize = pointSize;
	}

	public ChartStyle withPoints() {
		pointsVisible = true;
		return this;
	}

	public ChartStyle withBars() {
		barsVisible = true;
		return this;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lineColor) {
		this.lineColor = lineColor;
	}

	public Color getPointColor() {
		return pointColor;
	}

	public Color getBarColor() {
		return barColor;
	}

	public boolean isLinesVisible() {
		return linesVisible;
	}

	public void setLinesVisible(boolean linesVisible) {
		this.linesVisible = linesVisible;
	}

	public boolean isPointsVisible() {
		return pointsVisible;
	}

	public void setPointsVisible(boolean pointsVisible) {
		this.pointsVisible = pointsVisible;
	}

	public boolean isBarsVisible() {
		return barsVisible;
	}

	public void setBarsVisible(boolean barsVisible) {
		this.barsVisible = barsVisible;
	}

	public PointShape getPointShape() {
		return pointShape;
	}

	public int getPointSize() {
		return pointSize;
	}

	public void setPointSize(int pointSize) {
		this.pointSize = pointSize;
	}

	public double getBarWidthProportion() {
		return barWidthProportion;
	}

	public void setBarWidthProportion(double barWidthProportion) {
		this.barWidthProportion = barWidthProportion;
	}
}
