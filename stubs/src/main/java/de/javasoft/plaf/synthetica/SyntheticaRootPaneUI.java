// Stand-in for Synthetica's de.javasoft.plaf.synthetica.SyntheticaRootPaneUI: windows are not decorated by the
// stand-in look and feel, so the title pane is an empty component.
package de.javasoft.plaf.synthetica;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicRootPaneUI;

public class SyntheticaRootPaneUI extends BasicRootPaneUI {
   private final JComponent titlePane = new JPanel();

   public JComponent getTitlePane() {
      return titlePane;
   }
}
