// Stand-in for JIDE's commercial com.jidesoft.colormap.ColorMap: the colour for a value.
package com.jidesoft.colormap;

import java.awt.Color;

public interface ColorMap {

	Color getColor(Object value);
}
