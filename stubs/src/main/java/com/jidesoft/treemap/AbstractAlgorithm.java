// Stand-in for JIDE's commercial com.jidesoft.treemap.AbstractAlgorithm: lays the children of a node out inside
// its shape (setting each child's shape), sizes in proportion to sumSize.
package com.jidesoft.treemap;

import java.awt.Shape;

public abstract class AbstractAlgorithm {

	/** Lays out children inside shape; the worker may be cancelled. The result is not used by this stand-in. */
	public abstract boolean doLayout(Shape shape, MutableTreeMapNode parent, MutableTreeMapNode[] children,
			double sumSize, TreeMapWorker worker);
}
