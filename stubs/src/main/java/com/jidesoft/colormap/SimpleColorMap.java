// Stand-in for JIDE's commercial com.jidesoft.colormap.SimpleColorMap: spreads a palette over an interval;
// values outside the interval get the end colours, non-numbers and NaN get none (null).
package com.jidesoft.colormap;

import com.jidesoft.interval.MutableInterval;
import com.jidesoft.palette.MutablePalette;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class SimpleColorMap implements MutableColorMap {
	private MutableInterval interval;
	private MutablePalette palette;
	// named "b": EyeSimpleColorMap.clear() reads this field by name
	private final PropertyChangeSupport b = new PropertyChangeSupport(this);

	public SimpleColorMap(MutableInterval interval, MutablePalette palette) {
		this.interval = interval;
		this.palette = palette;
	}

	public void setInterval(MutableInterval interval) {
		MutableInterval old = this.interval;
		this.interval = interval;
		b.firePropertyChange("interval", old, interval);
	}

	public void setPalette(MutablePalette palette) {
		MutablePalette old = this.palette;
		this.palette = palette;
		b.firePropertyChange("palette", old, palette);
	}

	public Color getColor(double value) {
		if (interval == null || palette == null || Double.isNaN(value)) {
			return null;
		}
		double span = interval.getMax() - interval.getMin();
		double f = span > 0 ? (value - interval.getMin()) / span : 0.5;
		f = Math.max(0, Math.min(1, f));
		return palette.getColor((int) Math.round(f * (palette.getColorCount() - 1)));
	}

	@Override
	public Color getColor(Object value) {
		return value instanceof Number ? getColor(((Number) value).doubleValue()) : null;
	}

	@Override
	public void addColorMapListener(PropertyChangeListener listener) {
		b.addPropertyChangeListener(listener);
	}

	public void removeColorMapListeners() {
		for (PropertyChangeListener l : b.getPropertyChangeListeners()) {
			b.removePropertyChangeListener(l);
		}
	}
}
