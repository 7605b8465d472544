// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.JYButtonUI: the JDK's basic button UI.
package de.javasoft.swing.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class JYButtonUI extends BasicButtonUI {
   public static ComponentUI createUI(JComponent c) {
      return new JYButtonUI();
   }
}
