/*
 * Static helpers that turn key strokes into display text and test modifier keys on key events and
 * strokes. format writes the menu-shortcut key first (an HTML entity on Mac, "Ctrl+" elsewhere),
 * then "Shift+", then the key's name.
 */
package eye.util.swing;

import eye.util.FileUtil;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class KeyStrokeUtil {

	public static String format(KeyStroke acc) {
		StringBuilder msg = new StringBuilder();
		if (isControlDown(acc)) {
			if (FileUtil.isMac()) {
				msg.append("&#8984 ");
			} else {
				msg.append("Ctrl+");
			}
		}
		
		// Alt and any other modifiers are left out of the text.
		if (isShiftDown(acc)) {
			msg.append("Shift+");
		}
		msg.append(KeyEvent.getKeyText(acc.getKeyCode()));
		return msg.toString();
	}

	public static boolean hasModifier(KeyEvent e) {
		return e.getModifiers() > 0;
	}

	public static boolean isAltDown(KeyEvent e) {
		return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0;
	}

	/**
	 * true if the menu shortcut modifier is pushed... 
	 * 
	 * same as default binding
	 * 
	 * @param e
	 * @return
	 */
	public static boolean isControlDown(KeyEvent e) {
		// Uses the platform's menu shortcut mask, so on a Mac this tests the command key rather
		// than Ctrl.
		return (e.getModifiers() & (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) > 0;
	}

	public static boolean isControlDown(KeyStroke keyStroke) {
		return (keyStroke.getModifiers() & (Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) > 0;
	}

	public static KeyStroke parse(String text) {
		return AcceleratorParser.parse( text);
	}

	
	


	private static boolean isShiftDown(KeyStroke keyStroke) {
		return (keyStroke.getModifiers() & (InputEvent.SHIFT_MASK)) > 0;
	}

	
	
}
