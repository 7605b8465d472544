// Stand-in for JIDE's commercial com.jidesoft.treemap.Aggregation: the value of a field for a group node,
// from the values of its leaves.
package com.jidesoft.treemap;

public interface Aggregation {

	Object aggregate(TreeMapField field, AbstractTreeMapNode node);
}
