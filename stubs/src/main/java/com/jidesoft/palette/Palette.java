// Stand-in for JIDE's commercial com.jidesoft.palette.Palette: an indexed list of colours.
package com.jidesoft.palette;

import java.awt.Color;

public interface Palette {

	int getColorCount();

	Color getColor(int index);
}
