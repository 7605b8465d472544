// Stand-in for SyntheticaAddons' de.javasoft.swing.plaf.addons.JYTableHeaderAddon: registers the UI delegate of JYTableHeader.
package de.javasoft.swing.plaf.addons;

import org.jdesktop.swingx.plaf.AbstractComponentAddon;
import org.jdesktop.swingx.plaf.DefaultsList;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

/**
 * Maps JYTableHeaderUI straight to the JDK's BasicTableHeaderUI rather than to a delegate of its
 * own.
 */
public class JYTableHeaderAddon extends AbstractComponentAddon {
   public JYTableHeaderAddon() {
      super("JYTableHeader");
   }

   @Override
   protected void addBasicDefaults(LookAndFeelAddons addon, DefaultsList defaults) {
      defaults.add("JYTableHeaderUI", "javax.swing.plaf.basic.BasicTableHeaderUI");
   }
}
