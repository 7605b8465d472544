// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IMinimizationManager: moves dockables into the
// dockbars and back.
package de.javasoft.swing.jydocking;

import java.awt.Component;

public interface IMinimizationManager {
   void setMinimized(IDockable dockable, Perspective perspective, boolean minimized, Component window, int index);

   void close(IDockable dockable);
}
