// Stand-in for JIDE's commercial com.jidesoft.docking.ContainerContainer: the split pane that stacks the frame
// containers of a docking manager from top to bottom.
package com.jidesoft.docking;

import com.jidesoft.swing.JideSplitPane;

public class ContainerContainer extends JideSplitPane {
	private final DockingManager dockingManager;

	public ContainerContainer(DockingManager dockingManager) {
		super(VERTICAL_SPLIT);
		this.dockingManager = dockingManager;
	}

	public DockingManager getDockingManager() {
		return dockingManager;
	}
}
