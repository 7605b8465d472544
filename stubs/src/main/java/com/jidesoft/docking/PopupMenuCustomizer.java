// Stand-in for JIDE's commercial com.jidesoft.docking.PopupMenuCustomizer: lets the application add items to the
// context menu of a dockable frame before it is shown.
package com.jidesoft.docking;

import javax.swing.JPopupMenu;

public interface PopupMenuCustomizer {
	void customizePopupMenu(JPopupMenu popup, DockingManager dockingManager, DockableFrame frame, boolean onTab);
}
