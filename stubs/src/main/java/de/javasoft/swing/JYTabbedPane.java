// Stand-in for SyntheticaAddons' de.javasoft.swing.JYTabbedPane: a JTabbedPane that can paint its selected tab bold.
package de.javasoft.swing;

import javax.swing.JTabbedPane;

public class JYTabbedPane extends JTabbedPane {
   private boolean paintSelectedTabBold;
   private boolean paintSelectedTabBoldIsUIResource = true;

   public boolean paintSelectedTabBoldIsUIResource() {
      return paintSelectedTabBoldIsUIResource;
   }

   public void setPaintSelectedTabBold(boolean bold, boolean isUIResource) {
      paintSelectedTabBold = bold;
      paintSelectedTabBoldIsUIResource = isUIResource;
      repaint();
   }

   public boolean isPaintSelectedTabBold() {
      return paintSelectedTabBold;
   }

   public void setSelectedIndex(int index, boolean requestFocus) {
      setSelectedIndex(index);
      if (requestFocus && getSelectedComponent() != null)
         getSelectedComponent().requestFocusInWindow();
   }
}
