// Stand-in for SyntheticaAddons' de.javasoft.synthetica.addons.SyntheticaAddonsUtilities.
package de.javasoft.synthetica.addons;

import java.awt.Component;

import javax.swing.SwingUtilities;

/**
 * Re-applies the UI to c and all its descendants; a null c does nothing.
 */
public class SyntheticaAddonsUtilities {
   public static void updateChildrenUI(Component c) {
      if (c != null)
         SwingUtilities.updateComponentTreeUI(c);
   }
}
