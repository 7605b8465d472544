// Stand-in for JIDE's commercial com.jidesoft.palette.FixedPalette: exactly the colours given.
package com.jidesoft.palette;

import java.awt.Color;

public class FixedPalette implements MutablePalette {
	private final Color[] colors;

	public FixedPalette(Color[] colors) {
		this.colors = colors.clone();
	}

	@Override
	public int getColorCount() {
		return colors.length;
	}

	@Override
	public Color getColor(int index) {
		return colors[index];
	}
}
