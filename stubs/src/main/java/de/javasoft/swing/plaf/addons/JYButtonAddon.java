// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.addons.JYButtonAddon: registers the UI delegate of JYButton.
package de.javasoft.swing.plaf.addons;

import org.jdesktop.swingx.plaf.AbstractComponentAddon;
import org.jdesktop.swingx.plaf.DefaultsList;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * Maps the JYButtonUI key to the basic-button delegate in this stub package.
 */
public class JYButtonAddon extends AbstractComponentAddon {
   public JYButtonAddon() {
      super("JYButton");
   }

   @Override
   protected void addBasicDefaults(LookAndFeelAddons addon, DefaultsList defaults) {
      defaults.add("JYButtonUI", "de.javasoft.swing.plaf.JYButtonUI");
   }
}
