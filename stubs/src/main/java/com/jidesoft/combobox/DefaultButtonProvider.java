// Stand-in for JIDE's commercial com.jidesoft.combobox.DefaultButtonProvider: a popup panel that names the button
// Enter should press.
package com.jidesoft.combobox;

import javax.swing.JButton;

public interface DefaultButtonProvider {
	JButton getDefaultButton();
}
