// Stand-in for JIDE's commercial com.jidesoft.tooltip.BalloonTip: a component that paints a balloon (its shape
// filled with the background, outlined with the foreground, optionally with a shadow) around a content
// component, and shows itself in a jide-oss JidePopup with the balloon's arrow on a point of a component.
package com.jidesoft.tooltip;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.tooltip.shapes.RoundedRectangularBalloonShape;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class BalloonTip extends JComponent {
	private JComponent content;
	private BalloonShape balloonShape = new RoundedRectangularBalloonShape();
	private Object shadowStyle = Boolean.TRUE;
	private JidePopup popup;

	public BalloonTip() {
		setLayout(null);
		setBackground(new Color(255, 255, 225));
		setForeground(Color.darkGray);
	}

	public void setContent(JComponent content) {
		if (this.content != null)
			remove(this.content);
		this.content = content;
		add(content);
		revalidate();
		repaint();
	}

	public Dimension getContentSize() {
		return content == null ? new Dimension() : content.getPreferredSize();
	}

	public BalloonShape getBalloonShape() {
		return balloonShape;
	}

	public void setBalloonShape(BalloonShape balloonShape) {
		this.balloonShape = balloonShape;
		revalidate();
		repaint();
	}

	/** Any non-null style paints a shadow under the balloon. */
	public void setShadowStyle(Object shadowStyle) {
		this.shadowStyle = shadowStyle;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return balloonShape.getPreferredSize(getContentSize());
	}

	@Override
	public void doLayout() {
		if (content != null)
			content.setBounds(balloonShape.getContentBounds(getSize()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Shape shape = balloonShape.createShape(getSize());
		if (shadowStyle != null) {
			g2.setColor(new Color(0, 0, 0, 40));
			g2.translate(2, 2);
			g2.fill(shape);
			g2.translate(-2, -2);
		}
		g2.setColor(getBackground());
		g2.fill(shape);
		g2.setColor(getForeground());
		g2.draw(shape);
		g2.dispose();
	}

	/** Shows the balloon with its arrow on the point (x, y) of the component. */
	public void show(JComponent component, int x, int y) {
		hide();
		popup = new JidePopup();
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(this, BorderLayout.CENTER);
		popup.setBackground(component.getBackground());
		customizePopup(popup);
		Dimension size = getPreferredSize();
		setSize(size);
		doLayout();
		Point vertex = balloonShape.getVertex(size);
		Point at = new Point(x, y);
		SwingUtilities.convertPointToScreen(at, component);
		popup.showPopup(at.x - vertex.x, at.y - vertex.y, component);
	}

	@Override
	@Deprecated
	public void hide() {
		if (popup != null) {
			JidePopup p = popup;
			popup = null;
			p.hidePopup();
			p.getContentPane().remove(this);
		}
	}

	/** Hook to adjust the popup before it shows. */
	protected void customizePopup(JidePopup popup) {
		popup.setPopupBorder(BorderFactory.createEmptyBorder());
		popup.setMovable(false);
	}
}
