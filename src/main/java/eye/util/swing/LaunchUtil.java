package eye.util.swing;

import eye.util.logging.Log;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/** Opens urls with the programs of the desktop */
public class LaunchUtil {

	/**
	 * Opens the uri in the default browser.
	 *
	 * @return false if the desktop could not open it
	 */
	public static boolean browse(URI uri) {
		if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			return false;
		try {
			Desktop.getDesktop().browse(uri);
			return true;
		} catch (IOException | UnsupportedOperationException | SecurityException e) {
			Log.warning("Could not browse " + uri, Log.Cat.BROWSER, e);
			return false;
		}
	}
}
