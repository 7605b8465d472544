// Stand-in for the Filthy Rich Clients sample class org.filthy.GhostGlassPane: a glass pane that draws a
// translucent picture of the dragged component at the mouse (location, in glass pane coordinates), the picture
// held x pixels right of its left edge (at most its middle).
package org.filthy;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class GhostGlassPane extends JPanel {
	public Point location = new Point();
	public int x;
	private final AlphaComposite composite;
	private BufferedImage image;

	public GhostGlassPane(float alpha) {
		setOpaque(false);
		composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
	}

	/** Takes a picture of the component. */
	public void setImage(JComponent c) {
		image = snapshot(c, new Rectangle(0, 0, c.getWidth(), c.getHeight()));
	}

	/** Takes a picture of the part of the component that lies inside the container. */
	public void setImage(JComponent c, Component container) {
		Rectangle inside = SwingUtilities.convertRectangle(container, new Rectangle(0, 0, container.getWidth(), container.getHeight()), c);
		image = snapshot(c, inside.intersection(new Rectangle(0, 0, c.getWidth(), c.getHeight())));
	}

	private static BufferedImage snapshot(JComponent c, Rectangle r) {
		BufferedImage image = new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.translate(-r.x, -r.y);
		c.paint(g);
		g.dispose();
		return image;
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (image == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(composite);
		int hot = Math.min(x, image.getWidth() / 2);
		g2.drawImage(image, location.x - hot, location.y - image.getHeight() / 2, null);
		g2.dispose();
	}
}
