// Stand-in for SyntheticaAddons' de.javasoft.swing.jytable.renderer.CellLayoutHint: where a header cell puts its
// text and sort marker.
package de.javasoft.swing.jytable.renderer;

import javax.swing.SwingConstants;

public class CellLayoutHint {
   public int sortMarkerPosition = SwingConstants.RIGHT;
   public int horizontalAlignment = SwingConstants.LEADING;
   public int verticalAlignment = SwingConstants.CENTER;
}
