// Stand-in for JIDE's commercial com.jidesoft.treemap.AbstractTreeMapNode: a cell of the tree map. A group node
// has a name (its value of the field it is grouped by) and children; a leaf stands for a table row. A leaf's
// size is its value of the size field (1 without one), a group's the sum of its children's.
package com.jidesoft.treemap;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class AbstractTreeMapNode implements MutableTreeMapNode {
	protected TreeMapModel _model;
	private AbstractTreeMapNode parent;
	private final List<AbstractTreeMapNode> children = new ArrayList<AbstractTreeMapNode>();
	private final int row;
	private final Object nodeName;
	private final TreeMapField groupByField;
	private TreeMapField childrenGroupByField;
	private volatile Shape shape;

	public AbstractTreeMapNode(DefaultTreeMapModel model) {
		this(model, -1, null, null);
	}

	AbstractTreeMapNode(DefaultTreeMapModel<?> model, int row, Object nodeName, TreeMapField groupByField) {
		_model = model;
		this.row = row;
		this.nodeName = nodeName;
		this.groupByField = groupByField;
	}

	public void add(AbstractTreeMapNode node) {
		node.parent = this;
		children.add(node);
	}

	public AbstractTreeMapNode getChild(Object key) {
		for (AbstractTreeMapNode child : children) {
			if (key == null ? child.getNodeName() == null : key.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	public int getChildCount() {
		return children.size();
	}

	public Iterable getChildren() {
		return children;
	}

	public TreeMapField getChildrenGroupByField() {
		return childrenGroupByField;
	}

	void setChildrenGroupByField(TreeMapField field) {
		childrenGroupByField = field;
	}

	public TreeMapField getGroupByField() {
		return groupByField;
	}

	/** A group's name, or a leaf's row. */
	public Object getNodeName() {
		return row >= 0 ? row : nodeName;
	}

	/** A group's name, or a leaf's value of the label field. */
	public String getLabelName() {
		if (isLeaf() && _model != null) {
			TreeMapField label = _model.getSettings().getLabelField();
			if (label != null) {
				return String.valueOf(label.getValue(this));
			}
		}
		return String.valueOf(getNodeName());
	}

	public AbstractTreeMapNode getParent() {
		return parent;
	}

	@Override
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	public int getRow() {
		return row;
	}

	@Override
	public double getSize() {
		if (!isLeaf()) {
			double sum = 0;
			for (AbstractTreeMapNode child : children) {
				sum += child.getSize();
			}
			return sum;
		}
		TreeMapField sizeField = _model.getSettings().getSizeField();
		if (sizeField == null) {
			return 1;
		}
		Object v = sizeField.getValue(this);
		double size = v instanceof Number ? ((Number) v).doubleValue() : 0;
		return Double.isNaN(size) || size < 0 ? 0 : size;
	}

	@Override
	public boolean isLeaf() {
		return row >= 0;
	}

	@Override
	public void setShape(Shape shape) {
		this.shape = shape;
	}

	@Override
	public Shape getShape() {
		return shape;
	}

	public Rectangle2D getBounds() {
		Shape s = shape;
		return s == null ? null : s.getBounds2D();
	}

	@Override
	public String toString() {
		return getLabelName();
	}
}
