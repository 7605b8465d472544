// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DragManager: the mouse listener on a dockable's drag
// sources. Dragging past the drag threshold starts a drag operation; releasing docks the dockable into the port
// under the mouse (region by RegionChecker), or floats it when released outside every window.
package de.javasoft.swing.jydocking;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class DragManager extends MouseAdapter {
   private static DragOperation current;

   private final IDockable dockable;
   private Point pressPoint;

   public DragManager(IDockable dockable) {
      this.dockable = dockable;
   }

   /** Sets up what all drags share: a drag is canceled when its window loses the focus. */
   public static void prime() {
      Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
         if (e.getID() == WindowEvent.WINDOW_DEACTIVATED && current != null)
            cancelCurrentDragOperation();
      }, AWTEvent.WINDOW_EVENT_MASK);
   }

   public static DragOperation getCurrentDragOperation() {
      return current;
   }

   public static void cancelCurrentDragOperation() {
      DragOperation op = current;
      current = null;
      if (op != null)
         // event type 5: docking canceled
         DockingManager.dispatchEvent(new DockingEvent(op.getDockable(), 5));
   }

   @Override
   public void mousePressed(MouseEvent e) {
      pressPoint = SwingUtilities.isLeftMouseButton(e) ? e.getLocationOnScreen() : null;
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      if (pressPoint == null || current != null || pressPoint.distance(e.getLocationOnScreen()) < DragSource.getDragThreshold())
         return;
      current = new DragOperation(dockable, pressPoint);
      pressPoint = null;
      // event type 2: drag started
      DockingManager.dispatchEvent(new DockingEvent(dockable, 2));
   }

   @Override
   public void mouseReleased(MouseEvent e) {
      pressPoint = null;
      if (current == null || current.getDockable() != dockable)
         return;
      current = null;
      Point screen = e.getLocationOnScreen();
      Component target = componentAt(screen);
      IDockingPort port = target instanceof IDockingPort ? (IDockingPort) target : DockingUtility.getParentDockingPort(target);
      boolean ontoItself = target != null && SwingUtilities.isDescendingFrom(target, dockable.getComponent());
      if (port != null && !ontoItself) {
         Point p = new Point(screen);
         SwingUtilities.convertPointFromScreen(p, port.getComponent());
         DockingManager.dock(dockable, port, RegionChecker.findRegion(port.getComponent(), p));
         return;
      }
      if (target == null && FloatPolicyManager.getInstance().isGlobalFloatingEnabled()) {
         JComponent c = dockable.getComponent();
         DockingManager.setFloating(dockable, true, new Rectangle(screen.x, screen.y, c.getWidth(), c.getHeight()));
         return;
      }
      // event type 5: docking canceled
      DockingManager.dispatchEvent(new DockingEvent(dockable, 5));
   }

   /** The deepest component at that screen point, topmost (latest) windows first; null outside every window. */
   private static Component componentAt(Point screen) {
      Window[] windows = Window.getWindows();
      for (int i = windows.length - 1; i >= 0; i--) {
         Window w = windows[i];
         if (!w.isShowing() || !w.getBounds().contains(screen))
            continue;
         Point p = new Point(screen);
         SwingUtilities.convertPointFromScreen(p, w);
         Component c = SwingUtilities.getDeepestComponentAt(w, p.x, p.y);
         return c != null ? c : w;
      }
      return null;
   }
}
