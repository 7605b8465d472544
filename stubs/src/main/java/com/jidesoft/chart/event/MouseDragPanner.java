// Stand-in for JIDE's commercial com.jidesoft.chart.event.MouseDragPanner: dragging the mouse shifts the
// chart's axis ranges, kept inside the limits when set; pan listeners hear of every step when continuous,
// else once on release.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.range.Range;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MouseDragPanner extends MouseAdapter {
	private final Chart chart;
	private boolean horizontalPan;
	private boolean verticalPan;
	private boolean continuous;
	private Range<?> xLimits;
	private Range<?> yLimits;
	private Point last;
	private boolean moved;
	private final List<PanListener> listeners = new CopyOnWriteArrayList<PanListener>();

	public MouseDragPanner(Chart chart, boolean horizontalPan, boolean verticalPan) {
		this.chart = chart;
		this.horizontalPan = horizontalPan;
		this.verticalPan = verticalPan;
	}

	public void addPanListener(PanListener listener) {
		listeners.add(listener);
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public void setHorizontalPan(boolean horizontalPan) {
		this.horizontalPan = horizontalPan;
	}

	public void setVerticalPan(boolean verticalPan) {
		this.verticalPan = verticalPan;
	}

	public void setXLimits(Range<?> xLimits) {
		this.xLimits = xLimits;
	}

	public void setYLimits(Range<?> yLimits) {
		this.yLimits = yLimits;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		last = e.getPoint();
		moved = false;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (last == null) {
			return;
		}
		if (horizontalPan && chart.getXAxis() != null) {
			double dx = chart.calculateUserX(last.x) - chart.calculateUserX(e.getX());
			shift(chart.getXAxis(), dx, xLimits);
		}
		if (verticalPan && chart.getYAxis() != null) {
			double dy = chart.calculateUserY(last.y) - chart.calculateUserY(e.getY());
			shift(chart.getYAxis(), dy, yLimits);
		}
		last = e.getPoint();
		moved = true;
		if (continuous) {
			firePan();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (moved && !continuous) {
			firePan();
		}
		last = null;
	}

	private void shift(Axis axis, double delta, Range<?> limits) {
		double min = axis.getRange().minimum() + delta, max = axis.getRange().maximum() + delta;
		if (limits != null) {
			if (min < limits.minimum()) {
				max += limits.minimum() - min;
				min = limits.minimum();
			}
			if (max > limits.maximum()) {
				min = Math.max(limits.minimum(), min - (max - limits.maximum()));
				max = limits.maximum();
			}
		}
		axis.setRange(min, max);
	}

	private void firePan() {
		PanEvent event = new PanEvent(chart);
		for (PanListener l : listeners) {
			l.panChanged(event);
		}
	}
}
