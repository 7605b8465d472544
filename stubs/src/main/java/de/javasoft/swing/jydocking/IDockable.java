// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IDockable: a component that can be docked, dragged,
// floated, minimized and maximized; it listens to its own docking events.
package de.javasoft.swing.jydocking;

import java.util.List;

import javax.swing.JComponent;

public interface IDockable extends IDockingEventListener {
   JComponent getComponent();

   String getID();

   List<JComponent> getDragSources();

   IDockingPort getDockingPort();

   void setTabText(String tabText);

   void setSiblingSize(String region, float siblingSize);

   void addDockingListener(IDockingEventListener listener);

   void removeDockingListener(IDockingEventListener listener);

   List<IDockingEventListener> getDockingListeners();
}
