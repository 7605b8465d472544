// Stand-in for JIDE's commercial com.jidesoft.plaf.synthetica.SyntheticaCustomizer: after JIDE has set up its UI
// defaults, makes JIDE's components use the fonts of the Synthetica look and feel.
package com.jidesoft.plaf.synthetica;

import com.jidesoft.plaf.LookAndFeelFactory;

import javax.swing.UIDefaults;

public class SyntheticaCustomizer implements LookAndFeelFactory.UIDefaultsCustomizer {
	private static final String[][] FONTS = { { "JideTabbedPane.font", "TabbedPane.font" }, { "JideButton.font", "Button.font" },
			{ "JideLabel.font", "Label.font" }, { "SidePane.font", "Label.font" } };

	public SyntheticaCustomizer() {
	}

	public void customize(UIDefaults defaults) {
		for (String[] pair : FONTS)
			if (defaults.get(pair[1]) != null)
				defaults.put(pair[0], defaults.get(pair[1]));
	}
}
