package eye.util.swing;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Parses accelerator text such as "control shift T", "alt F7" or "control alt l":
 * modifiers followed by a key name (in any case) of KeyEvent's VK_ constants.
 * "control" is the menu shortcut key of the platform (command on a Mac).
 */
public class AcceleratorParser {

	public static KeyStroke parse(String text) {
		String[] parts = text.trim().split("\\s+");
		int modifiers = 0;
		for (int i = 0; i < parts.length - 1; i++) {
			switch (parts[i].toLowerCase()) {
			case "control":
			case "ctrl":
				modifiers |= getMenuShortcutMask();
				break;
			case "shift":
				modifiers |= InputEvent.SHIFT_DOWN_MASK;
				break;
			case "alt":
				modifiers |= InputEvent.ALT_DOWN_MASK;
				break;
			case "meta":
				modifiers |= InputEvent.META_DOWN_MASK;
				break;
			default:
				throw new IllegalArgumentException("Unknown modifier " + parts[i] + " in accelerator " + text);
			}
		}
		String key = parts[parts.length - 1].toUpperCase();
		try {
			int keyCode = KeyEvent.class.getField("VK_" + key).getInt(null);
			return KeyStroke.getKeyStroke(keyCode, modifiers);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Unknown key " + key + " in accelerator " + text, e);
		}
	}

	/** without a display (batch runs) there is no platform menu key: use control */
	private static int getMenuShortcutMask() {
		if (GraphicsEnvironment.isHeadless())
			return InputEvent.CTRL_DOWN_MASK;
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}
}
