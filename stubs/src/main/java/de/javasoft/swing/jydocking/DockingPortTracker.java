// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockingPortTracker: finds root docking ports and the
// windows that hold docking ports.
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

public class DockingPortTracker {

   /** The outermost docking port that holds c (or is c) within its window. */
   public static IDockingPort getRootDockingPort(Component c) {
      IDockingPort root = null;
      for (Component p = c; p != null && !(p instanceof Window); p = p.getParent())
         if (p instanceof IDockingPort)
            root = (IDockingPort) p;
      return root;
   }

   /** The root windows of all displayable windows holding a docking port, owners before floating windows. */
   public static List<RootWindow> getDockingRootWindows() {
      List<RootWindow> roots = new ArrayList<RootWindow>();
      for (Window w : Window.getWindows())
         if (w.isDisplayable() && SyntheticaLookAndFeel.findComponent(IDockingPort.class, w) != null)
            roots.add(w instanceof FloatingDialog || w instanceof FloatingFrame ? roots.size() : 0,
                  RootWindow.getRootWindow(w));
      return roots;
   }
}
