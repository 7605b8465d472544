// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingStrategy: the default strategy adds the
// dockable's component to the port's container (in the BorderLayout region named by the docking region when the
// port lays out by region) and removes it again, firing the docking events.
package de.javasoft.swing.jydocking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JComponent;

public class DockingStrategy implements IDockingStrategy {

   public boolean dock(IDockable dockable, IDockingPort port, Perspective perspective, String region) {
      if (dockable == null || port == null || !DockingManager.isValidDockingRegion(region))
         return false;
      JComponent comp = dockable.getComponent();
      JComponent target = port.getComponent();
      LayoutManager layout = target.getLayout();
      // BorderLayout names its regions "Center", "North", ...
      String constraint = layout instanceof BorderLayout ? region.charAt(0) + region.substring(1).toLowerCase() : null;
      IDockingPort oldPort = dockable.getDockingPort();
      // event type 3: drop started
      DockingManager.dispatchEvent(new DockingEvent(dockable, 3, oldPort, port), true, true);
      Component occupant = constraint == null ? null : ((BorderLayout) layout).getLayoutComponent(constraint);
      if (occupant != null && occupant != comp) {
         // event type 5: docking canceled, the region is taken
         DockingManager.dispatchEvent(new DockingEvent(dockable, 5, oldPort, port), true, true);
         return false;
      }
      if (oldPort != null)
         DockingManager.undock(dockable);
      target.add(comp, constraint);
      target.revalidate();
      target.repaint();
      if (perspective != null && !(DockingManager.getRootDockingPort(target) instanceof IFloatingDockingPort))
         perspective.getDockingState(dockable, true).setPath(new DockingPath(port, region));
      // event type 4: docking completed
      DockingManager.dispatchEvent(new DockingEvent(dockable, 4, oldPort, port), true, true);
      return true;
   }

   public boolean undock(IDockable dockable) {
      IDockingPort port = dockable.getDockingPort();
      if (port == null)
         return false;
      // event type 7: undocking started
      DockingManager.dispatchEvent(new DockingEvent(dockable, 7, port, null), true, false);
      Container parent = dockable.getComponent().getParent();
      parent.remove(dockable.getComponent());
      parent.revalidate();
      parent.repaint();
      // event type 6: undocking completed
      DockingManager.dispatchEvent(new DockingEvent(dockable, 6, port, null), true, false);
      return true;
   }
}
