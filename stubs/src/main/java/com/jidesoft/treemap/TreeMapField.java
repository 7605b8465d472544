// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapField: a column of the model's table. A leaf's
// value is its cell; a group's value is its name for the field it is grouped by, else the aggregation of its
// leaves.
package com.jidesoft.treemap;

public class TreeMapField {
	private final DefaultTreeMapModel<?> model;
	private final int index;

	TreeMapField(DefaultTreeMapModel<?> model, int index) {
		this.model = model;
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return model.getTableModel().getColumnName(index);
	}

	public Class<?> getType() {
		return model.getTableModel().getColumnClass(index);
	}

	public Object getValue(Object node) {
		AbstractTreeMapNode n = (AbstractTreeMapNode) node;
		if (n.isLeaf()) {
			return model.getTableModel().getValueAt(n.getRow(), index);
		}
		if (n.getGroupByField() == this) {
			return n.getNodeName();
		}
		return model.getSettings().getFieldSettings(this).getAggregation().aggregate(this, n);
	}

	@Override
	public String toString() {
		return getName();
	}
}
