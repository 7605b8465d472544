// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.addons.JYTaskPaneAddon: registers the UI delegate of JYTaskPane.
package de.javasoft.swing.plaf.addons;

import org.jdesktop.swingx.plaf.AbstractComponentAddon;
import org.jdesktop.swingx.plaf.DefaultsList;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * Maps the JYTaskPaneUI key to the panel-based delegate in this stub package.
 */
public class JYTaskPaneAddon extends AbstractComponentAddon {
   public JYTaskPaneAddon() {
      super("JYTaskPane");
   }

   @Override
   protected void addBasicDefaults(LookAndFeelAddons addon, DefaultsList defaults) {
      defaults.add("JYTaskPaneUI", "de.javasoft.swing.plaf.JYTaskPaneUI");
   }
}
