// Stand-in for SyntheticaAddons' de.javasoft.swing.JYDockingView: the panel that holds a dockable's content.
package de.javasoft.swing;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class JYDockingView extends JPanel {
   public JYDockingView() {
      super(new BorderLayout());
   }
}
