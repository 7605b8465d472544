// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.MinimizationManager: minimizing undocks a dockable
// into the dockbar of its window (left, right or bottom by the region it was docked in); restoring takes it out
// of the dockbar and docks it along its docking path again.
package de.javasoft.swing.jydocking;

import java.awt.Component;

import javax.swing.SwingConstants;

public class MinimizationManager implements IMinimizationManager {

   public void setMinimized(IDockable dockable, Perspective perspective, boolean minimized, Component window, int index) {
      DockingState state = perspective.getDockingState(dockable, true);
      if (minimized) {
         DockbarManager manager = DockbarManager.forComponent(dockable.getComponent().isShowing() ? dockable.getComponent() : window);
         if (manager == null || state.isMinimized())
            return;
         DockingManager.undock(dockable);
         String region = state.getPath() == null ? null : state.getPath().getRegion();
         manager.minimize(dockable, "WEST".equals(region) ? SwingConstants.LEFT
               : "EAST".equals(region) ? SwingConstants.RIGHT : SwingConstants.BOTTOM, index);
         state.setMinimized(true);
      } else if (state.isMinimized()) {
         close(dockable);
         if (state.getPath() != null)
            state.getPath().restore(dockable, perspective);
      }
   }

   /** Takes the dockable out of its dockbar; it is minimized in no perspective afterwards. */
   public void close(IDockable dockable) {
      DockbarManager manager = DockbarManager.holding(dockable);
      if (manager != null)
         manager.remove(dockable);
      for (Perspective perspective : PerspectiveManager.getInstance().getPerspectives()) {
         DockingState state = perspective.getDockingState(dockable, false);
         if (state != null)
            state.setMinimized(false);
      }
   }
}
