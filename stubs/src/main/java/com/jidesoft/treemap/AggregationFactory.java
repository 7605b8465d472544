// Stand-in for JIDE's commercial com.jidesoft.treemap.AggregationFactory: the aggregations fields can use.
package com.jidesoft.treemap;

public class AggregationFactory {

	/** The mean of the numeric leaf values (NaN when there are none). */
	public static final Aggregation AVERAGE_AGGREGATION = (field, node) -> {
		double[] sumCount = new double[2];
		addLeaves(field, node, sumCount);
		return sumCount[1] == 0 ? Double.NaN : sumCount[0] / sumCount[1];
	};

	private static void addLeaves(TreeMapField field, AbstractTreeMapNode node, double[] sumCount) {
		if (node.isLeaf()) {
			Object v = field.getValue(node);
			if (v instanceof Number && !Double.isNaN(((Number) v).doubleValue())) {
				sumCount[0] += ((Number) v).doubleValue();
				sumCount[1]++;
			}
			return;
		}
		for (Object child : node.getChildren()) {
			addLeaves(field, (AbstractTreeMapNode) child, sumCount);
		}
	}
}
