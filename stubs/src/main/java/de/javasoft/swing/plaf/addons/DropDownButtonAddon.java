// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.addons.DropDownButtonAddon: registers the UI delegate of DropDownButton.
package de.javasoft.swing.plaf.addons;

import org.jdesktop.swingx.plaf.AbstractComponentAddon;
import org.jdesktop.swingx.plaf.DefaultsList;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * Maps the DropDownButtonUI key to the basic-button delegate in this stub package.
 */
public class DropDownButtonAddon extends AbstractComponentAddon {
   public DropDownButtonAddon() {
      super("DropDownButton");
   }

   @Override
   protected void addBasicDefaults(LookAndFeelAddons addon, DefaultsList defaults) {
      defaults.add("DropDownButtonUI", "de.javasoft.swing.plaf.DropDownButtonUI");
   }
}
