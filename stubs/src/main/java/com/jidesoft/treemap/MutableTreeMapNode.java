// Stand-in for JIDE's commercial com.jidesoft.treemap.MutableTreeMapNode: what a layout algorithm sees of a node.
// An interface here (TickerMapAlgorithmWithSizeAdjust casts it to AbstractTreeMapNode, which implements it).
package com.jidesoft.treemap;

import java.awt.Shape;

public interface MutableTreeMapNode {

	void setShape(Shape shape);

	Shape getShape();

	double getSize();

	boolean isLeaf();

	int getLevel();
}
