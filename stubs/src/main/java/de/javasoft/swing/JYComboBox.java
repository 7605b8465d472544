// Stand-in for SyntheticaAddons' de.javasoft.swing.JYComboBox: a JComboBox whose popup may show a component
// of its own, with the popup size the patched ComponentPopup reads.
package de.javasoft.swing;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class JYComboBox<E> extends JComboBox<E> {
   private JComponent popupComponent;
   private int popupWidth = -1;
   private int popupHeight = -1;
   private boolean popupResizable;

   public JComponent getPopupComponent() {
      return popupComponent;
   }

   public void setPopupComponent(JComponent popupComponent) {
      this.popupComponent = popupComponent;
   }

   public int getPopupWidth() {
      return popupWidth;
   }

   public int getPopupHeight() {
      return popupHeight;
   }

   public boolean isPopupResizable() {
      return popupResizable;
   }

   public boolean isPopupSizeRestorable() {
      return popupResizable;
   }
}
