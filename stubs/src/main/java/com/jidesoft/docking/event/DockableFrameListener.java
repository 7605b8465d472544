// Stand-in for JIDE's commercial com.jidesoft.docking.event.DockableFrameListener: the life cycle of a dockable
// frame as DefaultDockingManager reports it.
package com.jidesoft.docking.event;

import java.util.EventListener;

public interface DockableFrameListener extends EventListener {
	void dockableFrameAdded(DockableFrameEvent e);

	void dockableFrameRemoved(DockableFrameEvent e);

	void dockableFrameShown(DockableFrameEvent e);

	void dockableFrameHidden(DockableFrameEvent e);

	void dockableFrameActivated(DockableFrameEvent e);

	void dockableFrameDeactivated(DockableFrameEvent e);

	void dockableFrameTabShown(DockableFrameEvent e);

	void dockableFrameTabHidden(DockableFrameEvent e);

	void dockableFrameAutohideShowing(DockableFrameEvent e);

	void dockableFrameAutohidden(DockableFrameEvent e);

	void dockableFrameFloating(DockableFrameEvent e);

	void dockableFrameDocked(DockableFrameEvent e);
}
