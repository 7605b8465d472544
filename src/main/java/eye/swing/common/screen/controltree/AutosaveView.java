/*
 * Control-tree view for an autosave vodel, adding nothing to ControlTreeView.
 */
package eye.swing.common.screen.controltree;

import eye.vodel.common.AutosaveVodel;

public class AutosaveView extends ControlTreeView<AutosaveVodel> {

}
