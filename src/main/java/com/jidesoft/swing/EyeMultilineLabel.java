package com.jidesoft.swing;

import javax.swing.text.DefaultCaret;

/**
 * A MultilineLabel whose text the user can select and copy once it is made
 * focusable (JIDE's own caret ignores the mouse).
 */
public class EyeMultilineLabel extends MultilineLabel {

	public EyeMultilineLabel(String text) {
		super(text);
	}

	@Override
	protected void adjustUI() {
		super.adjustUI();
		setCaret(new DefaultCaret());
		setRequestFocusEnabled(true);
	}
}
