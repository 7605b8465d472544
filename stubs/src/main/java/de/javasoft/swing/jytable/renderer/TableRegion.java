// Stand-in for SyntheticaAddons' de.javasoft.swing.jytable.renderer.TableRegion.
package de.javasoft.swing.jytable.renderer;

public enum TableRegion {
   TABLE_HEADER, TABLE_SUBHEADER
}
