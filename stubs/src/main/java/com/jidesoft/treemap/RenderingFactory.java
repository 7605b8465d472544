// Stand-in for JIDE's commercial com.jidesoft.treemap.RenderingFactory: FLAT fills each leaf with its colour;
// CUSHION shades it from a light upper left to a dark lower right so leaves look raised.
package com.jidesoft.treemap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class RenderingFactory {
	public static final Rendering FLAT = new BasicRendering(false);
	public static final Rendering CUSHION = new BasicRendering(true);

	private static class BasicRendering implements Rendering {
		private final boolean cushion;

		BasicRendering(boolean cushion) {
			this.cushion = cushion;
		}

		@Override
		public Iterable getOrder(TreeMapView view, Object node, int depth) {
			return ((AbstractTreeMapNode) node).getChildren();
		}

		@Override
		public int getPasses(TreeMapModel model) {
			return 2;
		}

		@Override
		public Shape getRenderedShape(TreeMapView view, TreeMapModel model, Object node, Shape shape) {
			return shape;
		}

		@Override
		public void paintBackground(Graphics2D g, TreeMapView view, Object node, int depth, int pass, Rectangle rect, Shape shape) {
			if (cushion) {
				g.setColor(view.getColor(node));
				g.fill(shape);
			}
		}

		@Override
		public void paintNode(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape) {
			Color color = view.getColor(node);
			if (cushion && rect.width > 2 && rect.height > 2) {
				g.setPaint(new GradientPaint(rect.x, rect.y, color.brighter(), rect.x + rect.width, rect.y + rect.height, color.darker()));
			} else {
				g.setColor(color);
			}
			g.fill(shape);
		}

		@Override
		public void paintBorder(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape) {
			g.setColor(Color.darkGray);
			g.draw(shape);
		}

		@Override
		public void paintLabel(Graphics2D g, TreeMapView view, Object node, int depth, int pass, Rectangle rect, Shape shape) {
			TreeMapLabelRenderer renderer = view.getLabelRenderer();
			if (renderer == null) {
				g.setColor(Color.black);
				g.setFont(view.getFont());
				if (rect.width > 20 && rect.height > g.getFontMetrics().getHeight()) {
					g.drawString(String.valueOf(node), rect.x + 3, rect.y + g.getFontMetrics().getAscent() + 2);
				}
				return;
			}
			JComponent c = renderer.getTreeMapLabelRendererComponent(view, view.getModel().getSettings().getLabelField(), node, rect.getSize());
			SwingUtilities.paintComponent(g, c, view, rect.x, rect.y, rect.width, rect.height);
		}

		@Override
		public void paintParent(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape) {
			g.setColor(Color.lightGray);
			g.fill(shape);
			int h = view.getHeaderHeight();
			if (depth > 0 && rect.height > 2 * h && view.getHeaderRenderer() != null) {
				JComponent c = view.getHeaderRenderer().getTreeMapHeaderRendererComponent(view, node, new Dimension(rect.width, h));
				SwingUtilities.paintComponent(g, c, view, rect.x, rect.y, rect.width, h);
			}
			g.setColor(Color.gray);
			g.draw(shape);
		}
	}
}
