// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IFloatingDockingPort: marks the root port of a
// floating window (DockingManager.isFloating tests for it).
package de.javasoft.swing.jydocking;

public interface IFloatingDockingPort extends IDockingPort {
}
