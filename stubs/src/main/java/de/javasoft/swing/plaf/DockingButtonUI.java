// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.DockingButtonUI: the JDK's basic button UI.
package de.javasoft.swing.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class DockingButtonUI extends BasicButtonUI {
   public static ComponentUI createUI(JComponent c) {
      return new DockingButtonUI();
   }
}
