package eye.swing.treemap;

import com.jidesoft.plaf.basic.BasicTreeMapUI;
import com.jidesoft.treemap.TreeMapView;

import eye.util.logging.Log;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class EyeTreeMapUI extends BasicTreeMapUI {

	/**
	 * Swing hook: each tree map component gets its own UI instance.
	 */
	public static ComponentUI createUI(final JComponent c) {
		return new EyeTreeMapUI();
	}

	/**
	 * If the view, its model or its vodel is dead, then we will just produce a
	 * severe message and nothing more.
	 * 
	 * @param g
	 * @param c
	 */
	@Override
	public void paint(final Graphics g, final JComponent c) {
		// The casts require a TreeMapView whose model is a TickerTreeMapModel; anything else
		// throws ClassCastException.
		final TreeMapView view = (TreeMapView) c;
		// A view with no parent has been removed, so it is not drawn.
		if (view.getParent() == null) {
			Log.firstSevere("Painting Dead " + view);
			return;
		}
		final TickerTreeMapModel model = (TickerTreeMapModel) view.getModel();
		if (model == null) {
			Log.firstSevere("Painting view with dead model " + view);
			return;
		}

		final TickerMapView tmv = model.view;
		// Every early return skips super.paint, so a view whose vodel is missing or not current is
		// never drawn.
		if (tmv == null || tmv.getVodel() == null
				|| !tmv.getVodel().isCurrent()) {
			Log.firstSevere("Vodel is dead for  " + view);
			return;
		}
		super.paint(g, c);
	}

}
