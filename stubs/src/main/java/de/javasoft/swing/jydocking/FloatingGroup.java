// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.FloatingGroup: dockables floating together in one
// window (by ID), and the docking port that fills such a window.
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public class FloatingGroup {
   private static int counter;

   private final String id;
   private final List<String> dockableIDs = new ArrayList<String>();
   private Window window;

   /** A group of that ID, or of a new one when id is null. */
   public FloatingGroup(String id) {
      this.id = id != null ? id : "JYDocking.floatingGroup." + ++counter;
   }

   public String getID() {
      return id;
   }

   public void addDockable(String dockableID) {
      if (!dockableIDs.contains(dockableID))
         dockableIDs.add(dockableID);
   }

   public void removeDockable(String dockableID) {
      dockableIDs.remove(dockableID);
   }

   public boolean hasDockable(String dockableID) {
      return dockableIDs.contains(dockableID);
   }

   public int getDockableCount() {
      return dockableIDs.size();
   }

   public Window getFloatingWindow() {
      return window;
   }

   public void setFloatingWindow(Window window) {
      this.window = window;
   }

   /** The bounds of the group's window, null while it has none. */
   public Rectangle getBounds() {
      return window == null ? null : window.getBounds();
   }

   public void destroy() {
      if (window != null)
         window.dispose();
      window = null;
      dockableIDs.clear();
   }

   /** The root docking port of a floating window: it stacks its dockables; closing the window closes them. */
   static class Port extends JPanel implements IFloatingDockingPort {
      private final List<IDockingEventListener> listeners = new ArrayList<IDockingEventListener>();
      private Component released;
      private int releasedIndex;
      private Component[] hidden;

      Port(RootPaneContainer window, String groupID) {
         super(new GridLayout(0, 1));
         setName(groupID);
         window.setContentPane(this);
         ((Window) window).addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
               for (Component c : getComponents()) {
                  IDockable dockable = DockingManager.getDockable(c);
                  if (dockable != null)
                     DockingManager.close(dockable);
               }
            }
         });
      }

      void addDockable(IDockable dockable, Perspective perspective) {
         if (DockingManager.dock(dockable, this, perspective, "CENTER"))
            DockingManager.addToFloatingGroup(dockable, getName());
      }

      public JComponent getComponent() {
         return this;
      }

      public IDockingStrategy getDockingStrategy() {
         return DockingManager.getDockingStrategy(this);
      }

      public List<IDockingEventListener> getDockingListeners() {
         return listeners;
      }

      public boolean isParentDockingPort(Component c) {
         return c != null && c.getParent() == this;
      }

      public void releaseForMaximization(IDockable dockable) {
         released = dockable.getComponent();
         releasedIndex = getComponentZOrder(released);
         remove(released);
      }

      public void installMaximizedDockable(IDockable dockable) {
         hidden = getComponents();
         removeAll();
         add(dockable.getComponent());
         revalidate();
         repaint();
      }

      public void returnFromMaximization() {
         if (hidden != null) {
            removeAll();
            for (Component c : hidden)
               add(c);
            hidden = null;
         }
         if (released != null)
            add(released, Math.min(releasedIndex, getComponentCount()));
         released = null;
         revalidate();
         repaint();
      }
   }
}
