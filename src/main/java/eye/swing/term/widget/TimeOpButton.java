/*
 * Operator button for time operators that draws in a fixed foreground color. It edits through the
 * shared time editor from S and returns no context menu.
 */
package eye.swing.term.widget;

import eye.swing.S;
import eye.swing.ViewEditor;
import eye.swing.menu.EyePopupMenu;
import eye.vodel.term.TermVodel;

import java.awt.Color;

public class TimeOpButton extends OpButton {

	public TimeOpButton(TermVodel vodel) {
		super(vodel);
		setForeground(Color.decode("#bd850b"));
	}

	@Override
	public ViewEditor getEditor() {
		return S.getTimeEditor();
	}

	@Override
	public EyePopupMenu createContextMenu() {
		
		return null; // no context menu for time operators
	}
}
