// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingUtility: helpers of the docking framework.
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

public class DockingUtility {
   /** Client property set on every registered dockable component. */
   public static final String DOCKABLE_INDICATOR = "JYDocking.dockable";

   public static Window getActiveWindow() {
      return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
   }

   public static Object getInstance(String className) {
      try {
         return Class.forName(className).getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot instantiate " + className, e);
      }
   }

   public static IDockingPort getParentDockingPort(IDockable dockable) {
      return getParentDockingPort(dockable.getComponent());
   }

   /** The nearest docking port among the ancestors of c within its window. */
   public static IDockingPort getParentDockingPort(Component c) {
      for (Component p = c == null ? null : c.getParent(); p != null && !(p instanceof Window); p = p.getParent())
         if (p instanceof IDockingPort)
            return (IDockingPort) p;
      return null;
   }

   public static void setSplitProportion(IDockable dockable, float proportion) {
      JSplitPane split = (JSplitPane) SwingUtilities.getAncestorOfClass(JSplitPane.class, dockable.getComponent());
      if (split != null)
         split.setDividerLocation((double) proportion);
   }

   public static void setSplitProportion(IDockingPort port, float proportion) {
      JSplitPane split = (JSplitPane) SyntheticaLookAndFeel.findComponent(JSplitPane.class, port.getComponent());
      if (split != null)
         split.setDividerLocation((double) proportion);
   }
}
