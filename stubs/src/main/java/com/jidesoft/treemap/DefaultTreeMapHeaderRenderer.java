// Stand-in for JIDE's commercial com.jidesoft.treemap.DefaultTreeMapHeaderRenderer: the node's label in bold.
package com.jidesoft.treemap;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DefaultTreeMapHeaderRenderer<N> implements TreeMapHeaderRenderer<N> {
	private final JLabel label = new JLabel();

	@Override
	public JComponent getTreeMapHeaderRendererComponent(TreeMapView<N> view, N node, Dimension size) {
		label.setFont(view.getFont().deriveFont(Font.BOLD));
		label.setText(String.valueOf(node));
		return label;
	}
}
