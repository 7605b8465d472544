// Stand-in for JIDE's commercial com.jidesoft.chart.ChartColor: a colour that also serves as a highlight; a
// chart draws points with that highlight in the colour unless a style was set for it.
package com.jidesoft.chart;

import com.jidesoft.chart.model.Highlight;

import java.awt.Color;

public class ChartColor extends Color {
	public static final ChartColor red = new ChartColor(Color.red, "red");
	public static final ChartColor blue = new ChartColor(Color.blue, "blue");
	public static final ChartColor lightGray = new ChartColor(Color.lightGray, "lightGray");

	private final Highlight highlight;

	public ChartColor(Color color, String name) {
		super(color.getRGB(), true);
		highlight = new ColorHighlight(name, this);
	}

	public Highlight getHighlight() {
		return highlight;
	}

	/** The highlight of a ChartColor, which knows its colour. */
	public static class ColorHighlight extends Highlight {
		public final Color color;

		ColorHighlight(String name, Color color) {
			super(name);
			this.color = color;
		}
	}
}
