// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.DockableComponentWrapper: makes a plain component a
// dockable (DockingManager.registerDockableComponent).
package de.javasoft.swing.jydocking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class DockableComponentWrapper implements IDockable {
   private final JComponent component;
   private final String id;
   private String tabText;
   private final List<JComponent> dragSources = new ArrayList<JComponent>();
   private final List<IDockingEventListener> listeners = new ArrayList<IDockingEventListener>();
   private final Map<String, Float> siblingSizes = new HashMap<String, Float>();

   /** dragByComponent: the component itself is the drag source. */
   public DockableComponentWrapper(JComponent component, String id, String tabText, boolean dragByComponent) {
      this.component = component;
      this.id = id;
      this.tabText = tabText;
      if (dragByComponent)
         dragSources.add(component);
   }

   public JComponent getComponent() {
      return component;
   }

   public String getID() {
      return id;
   }

   public List<JComponent> getDragSources() {
      return dragSources;
   }

   public IDockingPort getDockingPort() {
      return DockingUtility.getParentDockingPort(component);
   }

   public void setTabText(String tabText) {
      this.tabText = tabText;
   }

   public void setSiblingSize(String region, float siblingSize) {
      siblingSizes.put(region, siblingSize);
   }

   public void addDockingListener(IDockingEventListener listener) {
      if (!listeners.contains(listener))
         listeners.add(listener);
   }

   public void removeDockingListener(IDockingEventListener listener) {
      listeners.remove(listener);
   }

   public List<IDockingEventListener> getDockingListeners() {
      return new ArrayList<IDockingEventListener>(listeners);
   }

   @Override
   public String toString() {
      return tabText + " [" + id + "]";
   }
}
