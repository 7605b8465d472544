// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.ActiveDockableTracker: follows the keyboard focus and
// marks the dockable holding it as active (property "active" on the dockable components).
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ActiveDockableTracker {
   private static ActiveDockableTracker instance;

   private IDockable active;

   private ActiveDockableTracker() {
      KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner",
            e -> setActive(findDockable((Component) e.getNewValue())));
   }

   public static synchronized ActiveDockableTracker getInstance() {
      if (instance == null)
         instance = new ActiveDockableTracker();
      return instance;
   }

   private static IDockable findDockable(Component c) {
      for (; c != null && !(c instanceof Window); c = c.getParent())
         if (c instanceof JComponent
               && Boolean.TRUE.equals(((JComponent) c).getClientProperty(DockingUtility.DOCKABLE_INDICATOR)))
            return DockingManager.getDockable(c);
      return null;
   }

   /** Focus outside every dockable leaves the last active one active. */
   private void setActive(IDockable dockable) {
      if (dockable == null || dockable == active)
         return;
      IDockable old = active;
      active = dockable;
      if (old != null)
         old.getComponent().firePropertyChange("active", true, false);
      dockable.getComponent().firePropertyChange("active", false, true);
   }

   /**
    * Focuses the dockable: focusOwner again if it lies inside the dockable (it had the focus before the docking
    * operation), else the dockable's component; later defers this until pending layout changes are done.
    */
   public static void requestDockableActivation(Component dockableComponent, Component focusOwner, boolean later) {
      Runnable activation = () -> {
         Component target = focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, dockableComponent)
               ? focusOwner : dockableComponent;
         if (target.isShowing())
            target.requestFocusInWindow();
      };
      if (later)
         SwingUtilities.invokeLater(activation);
      else
         activation.run();
   }
}
