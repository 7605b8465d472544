// Stand-in for JIDE's commercial com.jidesoft.treemap.TreeMapHeaderRenderer: the component painted in the
// header strip of a group node.
package com.jidesoft.treemap;

import java.awt.Dimension;

import javax.swing.JComponent;

public interface TreeMapHeaderRenderer<N> {

	JComponent getTreeMapHeaderRendererComponent(TreeMapView<N> view, N node, Dimension size);
}
