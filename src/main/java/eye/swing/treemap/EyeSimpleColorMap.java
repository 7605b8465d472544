package eye.swing.treemap;

import com.jidesoft.colormap.SimpleColorMap;
import com.jidesoft.interval.MutableInterval;
import com.jidesoft.palette.MutablePalette;

import eye.util.ReflectUtil;
import eye.util.logging.Log;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class EyeSimpleColorMap extends SimpleColorMap {

	protected boolean dead;

	public EyeSimpleColorMap(final MutableInterval interval,
			final MutablePalette palette) {
		super(interval, palette);
	}

	/**
	 * Detaches the map from its interval, palette and every listener. Any failure, including a
	 * missing private field, is only logged.
	 */
	public static void clear(final SimpleColorMap map) {
		try {
			map.setInterval(null);
			map.setPalette(null);
			map.removeColorMapListeners();
			// the property change support is held in a private library field
			final PropertyChangeSupport changeSupportDelegate = (PropertyChangeSupport) ReflectUtil
					.getFieldValue(map, "b");
			if (changeSupportDelegate != null) {
				// getPropertyChangeListeners returns an array copy, so removing listeners inside
				// this loop is allowed.
				for (final PropertyChangeListener pcl : changeSupportDelegate
						.getPropertyChangeListeners()) {
					changeSupportDelegate.removePropertyChangeListener(pcl);
				}
			}
		} catch (final Throwable t) {
			Log.severe(t);
		}
	}

	public void clear() {
		clear(this);
		// The map is marked dead even when clearing failed, since the static clear swallows every
		// error.
		dead = true;

	}
}
