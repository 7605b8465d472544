// Stand-in for JIDE's commercial com.jidesoft.chart.annotation.AutoPositionedLabel: text (plain or HTML) and
// font that a chart places itself, used for titles and axis labels.
package com.jidesoft.chart.annotation;

import java.awt.Font;

public class AutoPositionedLabel implements Annotation {
	private String text;
	private Font font;

	public AutoPositionedLabel(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	@Override
	public String toString() {
		return text;
	}
}
