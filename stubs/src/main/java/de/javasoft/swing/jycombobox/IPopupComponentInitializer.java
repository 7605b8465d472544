// Stand-in for SyntheticaAddons' de.javasoft.swing.jycombobox.IPopupComponentInitializer.
package de.javasoft.swing.jycombobox;

import de.javasoft.swing.JYComboBox;

public interface IPopupComponentInitializer {
   void initializePopupComponent(JYComboBox<?> comboBox);
}
