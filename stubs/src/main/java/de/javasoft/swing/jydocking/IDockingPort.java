// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IDockingPort: a container that dockables are docked
// into. Ports are components themselves (DockingUtility finds them among a component's ancestors). For maximizing,
// the dockable's port releases it, the root port shows it alone, and the released port takes it back on return.
package de.javasoft.swing.jydocking;

import java.awt.Component;
import java.util.List;

import javax.swing.JComponent;

public interface IDockingPort {
   JComponent getComponent();

   IDockingStrategy getDockingStrategy();

   List<IDockingEventListener> getDockingListeners();

   boolean isParentDockingPort(Component c);

   void releaseForMaximization(IDockable dockable);

   void installMaximizedDockable(IDockable dockable);

   void returnFromMaximization();
}
