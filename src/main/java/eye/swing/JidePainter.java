/*
 * Reuses JIDE's Office2007Painter unchanged, under a type of its own.
 */
package eye.swing;

import com.jidesoft.plaf.office2007.Office2007Painter;

public class JidePainter extends Office2007Painter {

}
