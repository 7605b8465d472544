// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.RestorationManager: brings a dockable back to its
// docked place, whether it is maximized, minimized, floating or closed.
package de.javasoft.swing.jydocking;

/**
 * Undoes a maximized, minimized or floating state, in that order. Otherwise it replays the
 * perspective's saved docking path and reports whether the dockable ends up docked.
 */
public class RestorationManager {
   private static final RestorationManager INSTANCE = new RestorationManager();

   public static RestorationManager getInstance() {
      return INSTANCE;
   }

   public boolean restore(IDockable dockable, Perspective perspective) {
      if (DockingManager.isMaximized(dockable)) {
         IDockingPort rootPort = DockingManager.getRootDockingPort(dockable.getComponent());
         DockingManager.returnFromMaximization(rootPort);
         DockingManager.removeMaximizedState(rootPort);
         return true;
      }
      if (DockingManager.isMinimized(dockable, perspective)) {
         DockingManager.setMinimized(dockable, perspective, false);
         return true;
      }
      if (DockingManager.isFloating(dockable)) {
         DockingManager.setFloating(dockable, perspective, false, null);
         return true;
      }
      if (DockingManager.isDocked(dockable))
         return true;
      DockingState state = perspective.getDockingState(dockable, false);
      if (state == null || state.getPath() == null)
         return false;
      state.getPath().restore(dockable, perspective);
      return DockingManager.isDocked(dockable);
   }
}
