/*
 * Paints a panel's whole area with a vertical gradient, from topColor at y=0 to bottomColor at the
 * component's height. The GradientPaint is cached and rebuilt only when the painted height
 * changes.
 */
package eye.swing;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.plaf.PanelUI;

public class GradientPanelUI extends PanelUI {

	private Color topColor;
	private Color bottomColor;
	public GradientPaint gradient;
	private int previousHeight;

	public GradientPanelUI(Color topColor, Color bottomColor) {
		this.topColor = topColor;
		this.bottomColor = bottomColor;
	}

	/** make a copy and reset the height */
	public GradientPanelUI copy() {
		// The new instance starts with previousHeight 0, so its first paint builds a fresh
		// gradient.
		return new GradientPanelUI(topColor, bottomColor);
	}

	public Color getBottomColor() {
		return bottomColor;
	}

	public Color getTopColor() {
		return topColor;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		int height = c.getHeight();
		setHeight(height);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setPaint(gradient);
		g2d.fillRect(0, 0, c.getWidth(), height);
		g2d.dispose();
	}

	/** return a copy with the top and bottom gradients swapped */
	public PanelUI reverse() {
		return new GradientPanelUI(bottomColor, topColor);
	}

	public void setBottomColor(Color bottomColor) {
		this.bottomColor = bottomColor;
	}

	public void setHeight(int height) {
		// For example, painting at height 200 builds a gradient from 0 to 200, and later paints at
		// 200 reuse it.
		if (previousHeight == height) {
			return;
		}
		previousHeight = height;
		gradient = new GradientPaint(new Point(0, 0), topColor, new Point(0,
				height), bottomColor);
	}

	public void setTopColor(Color topColor) {
		this.topColor = topColor;
	}
}
