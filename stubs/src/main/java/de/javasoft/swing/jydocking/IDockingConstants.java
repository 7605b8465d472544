// Stand-in for SyntheticaAddons' de.javasoft.swing.jydocking.IDockingConstants: DockingManager implements it; the
// patched copies use none of its constants (regions are the strings "CENTER", "NORTH", "SOUTH", "EAST", "WEST").
package de.javasoft.swing.jydocking;

public interface IDockingConstants {
}
