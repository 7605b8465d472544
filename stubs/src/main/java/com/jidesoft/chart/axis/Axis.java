// Stand-in for JIDE's commercial com.jidesoft.chart.axis.Axis: a range with a label, tick calculator and the
// settings a chart uses to draw it. Range changes are announced as "range" property changes.
package com.jidesoft.chart.axis;

import com.jidesoft.range.CategoryRange;
import com.jidesoft.range.NumericRange;
import com.jidesoft.range.Range;
import com.jidesoft.range.TimeRange;

import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Axis {
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private Range<?> range;
	private AxisLabel label;
	private boolean labelVisible = true;
	private boolean ticksVisible = true;
	private AxisPlacement placement;
	private Font tickFont;
	private int tickLabelOffset = 2;
	private double tickLabelRotation;
	private TickCalculator<?> tickCalculator;

	public Axis(Range<?> range) {
		this.range = range;
		if (range instanceof TimeRange) {
			tickCalculator = new DefaultTimeTickCalculator();
		} else if (!(range instanceof CategoryRange)) {
			tickCalculator = new DefaultNumericTickCalculator();
		}
	}

	public Axis(double min, double max) {
		this(new NumericRange(min, max));
	}

	public Range<?> getRange() {
		return range;
	}

	public void setRange(Range<?> range) {
		Range<?> old = this.range;
		this.range = range;
		support.firePropertyChange("range", old, range);
	}

	/** Sets the range from positions, keeping the kind of range (numeric, time or category) this axis has. */
	public void setRange(double min, double max) {
		if (range instanceof TimeRange) {
			setRange(new TimeRange((long) min, (long) max));
		} else if (range instanceof CategoryRange) {
			CategoryRange<?> r = new CategoryRange((CategoryRange) range);
			r.setMinimum(min);
			r.setMaximum(max);
			setRange(r);
		} else {
			setRange(new NumericRange(min, max));
		}
	}

	/** The range as drawn on screen. */
	public Range<?> getOutputRange() {
		return range;
	}

	public AxisLabel getLabel() {
		return label;
	}

	public void setLabel(String text) {
		label = text == null ? null : new AxisLabel(text);
		support.firePropertyChange("label", null, label);
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
	}

	public boolean isTicksVisible() {
		return ticksVisible;
	}

	public void setTicksVisible(boolean ticksVisible) {
		this.ticksVisible = ticksVisible;
	}

	public AxisPlacement getPlacement() {
		return placement;
	}

	public void setPlacement(AxisPlacement placement) {
		this.placement = placement;
	}

	public Font getTickFont() {
		return tickFont;
	}

	public void setTickFont(Font tickFont) {
		this.tickFont = tickFont;
	}

	public int getTickLabelOffset() {
		return tickLabelOffset;
	}

	public void setTickLabelOffset(int tickLabelOffset) {
		this.tickLabelOffset = tickLabelOffset;
	}

	public double getTickLabelRotation() {
		return tickLabelRotation;
	}

	public void setTickLabelRotation(double tickLabelRotation) {
		this.tickLabelRotation = tickLabelRotation;
	}

	public TickCalculator getTickCalculator() {
		return tickCalculator;
	}

	public void setTickCalculator(TickCalculator<?> tickCalculator) {
		this.tickCalculator = tickCalculator;
	}

	public Tick[] getTicks() {
		return tickCalculator == null || range == null ? new Tick[0] : ((TickCalculator) tickCalculator).calculateTicks(range);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
}
