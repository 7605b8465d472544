// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IDockingStrategy: docks a dockable into a port region
// and undocks it.
package de.javasoft.swing.jydocking;

public interface IDockingStrategy {
   boolean dock(IDockable dockable, IDockingPort port, Perspective perspective, String region);

   boolean undock(IDockable dockable);
}
