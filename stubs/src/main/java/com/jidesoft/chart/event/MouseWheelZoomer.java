// Stand-in for JIDE's commercial com.jidesoft.chart.event.MouseWheelZoomer: each wheel notch scales the visible
// ranges by 10% about the mouse (MOUSE_CURSOR) or the plot middle, within the limits and maximum sizes set.
package com.jidesoft.chart.event;

import com.jidesoft.chart.Chart;
import com.jidesoft.chart.axis.Axis;
import com.jidesoft.range.Range;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MouseWheelZoomer extends MouseAdapter {
	private final Chart chart;
	private boolean horizontalZoom;
	private boolean verticalZoom;
	private double maxXRangeSize = Double.MAX_VALUE;
	private double maxYRangeSize = Double.MAX_VALUE;
	private Range<?> xLimits;
	private Range<?> yLimits;
	private ZoomLocation zoomLocation;
	private final List<ZoomListener> listeners = new CopyOnWriteArrayList<ZoomListener>();

	public MouseWheelZoomer(Chart chart, boolean horizontalZoom, boolean verticalZoom) {
		this.chart = chart;
		this.horizontalZoom = horizontalZoom;
		this.verticalZoom = verticalZoom;
	}

	public void addZoomListener(ZoomListener listener) {
		listeners.add(listener);
	}

	public void setHorizontalZoom(boolean horizontalZoom) {
		this.horizontalZoom = horizontalZoom;
	}

	public void setVerticalZoom(boolean verticalZoom) {
		this.verticalZoom = verticalZoom;
	}

	public void setMaxXRangeSize(double maxXRangeSize) {
		this.maxXRangeSize = maxXRangeSize;
	}

	public void setMaxYRangeSize(double maxYRangeSize) {
		this.maxYRangeSize = maxYRangeSize;
	}

	public void setXLimits(Range<?> xLimits) {
		this.xLimits = xLimits;
	}

	public void setYLimits(Range<?> yLimits) {
		this.yLimits = yLimits;
	}

	public void setZoomLocation(ZoomLocation zoomLocation) {
		this.zoomLocation = zoomLocation;
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		double rotation = e.getPreciseWheelRotation();
		if (rotation == 0) {
			return;
		}
		double factor = Math.pow(1.1, rotation);
		boolean mouse = zoomLocation == ZoomLocation.MOUSE_CURSOR;
		if (horizontalZoom && chart.getXAxis() != null) {
			Range<?> r = chart.getXAxis().getRange();
			double anchor = mouse ? chart.calculateUserX(e.getX()) : (r.minimum() + r.maximum()) / 2;
			zoom(chart.getXAxis(), anchor, factor, maxXRangeSize, xLimits);
		}
		if (verticalZoom && chart.getYAxis() != null) {
			Range<?> r = chart.getYAxis().getRange();
			double anchor = mouse ? chart.calculateUserY(e.getY()) : (r.minimum() + r.maximum()) / 2;
			zoom(chart.getYAxis(), anchor, factor, maxYRangeSize, yLimits);
		}
		ChartSelectionEvent event = new ChartSelectionEvent(chart, rotation > 0 ? ZoomDirection.OUT : ZoomDirection.IN);
		for (ZoomListener l : listeners) {
			l.zoomChanged(event);
		}
	}

	private void zoom(Axis axis, double anchor, double factor, double maxSize, Range<?> limits) {
		Range<?> r = axis.getRange();
		double size = r.maximum() - r.minimum();
		double newSize = Math.min(size * factor, maxSize);
		if (newSize <= 0 || Double.isNaN(newSize)) {
			return;
		}
		double min = anchor - (anchor - r.minimum()) * newSize / size;
		double max = min + newSize;
		if (limits != null) {
			if (min < limits.minimum()) {
				max = Math.min(limits.maximum(), max + limits.minimum() - min);
				min = limits.minimum();
			}
			if (max > limits.maximum()) {
				min = Math.max(limits.minimum(), min - (max - limits.maximum()));
				max = limits.maximum();
			}
		}
		axis.setRange(min, max);
	}
}
