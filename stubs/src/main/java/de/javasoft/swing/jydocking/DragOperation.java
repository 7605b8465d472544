// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DragOperation: a running drag of a dockable.
package de.javasoft.swing.jydocking;

import java.awt.Point;

public class DragOperation {
   private final IDockable dockable;
   private final Point start;

   DragOperation(IDockable dockable, Point start) {
      this.dockable = dockable;
      this.start = start;
   }

   public IDockable getDockable() {
      return dockable;
   }

   /** Where the drag began, on screen. */
   public Point getStart() {
      return start;
   }
}
