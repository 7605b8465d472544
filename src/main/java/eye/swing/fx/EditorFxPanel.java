/*
 * JavaFX panel holding a default HTML editor, with a scaled preferred size of 640 by 360 and an
 * editor height of 245.
 */
package eye.swing.fx;

import eye.swing.ScaledDim;

import javafx.scene.web.HTMLEditor;

/**
 * Panel hosting the default JavaFX HTML editor.
 */
public final class EditorFxPanel extends EyeFxPanel {
		
	public EditorFxPanel() {
		setPreferredSize(new ScaledDim(640, 360));
	}
	
	@Override
	public void display() {
		HTMLEditor htmlEditor = new HTMLEditor();
		htmlEditor.setPrefHeight(245);
		add(htmlEditor);
	}

}
