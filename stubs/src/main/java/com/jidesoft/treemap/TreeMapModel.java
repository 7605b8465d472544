// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapModel: the tree of cells and its settings.
package com.jidesoft.treemap;

public interface TreeMapModel<N> {

	N getRoot();

	TreeMapSettings getSettings();
}
