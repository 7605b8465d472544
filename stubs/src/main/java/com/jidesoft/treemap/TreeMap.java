// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMap: the tree map component, a TreeMapView filling it.
package com.jidesoft.treemap;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class TreeMap extends JComponent {
	private final TreeMapView view;

	public TreeMap(DefaultTreeMapModel model) {
		view = new TreeMapView(model);
		setLayout(new BorderLayout());
		add(view, BorderLayout.CENTER);
	}

	public TreeMapModel getModel() {
		return view.getModel();
	}

	public TreeMapView getView() {
		return view;
	}

	/** Colours the cells by the table column with this index. */
	public void setColor(int column) {
		DefaultTreeMapModel<?> model = (DefaultTreeMapModel<?>) view.getModel();
		model.getSettings().setColorField(model.getFields().get(column));
	}
}
