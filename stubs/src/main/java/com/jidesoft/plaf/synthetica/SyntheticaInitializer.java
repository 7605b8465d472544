// Stand-in for JIDE's commercial com.jidesoft.plaf.synthetica.SyntheticaInitializer: before JIDE sets up its own
// UI defaults on top of the Synthetica look and feel, gives JIDE's components the colours the look and feel
// uses for the matching Swing components.
package com.jidesoft.plaf.synthetica;

import com.jidesoft.plaf.LookAndFeelFactory;

import javax.swing.UIDefaults;

public class SyntheticaInitializer implements LookAndFeelFactory.UIDefaultsInitializer {
	private static final String[][] COLOURS = { { "JideTabbedPane.background", "TabbedPane.background" },
			{ "JideTabbedPane.foreground", "TabbedPane.foreground" }, { "JideButton.background", "Button.background" },
			{ "JideButton.foreground", "Button.foreground" }, { "SidePane.background", "Panel.background" },
			{ "SidePane.foreground", "Label.foreground" } };

	public SyntheticaInitializer() {
	}

	public void initialize(UIDefaults defaults) {
		for (String[] pair : COLOURS)
			if (defaults.get(pair[0]) == null && defaults.get(pair[1]) != null)
				defaults.put(pair[0], defaults.get(pair[1]));
	}
}
