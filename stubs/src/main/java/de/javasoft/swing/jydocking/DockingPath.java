// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingPath: where a dockable was docked (port and
// region), so that it can be docked there again.
package de.javasoft.swing.jydocking;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

public class DockingPath {
   private final IDockingPort port;
   private final String region;

   public DockingPath(IDockingPort port, String region) {
      this.port = port;
      this.region = region;
   }

   /** The path of a docked dockable, its region read back from the port's BorderLayout. */
   static DockingPath create(IDockable dockable) {
      IDockingPort port = dockable.getDockingPort();
      LayoutManager layout = port.getComponent().getLayout();
      Object constraint = layout instanceof BorderLayout ? ((BorderLayout) layout).getConstraints(dockable.getComponent()) : null;
      return new DockingPath(port, constraint == null ? "CENTER" : constraint.toString().toUpperCase());
   }

   String getRegion() {
      return region;
   }

   public IDockingPort getRootDockingPort() {
      return DockingManager.getRootDockingPort(port.getComponent());
   }

   public void restore(IDockable dockable, Perspective perspective) {
      DockingManager.dock(dockable, port, perspective, region);
   }

   @Override
   public String toString() {
      return region + "@" + port.getComponent().getName();
   }
}
