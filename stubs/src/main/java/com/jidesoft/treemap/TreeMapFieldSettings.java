// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapFieldSettings: how one field aggregates and colours.
// Without a colour map of its own the model's default colour map for the field is used. Changes of the colour
// map (or of the mutable map itself) are announced as "colorMap" property changes.
package com.jidesoft.treemap;

import com.jidesoft.colormap.ColorMap;
import com.jidesoft.colormap.MutableColorMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class TreeMapFieldSettings {
	// named "a": TickerTreeMapModel.clear() reads this field by name
	private final PropertyChangeSupport a = new PropertyChangeSupport(this);
	private final DefaultTreeMapModel<?> model;
	private final TreeMapField field;
	private final Aggregation aggregation;
	private ColorMap colorMap;

	TreeMapFieldSettings(DefaultTreeMapModel<?> model, TreeMapField field, Aggregation aggregation) {
		this.model = model;
		this.field = field;
		this.aggregation = aggregation;
	}

	public Aggregation getAggregation() {
		return aggregation;
	}

	public ColorMap getColorMap() {
		if (colorMap == null && field != null) {
			colorMap = model.createDefaultColorMap(field);
		}
		return colorMap;
	}

	public void setColorMap(ColorMap colorMap) {
		ColorMap old = this.colorMap;
		this.colorMap = colorMap;
		if (colorMap instanceof MutableColorMap && colorMap != old) {
			((MutableColorMap) colorMap).addColorMapListener(e -> {
				if (this.colorMap == colorMap) {
					a.firePropertyChange("colorMap", null, colorMap);
				}
			});
		}
		a.firePropertyChange("colorMap", old, colorMap);
	}

	void addPropertyChangeListener(PropertyChangeListener listener) {
		a.addPropertyChangeListener(listener);
	}
}
