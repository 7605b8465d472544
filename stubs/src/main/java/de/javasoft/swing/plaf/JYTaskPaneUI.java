// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.JYTaskPaneUI: the basic panel UI; an action added to a
// task pane shows as a borderless link-like button.
package de.javasoft.swing.plaf;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

public class JYTaskPaneUI extends BasicPanelUI {
   public static ComponentUI createUI(JComponent c) {
      return new JYTaskPaneUI();
   }

   public Component createAction(Action action) {
      JButton button = new JButton(action);
      button.setBorderPainted(false);
      button.setContentAreaFilled(false);
      button.setHorizontalAlignment(JButton.LEFT);
      return button;
   }
}
