// Stand-in for JIDE's commercial com.jidesoft.chart.model.ChartPoint: a mutable named point, ordered by x then y.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

public class ChartPoint implements Chartable, Comparable<Chartable> {
	// read by EyeTableToChartAdapter.fireModelChanged: when true every model listener is told of a change
	public static boolean e = true;

	private Positionable x;
	private Positionable y;
	private String name;
	private Highlight highlight;

	public ChartPoint() {
	}

	public ChartPoint(Positionable x, Positionable y) {
		this.x = x;
		this.y = y;
	}

	public ChartPoint(Positionable x, double y) {
		this(x, new RealPosition(y));
	}

	public ChartPoint(double x, double y) {
		this(new RealPosition(x), new RealPosition(y));
	}

	@Override
	public Positionable getX() {
		return x;
	}

	public void setX(Positionable x) {
		this.x = x;
	}

	@Override
	public Positionable getY() {
		return y;
	}

	public void setY(Positionable y) {
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Highlight getHighlight() {
		return highlight;
	}

	public void setHighlight(Highlight highlight) {
		this.highlight = highlight;
	}

	@Override
	public int compareTo(Chartable o) {
		int c = Double.compare(x.position(), o.getX().position());
		return c != 0 ? c : Double.compare(y.position(), o.getY().position());
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
