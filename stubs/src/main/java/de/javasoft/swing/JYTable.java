// Stand-in for SyntheticaAddons' de.javasoft.swing.JYTable: SwingX's JXTable.
package de.javasoft.swing;

import org.jdesktop.swingx.JXTable;

public class JYTable extends JXTable {
}
