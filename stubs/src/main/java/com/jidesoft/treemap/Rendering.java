// Stand-in for JIDE's commercial com.jidesoft.treemap.Rendering: how the cells are painted. Each pass walks the
// tree: group nodes get paintParent, leaves paintBackground, paintNode and paintBorder on pass 0 and paintLabel
// on the last pass.
package com.jidesoft.treemap;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

public interface Rendering {

	/** The children of node in painting order. */
	Iterable getOrder(TreeMapView view, Object node, int depth);

	int getPasses(TreeMapModel model);

	Shape getRenderedShape(TreeMapView view, TreeMapModel model, Object node, Shape shape);

	void paintBackground(Graphics2D g, TreeMapView view, Object node, int depth, int pass, Rectangle rect, Shape shape);

	void paintBorder(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape);

	void paintLabel(Graphics2D g, TreeMapView view, Object node, int depth, int pass, Rectangle rect, Shape shape);

	void paintNode(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape);

	void paintParent(Graphics2D g, TreeMapView view, Object node, int depth, Rectangle rect, Shape shape);
}
