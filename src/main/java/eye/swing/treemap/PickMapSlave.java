/*
 * Base class for treemap side panels that follow the map's vodel. init() builds a border panel
 * whose north toolbar wraps a shared panel, then marks the slave inited. onSwitch() moves the
 * view's shared content into that wrapper. A map refresh flags that an update is due and starts it
 * at once only if the dock is showing. Subclasses supply update().
 */
package eye.swing.treemap;

import eye.swing.EyeButton;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

/**
 * Slave classes connect to some vodel.
 * 
 */
public abstract class PickMapSlave extends DataSlave {
	public final TickerMapView<?> view;
	protected TickerMapVodel vodel;
	protected EyePanel sharedWrapper;
	protected MigPanel header;
	public boolean inited;

	PickMapSlave(TickerMapView view, final String frameTitle, String icon) {
		super(frameTitle, icon);
		this.vodel = view.getVodel();
		this.view = view;
	}

	public TickerMapVodel getVodel() {
		return vodel;
	}

	public boolean isMasterLive() {
		return vodel.isLive();
	}

	protected void addDebug() {
		EyeButton button = new EyeButton("debug") {
			public void actionPerformed(ActionEvent e) {
				PickMapSlave.this.update();
			}
		};
		// Depends on header, so this must run only after init() has created it; before that,
		// header is null.
		header.add(button, new CC().dockEast());
	}

	@Override
	protected String getCatName() {
		return "treeMap";
	}

	@Override
	protected void init() {
		content = new EyeBorderPanel();
		sharedWrapper = new EyePanel(new GridBagLayout());
		header = TickerMapView.createDefaultToolbar(sharedWrapper);
		content.north(header);
		add(content);
		inited = true;
		if (DEBUG) {
			addDebug();
		}
	}

	protected boolean isDebug() {
		return DEBUG;
	}

	@Override
	protected abstract void update();

	@Override
	protected void noResults() {
		JLabel l = new JLabel(ImageUtil.getIcon("lib/images/noResults.png"));
		l.setText("you need 2 different data points");
		EyeBorderPanel content = this.content;
		content.center(l);
	}

	/**
	 * When the map refreshes, see if we can reload the plot too
	 */
	@Override
	protected void onMapRefresh() {
		// Flagged first so that the need is recorded even when the dock is hidden and startUpdate
		// is skipped.
		needsUpdate = true;
		if (dock.isShowing()) {
			startUpdate();
		}
	}

	@Override
	protected void onSwitch() {
		view.checkOnSwitch();
		// The view's switch check runs before its shared content is placed in this slave's
		// wrapper.
		sharedWrapper.add(view.sharedContent);
	}

}
