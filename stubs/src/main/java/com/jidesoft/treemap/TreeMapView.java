// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapView: the component showing a tree map model's
// cells, painted by its UI delegate (UIManager's "TreeMapUI", else BasicTreeMapUI). It asks the model for a new
// layout whenever its size or the tree changes, and repaints when the layout is done.
package com.jidesoft.treemap;

import com.jidesoft.colormap.ColorMap;
import com.jidesoft.plaf.basic.BasicTreeMapUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

public class TreeMapView<N> extends JComponent {
	private final DefaultTreeMapModel<N> model;
	private TreeMapHeaderRenderer headerRenderer = new DefaultTreeMapHeaderRenderer();
	private TreeMapLabelRenderer labelRenderer;
	private Object toolTip;
	private Dimension laidOutSize;
	private volatile boolean layoutDirty = true;

	public TreeMapView(DefaultTreeMapModel<N> model) {
		this.model = model;
		model.addPropertyChangeListener(e -> {
			if ("root".equals(e.getPropertyName())) {
				layoutDirty = true;
			}
			repaint();
		});
		ToolTipManager.sharedInstance().registerComponent(this);
		updateUI();
	}

	@Override
	public void updateUI() {
		setUI(UIManager.get(getUIClassID()) != null ? UIManager.getUI(this) : new BasicTreeMapUI());
	}

	@Override
	public String getUIClassID() {
		return "TreeMapUI";
	}

	public TreeMapModel getModel() {
		return model;
	}

	public TreeMapHeaderRenderer getHeaderRenderer() {
		return headerRenderer;
	}

	public void setHeaderRenderer(TreeMapHeaderRenderer headerRenderer) {
		this.headerRenderer = headerRenderer;
		repaint();
	}

	public TreeMapLabelRenderer getLabelRenderer() {
		return labelRenderer;
	}

	public void setLabelRenderer(TreeMapLabelRenderer labelRenderer) {
		this.labelRenderer = labelRenderer;
		repaint();
	}

	/** Used for tool tips when it is a TreeMapToolTip. */
	public void setToolTip(Object toolTip) {
		this.toolTip = toolTip;
	}

	/** Height of the header strip at the top of each group below the root. */
	public int getHeaderHeight() {
		return 18;
	}

	/** The colour of a node: its colour-field value through that field's colour map; gray without one. */
	public Color getColor(Object node) {
		TreeMapField field = model.getSettings().getColorField();
		ColorMap map = field == null ? null : model.getSettings().getFieldSettings(field).getColorMap();
		Color c = map == null ? null : map.getColor(field.getValue(node));
		return c == null ? Color.gray : c;
	}

	/** The deepest node whose cell contains the point, or null. */
	public Object getNodeAt(Point p) {
		Object node = model.getRoot();
		Object found = null;
		while (node != null) {
			AbstractTreeMapNode n = (AbstractTreeMapNode) node;
			Shape s = n.getShape();
			if (s == null || !s.contains(p)) {
				break;
			}
			found = n;
			node = null;
			if (!n.isLeaf()) {
				for (Object child : n.getChildren()) {
					Shape cs = ((AbstractTreeMapNode) child).getShape();
					if (cs != null && cs.contains(p)) {
						node = child;
						break;
					}
				}
			}
		}
		return found;
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		Object node = getNodeAt(e.getPoint());
		return node != null && toolTip instanceof TreeMapToolTip ? ((TreeMapToolTip) toolTip).getToolTipText(this, node) : null;
	}

	/** Starts a layout for the current size when the size or the tree changed since the last one. */
	public void ensureLayout() {
		Dimension size = getSize();
		if (size.width <= 0 || size.height <= 0 || (!layoutDirty && size.equals(laidOutSize))) {
			return;
		}
		layoutDirty = false;
		laidOutSize = size;
		model.layout(new Rectangle(0, 0, size.width - 1, size.height - 1), getHeaderHeight(), this::repaint);
	}
}
