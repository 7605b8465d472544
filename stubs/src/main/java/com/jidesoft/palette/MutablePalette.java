// Stand-in for JIDE's commercial com.jidesoft.palette.MutablePalette.
package com.jidesoft.palette;

public interface MutablePalette extends Palette {
}
