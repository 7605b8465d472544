// Stand-in for JIDE's commercial com.jidesoft.docking.FrameContainer: the tabbed pane that holds the dockable
// frames docked at one place; DefaultDockingManager creates it through createFrameContainer().
package com.jidesoft.docking;

import com.jidesoft.swing.JideTabbedPane;

public class FrameContainer extends JideTabbedPane {
	private final DockingManager dockingManager;

	public FrameContainer(DockingManager dockingManager) {
		super(TOP);
		this.dockingManager = dockingManager;
	}

	public DockingManager getDockingManager() {
		return dockingManager;
	}

	public void addTab(DockableFrame frame) {
		addTab(frame.getTabTitle(), frame.getFrameIcon(), frame);
		int i = indexOfComponent(frame);
		if (frame.getTabBackground() != null)
			setBackgroundAt(i, frame.getTabBackground());
	}

	public DockableFrame getFrame(int index) {
		return (DockableFrame) getComponentAt(index);
	}

	public DockableFrame getSelectedFrame() {
		return (DockableFrame) getSelectedComponent();
	}
}
