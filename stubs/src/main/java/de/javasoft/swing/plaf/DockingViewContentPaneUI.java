// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.DockingViewContentPaneUI: the JDK's basic panel UI.
package de.javasoft.swing.plaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class DockingViewContentPaneUI extends BasicPanelUI {
   public static ComponentUI createUI(JComponent c) {
      return new DockingViewContentPaneUI();
   }
}
