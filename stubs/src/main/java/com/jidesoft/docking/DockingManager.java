// Stand-in for JIDE's commercial com.jidesoft.docking.DockingManager: the manager of the dockable frames of one
// window; DefaultDockingManager is the implementation.
package com.jidesoft.docking;

/**
 * Only three methods are declared here; JIDE's DockingManager declares many more.
 */
public interface DockingManager {
	DockableFrame getFrame(String key);

	void showFrame(String key);

	void hideFrame(String key);
}
