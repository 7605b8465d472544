/*
 * An icon that draws a rounded square in the set color, keeping its alpha, with a fully opaque
 * outline in the same hue.
 */
package eye.swing.common.graph;

import eye.swing.Sizes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Legend swatch of a time indicator: a square filled with the indicator's
 * (usually translucent) color, outlined in the solid color.
 */
public class IndicatorIcon implements Icon {
	/**
	 * Scaled once when the icon is created, so later scale changes do not resize it.
	 */
	private final int size = Sizes.scale(14);
	private Color color = Color.gray;

	public void setColor(Color color) {
		this.color = color;
	}

	@Override
	public int getIconHeight() {
		return size;
	}

	@Override
	public int getIconWidth() {
		return size;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Works on a copy, so the hint and color changes do not leak to the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int arc = size / 3;
		g2.setColor(color);
		// With size 14, the fill is 12 by 12 at an offset of one; the outline uses size - 3
		// because drawRoundRect covers one pixel more than its width.
		g2.fillRoundRect(x + 1, y + 1, size - 2, size - 2, arc, arc);
		// Rebuilding the color from its red, green and blue drops the alpha, so the outline stays
		// solid.
		g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue()));
		g2.drawRoundRect(x + 1, y + 1, size - 3, size - 3, arc, arc);
		g2.dispose();
	}
}
