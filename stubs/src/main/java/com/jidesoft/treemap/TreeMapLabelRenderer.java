// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapLabelRenderer: the component painted over a leaf.
package com.jidesoft.treemap;

import java.awt.Dimension;

import javax.swing.JLabel;

public interface TreeMapLabelRenderer {

	JLabel getTreeMapLabelRendererComponent(TreeMapView view, TreeMapField field, Object node, Dimension size);
}
