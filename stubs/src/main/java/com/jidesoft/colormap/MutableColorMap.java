// Stand-in for JIDE's commercial com.jidesoft.colormap.MutableColorMap: a colour map that tells listeners of changes.
package com.jidesoft.colormap;

import java.beans.PropertyChangeListener;

public interface MutableColorMap extends ColorMap {

	void addColorMapListener(PropertyChangeListener listener);
}
