// Stand-in for JIDE's commercial com.jidesoft.chart.model.ChartPointOHLC: an open/high/low/close point at a time,
// spanning an interval of the x axis; its y position is the close.
package com.jidesoft.chart.model;

public class ChartPointOHLC extends ChartPoint {
	private final double interval;
	private final double open;
	private final double high;
	private final double low;
	private final double close;

	public ChartPointOHLC(long time, double interval, double open, double high, double low, double close) {
		super(time, close);
		this.interval = interval;
		this.open = open;
		this.high = high;
		this.low = low;
		this.close = close;
	}

	public double getInterval() {
		return interval;
	}

	public double getOpen() {
		return open;
	}

	public double getHigh() {
		return high;
	}

	public double getLow() {
		return low;
	}

	public double getClose() {
		return close;
	}
}
