// Stand-in for JIDE's commercial com.jidesoft.palette.InterpolatedPalette: 256 colours blending evenly through
// the colours of another palette, first to last.
package com.jidesoft.palette;

import java.awt.Color;

public class InterpolatedPalette implements MutablePalette {
	private static final int COUNT = 256;
	private final Palette base;

	public InterpolatedPalette(Palette base) {
		this.base = base;
	}

	@Override
	public int getColorCount() {
		return COUNT;
	}

	@Override
	public Color getColor(int index) {
		int n = base.getColorCount();
		if (n < 2) {
			return base.getColor(0);
		}
		double pos = (double) index / (COUNT - 1) * (n - 1);
		int i = Math.min((int) pos, n - 2);
		double f = pos - i;
		Color a = base.getColor(i), b = base.getColor(i + 1);
		return new Color(mix(a.getRed(), b.getRed(), f), mix(a.getGreen(), b.getGreen(), f), mix(a.getBlue(), b.getBlue(), f),
				mix(a.getAlpha(), b.getAlpha(), f));
	}

	private static int mix(int a, int b, double f) {
		return (int) Math.round(a + (b - a) * f);
	}
}
