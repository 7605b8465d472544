// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockbarManager: one per window; it puts a left, right
// and bottom Dockbar around the window's content, keeps the minimized dockables of each, and shows the active one
// in a slide panel along its dockbar.
package de.javasoft.swing.jydocking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicPanelUI;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;

public class DockbarManager {
   private static final Map<Window, DockbarManager> MANAGERS = new WeakHashMap<Window, DockbarManager>();
   private static String managerClass = DockbarManager.class.getName();

   static {
      // Dockbar asks for this UI class ID; it paints as a plain panel
      if (UIManager.get(Dockbar.uiClassID) == null)
         UIManager.put(Dockbar.uiClassID, BasicPanelUI.class.getName());
   }

   private Window window;
   private final Map<Integer, Dockbar> dockbars = new HashMap<Integer, Dockbar>();
   private final Map<Integer, List<IDockable>> dockables = new HashMap<Integer, List<IDockable>>();
   private final JPanel slidePanel = new JPanel(new BorderLayout());
   private IDockable active;
   private boolean slideLocked;

   /** The manager of the active window, if it has one. */
   public static DockbarManager getCurrent() {
      return MANAGERS.get(DockingUtility.getActiveWindow());
   }

   /** The class of the managers created from now on. */
   public static void setDockbarManager(String className) {
      managerClass = className;
   }

   public static void removeDockbarManager(DockbarManager manager) {
      MANAGERS.values().remove(manager);
   }

   /** The manager of c's window, installed on first use. */
   static DockbarManager forComponent(Component c) {
      Window w = c == null || c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
      if (!(w instanceof RootPaneContainer))
         return null;
      return MANAGERS.computeIfAbsent(w, key -> {
         DockbarManager manager = (DockbarManager) DockingUtility.getInstance(managerClass);
         manager.install(key);
         return manager;
      });
   }

   /** The manager whose dockbars hold the dockable. */
   static DockbarManager holding(IDockable dockable) {
      for (DockbarManager manager : MANAGERS.values())
         if (manager.placementOf(dockable) != null)
            return manager;
      return null;
   }

   private void install(Window w) {
      window = w;
      JRootPane rootPane = ((RootPaneContainer) w).getRootPane();
      JPanel content = new JPanel(new BorderLayout());
      content.add(rootPane.getContentPane(), BorderLayout.CENTER);
      for (int placement : new int[] { SwingConstants.LEFT, SwingConstants.RIGHT, SwingConstants.BOTTOM }) {
         Dockbar dockbar = new Dockbar(this, placement);
         dockbar.getDockbarItemGap(); // creates the UIValue that setDockbarItemGap hands on
         dockbar.setDockbarItemGap(SyntheticaLookAndFeel.getInt("JYDocking.dockbar.itemGap", dockbar, 2));
         JPanel holder = new JPanel(new BorderLayout());
         holder.add(dockbar);
         content.add(holder, placement == SwingConstants.LEFT ? BorderLayout.WEST
               : placement == SwingConstants.RIGHT ? BorderLayout.EAST : BorderLayout.SOUTH);
         dockbars.put(placement, dockbar);
         dockables.put(placement, new ArrayList<IDockable>());
      }
      rootPane.setContentPane(content);
      slidePanel.setVisible(false);
      slidePanel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseExited(MouseEvent e) {
            if (!slideLocked && slidePanel.getMousePosition(true) == null)
               setActiveDockable(null);
         }
      });
      rootPane.getLayeredPane().add(slidePanel, JLayeredPane.PALETTE_LAYER);
      content.revalidate();
   }

   void minimize(IDockable dockable, int placement, int index) {
      List<IDockable> list = dockables.get(placement);
      list.add(index < 0 || index > list.size() ? list.size() : index, dockable);
      Dockbar dockbar = dockbars.get(placement);
      dockbar.dock(dockable);
      dockbar.revalidate();
      dockbar.repaint();
   }

   void remove(IDockable dockable) {
      Integer placement = placementOf(dockable);
      if (placement == null)
         return;
      if (dockable == active)
         setActiveDockable(null);
      dockables.get(placement).remove(dockable);
      Dockbar dockbar = dockbars.get(placement);
      dockbar.undock(dockable);
      dockbar.revalidate();
      dockbar.repaint();
   }

   private Integer placementOf(IDockable dockable) {
      for (Map.Entry<Integer, List<IDockable>> e : dockables.entrySet())
         if (e.getValue().contains(dockable))
            return e.getKey();
      return null;
   }

   public List<IDockable> getDockables(int placement) {
      List<IDockable> list = dockables.get(placement);
      return list == null ? new ArrayList<IDockable>() : new ArrayList<IDockable>(list);
   }

   /** Slides the minimized dockable of that ID out along its dockbar, or back in if it is out already or id is null. */
   public void setActiveDockable(String id) {
      IDockable dockable = id == null ? null : DockingManager.getDockable(id);
      Integer placement = dockable == null ? null : placementOf(dockable);
      slideLocked = false;
      slidePanel.removeAll();
      slidePanel.setVisible(false);
      if (placement == null || dockable == active) {
         active = null;
         return;
      }
      active = dockable;
      slidePanel.add(dockable.getComponent());
      Rectangle area = ((RootPaneContainer) window).getContentPane().getBounds();
      Rectangle bar = dockbars.get(placement).getParent().getBounds();
      int w = area.width / 3, h = area.height / 3;
      slidePanel.setBounds(placement == SwingConstants.LEFT ? new Rectangle(area.x + bar.width, area.y, w, area.height)
            : placement == SwingConstants.RIGHT ? new Rectangle(area.x + bar.x - w, area.y, w, area.height)
            : new Rectangle(area.x, area.y + bar.y - h, area.width, h));
      slidePanel.setVisible(true);
      slidePanel.revalidate();
      slidePanel.repaint();
   }

   /** Keeps the slide panel out when the mouse leaves it. */
   public void lockSlidePanel() {
      slideLocked = true;
   }
}
