// Stand-in for JIDE's commercial treemap tool tips: gives the (HTML) tool tip text for a node. A TreeMapView
// shows it for the node under the mouse when the object given to setToolTip implements this.
package com.jidesoft.treemap;

public interface TreeMapToolTip {

	String getToolTipText(TreeMapView<?> view, Object node);
}
