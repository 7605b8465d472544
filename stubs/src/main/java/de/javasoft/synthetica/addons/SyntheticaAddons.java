// Stand-in for SyntheticaAddons' de.javasoft.synthetica.addons.SyntheticaAddons: registers a component add-on
// with SwingX's LookAndFeelAddons, which installs its UI defaults.
package de.javasoft.synthetica.addons;

import org.jdesktop.swingx.plaf.ComponentAddon;
import org.jdesktop.swingx.plaf.LookAndFeelAddons;

public class SyntheticaAddons {
   public static void contribute(ComponentAddon addon) {
      LookAndFeelAddons.contribute(addon);
   }
}
