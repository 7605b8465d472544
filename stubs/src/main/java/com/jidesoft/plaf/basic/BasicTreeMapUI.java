// Stand-in for JIDE's commercial com.jidesoft.plaf.basic.BasicTreeMapUI: paints a TreeMapView's laid-out cells
// with the model's Rendering, pass by pass.
package com.jidesoft.plaf.basic;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.Rendering;
import com.jidesoft.treemap.TreeMapModel;
import com.jidesoft.treemap.TreeMapView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;

public class BasicTreeMapUI extends ComponentUI {

	public static ComponentUI createUI(JComponent c) {
		return new BasicTreeMapUI();
	}

	@Override
	public void installUI(JComponent c) {
		LookAndFeel.installColorsAndFont(c, "Panel.background", "Panel.foreground", "Label.font");
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		TreeMapView view = (TreeMapView) c;
		view.ensureLayout();
		TreeMapModel model = view.getModel();
		Object root = model.getRoot();
		if (root == null) {
			return;
		}
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(view.getBackground());
		g2.fillRect(0, 0, view.getWidth(), view.getHeight());
		Rendering rendering = model.getSettings().getRendering();
		int passes = rendering.getPasses(model);
		for (int pass = 0; pass < passes; pass++) {
			paintNode(g2, view, model, rendering, root, 0, pass, passes);
		}
		g2.dispose();
	}

	private void paintNode(Graphics2D g, TreeMapView view, TreeMapModel model, Rendering rendering, Object node,
			int depth, int pass, int passes) {
		Shape laidOut = ((AbstractTreeMapNode) node).getShape();
		if (laidOut == null) {
			return;
		}
		Shape shape = rendering.getRenderedShape(view, model, node, laidOut);
		Rectangle rect = shape.getBounds();
		if (((AbstractTreeMapNode) node).isLeaf()) {
			if (pass == 0) {
				rendering.paintBackground(g, view, node, depth, pass, rect, shape);
				rendering.paintNode(g, view, node, depth, rect, shape);
				rendering.paintBorder(g, view, node, depth, rect, shape);
			}
			if (pass == passes - 1) {
				rendering.paintLabel(g, view, node, depth, pass, rect, shape);
			}
			return;
		}
		if (pass == 0 && depth > 0) {
			rendering.paintParent(g, view, node, depth, rect, shape);
		}
		for (Object child : rendering.getOrder(view, node, depth)) {
			paintNode(g, view, model, rendering, child, depth + 1, pass, passes);
		}
	}
}
