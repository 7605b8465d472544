package eye.swing;

import eye.swing.widget.EyePanel;
import eye.vodel.Vodel;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/**
 * Holds the display of a vodel, and swaps the editor in its place while the
 * vodel is being edited.
 */
public class EditableWrapper extends EyePanel {

	/** when set, wrappers skip their own painting and sizing and draw as plain panels */
	public static boolean IGNORE_PAINT;

	protected JComponent display;

	/** the vodel of the display, when it is a VodelDisplay */
	public Vodel vodel;

	private AbstractViewEditor editor;

	public EditableWrapper() {
		super(new BorderLayout());
	}

	public void setDisplay(JComponent newDisplay) {
		if (display != null) {
			remove(display);
		}
		display = newDisplay;
		vodel = display instanceof VodelDisplay ? ((VodelDisplay) display).getVodel() : null;
		if (display != null) {
			display.setVisible(editor == null);
			add(display, editor == null ? BorderLayout.CENTER : BorderLayout.SOUTH);
		}
		refresh();
	}

	/**
	 * show the editor instead of the display, or the display again for null. The display stays in
	 * the wrapper, hidden: views size themselves by its parent (TermContainer and the var button).
	 */
	public void setEditor(AbstractViewEditor newEditor) {
		if (editor != null) {
			remove(editor);
		}
		editor = newEditor;
		if (display != null) {
			display.setVisible(editor == null);
		}
		if (editor != null) {
			add(editor, BorderLayout.CENTER);
		}
		else if (display != null) {
			add(display, BorderLayout.CENTER);
		}
		refresh();
	}
}
