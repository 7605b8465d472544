// Stand-in for JIDE's commercial com.jidesoft.tree.FilterableTreeModel: shows the nodes of another tree model
// that its filters let through, together with the ancestors of every shown node, and follows the changes of
// the wrapped model. It always filters the entire tree at once.
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class FilterableTreeModel implements TreeModel {
	private TreeModel actual;
	private final List<Filter> filters = new ArrayList<>();
	private final EventListenerList listeners = new EventListenerList();
	/** shown children of each node of the wrapped model */
	private final Map<Object, List<Object>> shown = new IdentityHashMap<>();
	private boolean andMode;
	private boolean filterEntireTreeImmediately;

	private final TreeModelListener follower = new TreeModelListener() {
		public void treeNodesChanged(TreeModelEvent e) {
			refresh();
		}

		public void treeNodesInserted(TreeModelEvent e) {
			refresh();
		}

		public void treeNodesRemoved(TreeModelEvent e) {
			refresh();
		}

		public void treeStructureChanged(TreeModelEvent e) {
			refresh();
		}
	};

	public FilterableTreeModel(TreeModel actual) {
		setActualModel(actual);
	}

	public TreeModel getActualModel() {
		return actual;
	}

	/** shows another model, keeping the filters */
	void setActualModel(TreeModel model) {
		if (actual != null)
			actual.removeTreeModelListener(follower);
		actual = model;
		actual.addTreeModelListener(follower);
		refresh();
	}

	public void addFilter(Filter filter) {
		filters.add(filter);
		refresh();
	}

	public void removeFilter(Filter filter) {
		if (filters.remove(filter))
			refresh();
	}

	/** swaps one filter for another (either may be null) with a single refresh */
	void replaceFilter(Filter old, Filter filter) {
		filters.remove(old);
		if (filter != null)
			filters.add(filter);
		refresh();
	}

	/** true: a leaf must pass every filter; false (default): passing one of them is enough */
	public boolean isAndMode() {
		return andMode;
	}

	public void setAndMode(boolean andMode) {
		this.andMode = andMode;
		refresh();
	}

	public boolean isFilterEntireTreeImmediately() {
		return filterEntireTreeImmediately;
	}

	public void setFilterEntireTreeImmediately(boolean immediately) {
		filterEntireTreeImmediately = immediately;
	}

	/** filters the wrapped model again and tells the listeners that the whole tree changed */
	public void refresh() {
		shown.clear();
		Object root = actual.getRoot();
		if (root != null)
			collect(root);
		TreeModelEvent e = new TreeModelEvent(this, root == null ? null : new TreePath(root));
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class))
			l.treeStructureChanged(e);
	}

	/** a leaf is shown when it passes the filters, any other node when one of its descendants is shown */
	private boolean collect(Object node) {
		int count = actual.getChildCount(node);
		if (count == 0)
			return passes(node);
		List<Object> kept = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			Object child = actual.getChild(node, i);
			if (collect(child))
				kept.add(child);
		}
		shown.put(node, kept);
		return !kept.isEmpty() || filters.isEmpty();
	}

	private boolean passes(Object node) {
		if (filters.isEmpty())
			return true;
		for (Filter filter : filters) {
			boolean filtered = filter.isValueFiltered(node);
			if (andMode && filtered)
				return false;
			if (!andMode && !filtered)
				return true;
		}
		return andMode;
	}

	private List<Object> children(Object parent) {
		List<Object> list = shown.get(parent);
		return list == null ? Collections.emptyList() : list;
	}

	public Object getRoot() {
		return actual.getRoot();
	}

	public Object getChild(Object parent, int index) {
		return children(parent).get(index);
	}

	public int getChildCount(Object parent) {
		return children(parent).size();
	}

	public boolean isLeaf(Object node) {
		return actual.isLeaf(node);
	}

	public void valueForPathChanged(TreePath path, Object newValue) {
		actual.valueForPathChanged(path, newValue);
	}

	public int getIndexOfChild(Object parent, Object child) {
		return children(parent).indexOf(child);
	}

	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(TreeModelListener.class, l);
	}
}
