// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.RootWindow: the top-level window (or applet) of a
// component, with the perspective its dockables belong to.
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class RootWindow {
   private static final Map<Component, RootWindow> ROOTS = new WeakHashMap<Component, RootWindow>();

   private final Component root;
   private String perspectiveID;

   private RootWindow(Component root) {
      this.root = root;
   }

   /** The root window of c, or null when c is not in a window. */
   public static RootWindow getRootWindow(Component c) {
      Component root = c == null ? null : SwingUtilities.getRoot(c);
      return root == null ? null : ROOTS.computeIfAbsent(root, RootWindow::new);
   }

   public Component getRootComponent() {
      return root;
   }

   /** The perspective of this window; null stands for the current perspective. */
   public String getPerspectiveID() {
      return perspectiveID;
   }

   public void setPerspectiveID(String perspectiveID) {
      this.perspectiveID = perspectiveID;
   }
}
