package eye.util.swing;

import eye.util.logging.Log;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

/** The system clipboard */
public class ClipboardUtil {

	/** Replaces the clipboard contents with an empty text */
	public static void clearAll() {
		copyToClipboard("");
	}

	public static void copyToClipboard(String text) {
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
		Log.config("Copied to clipboard: " + text, Log.Cat.CUT_COPY);
	}
}
