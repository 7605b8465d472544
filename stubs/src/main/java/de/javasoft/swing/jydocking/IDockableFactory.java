// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IDockableFactory: DockingManager only stores and hands
// back the factory, so the type has no members here.
package de.javasoft.swing.jydocking;

public interface IDockableFactory {
}
