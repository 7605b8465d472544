// Stand-in for JIDE's commercial com.jidesoft.treemap.DefaultTreeMapModel: builds the tree of cells from a table
// (one leaf per row, grouped by the settings' group-by fields, on first use and again after the table or the
// settings change) and lays it out on a background worker with the settings' algorithm. Table changes are
// coalesced by a timer.
package com.jidesoft.treemap;

import com.jidesoft.colormap.MutableColorMap;
import com.jidesoft.colormap.SimpleColorMap;
import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class DefaultTreeMapModel<N> implements TreeMapModel<N> {
	// the names a, E, j and m are read by TickerTreeMapModel.clear() through reflection
	private final PropertyChangeSupport a = new PropertyChangeSupport(this);
	private final TableModelListener E = e -> restartTimer();
	private final Timer j = new Timer(200, e -> invalidate());
	private final ExecutorService m = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "treemap-layout");
		t.setDaemon(true);
		return t;
	});
	private final TableModel tableModel;
	private final List<TreeMapField> fields = new ArrayList<TreeMapField>();
	private final DefaultTreeMapSettings settings;
	private AbstractTreeMapNode root;
	private boolean dirty = true;
	private volatile TreeMapWorker worker;
	private volatile Future<?> workerFuture;

	public DefaultTreeMapModel(TableModel tableModel) {
		this.tableModel = tableModel;
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			fields.add(new TreeMapField(this, i));
		}
		settings = new DefaultTreeMapSettings(this, e -> {
			if (e.getSource() instanceof TreeMapFieldSettings) {
				a.firePropertyChange("colors", null, null);
			} else {
				invalidate();
			}
		});
		if (!fields.isEmpty()) {
			settings.setLabelField(fields.get(0));
		}
		j.setRepeats(false);
		tableModel.addTableModelListener(E);
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	@Override
	public TreeMapSettings getSettings() {
		return settings;
	}

	public List<TreeMapField> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public TreeMapWorker getWorker() {
		return worker;
	}

	public Future<?> getWorkerFuture() {
		return workerFuture;
	}

	@Override
	public synchronized N getRoot() {
		if (dirty) {
			dirty = false;
			root = build();
		}
		return (N) root;
	}

	/** Tells listeners that the tree is to be rebuilt ("root") or only its colours changed ("colors"). */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		a.addPropertyChangeListener(listener);
	}

	protected AbstractTreeMapNode createLeafNode(int row) {
		return new AbstractTreeMapNode(this, row, null, null);
	}

	/** The colour map of a field that has none set: its values from red through grey to green. */
	public MutableColorMap createDefaultColorMap(TreeMapField field) {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			Object v = tableModel.getValueAt(r, field.getIndex());
			if (v instanceof Number && !Double.isNaN(((Number) v).doubleValue())) {
				min = Math.min(min, ((Number) v).doubleValue());
				max = Math.max(max, ((Number) v).doubleValue());
			}
		}
		if (min > max) {
			min = max = 0;
		}
		return new SimpleColorMap(new ClosedInterval(min, max - min),
				new InterpolatedPalette(new FixedPalette(new Color[] { Color.red, Color.darkGray, Color.green })));
	}

	/**
	 * Lays the tree out inside bounds on the worker thread, replacing any layout under way; group nodes below
	 * the root keep headerHeight pixels at their top. Runs whenDone on the event thread once finished.
	 */
	public void layout(final Shape bounds, final int headerHeight, final Runnable whenDone) {
		if (worker != null) {
			worker.cancel();
		}
		final TreeMapWorker w = new TreeMapWorker();
		worker = w;
		workerFuture = m.submit(() -> {
			AbstractTreeMapNode top = (AbstractTreeMapNode) getRoot();
			if (top == null) {
				return;
			}
			top.setShape(bounds);
			layoutChildren(top, headerHeight, w);
			if (!w.isCancelled()) {
				SwingUtilities.invokeLater(whenDone);
			}
		});
	}

	private void layoutChildren(AbstractTreeMapNode node, int headerHeight, TreeMapWorker w) {
		if (node.isLeaf() || node.getChildCount() == 0 || w.isCancelled() || node.getShape() == null) {
			return;
		}
		Rectangle2D r = node.getShape().getBounds2D();
		if (node.getLevel() > 0 && r.getHeight() > 2 * headerHeight) {
			r = new Rectangle2D.Double(r.getX() + 1, r.getY() + headerHeight, Math.max(0, r.getWidth() - 2), r.getHeight() - headerHeight - 1);
		}
		List<AbstractTreeMapNode> kids = new ArrayList<AbstractTreeMapNode>();
		Map<AbstractTreeMapNode, Double> sizes = new IdentityHashMap<AbstractTreeMapNode, Double>();
		double sum = 0;
		for (Object child : node.getChildren()) {
			AbstractTreeMapNode kid = (AbstractTreeMapNode) child;
			kids.add(kid);
			sizes.put(kid, kid.getSize());
			sum += sizes.get(kid);
		}
		// largest first, as squarified layouts expect
		kids.sort((x, y) -> Double.compare(sizes.get(y), sizes.get(x)));
		settings.getAlgorithm().doLayout(r, node, kids.toArray(new MutableTreeMapNode[0]), sum, w);
		for (AbstractTreeMapNode child : kids) {
			layoutChildren(child, headerHeight, w);
		}
	}

	private AbstractTreeMapNode build() {
		AbstractTreeMapNode top = new AbstractTreeMapNode(this, -1, "root", null);
		List<TreeMapField> groupBy = settings.getGroupByFields();
		for (int r = 0; r < tableModel.getRowCount(); r++) {
			AbstractTreeMapNode leaf = createLeafNode(r);
			if (leaf == null) {
				continue;
			}
			AbstractTreeMapNode node = top;
			for (TreeMapField field : groupBy) {
				Object key = tableModel.getValueAt(r, field.getIndex());
				AbstractTreeMapNode group = node.getChild(key);
				if (group == null) {
					group = new AbstractTreeMapNode(this, -1, key, field);
					node.setChildrenGroupByField(field);
					node.add(group);
				}
				node = group;
			}
			node.add(leaf);
		}
		return top;
	}

	private void restartTimer() {
		j.restart();
	}

	private void invalidate() {
		synchronized (this) {
			dirty = true;
		}
		a.firePropertyChange("root", null, null);
	}
}
