package eye.swing.treemap;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapHeaderRenderer;
import com.jidesoft.treemap.TreeMapSettings;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.WatchFilterVodel;
import eye.page.stock.WatchMapVodel;
import eye.service.ServiceEnv;
import eye.service.stock.PositionService;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.WebVideo;
import eye.swing.pick.HoldingMapPopup;
import eye.transfer.EyeTableModel;
import eye.util.logging.Log;

import java.awt.event.MouseEvent;

public class HoldingMapView extends WatchMapView {

	public TreeMapField watchlist;
	public TreeMapField watchlistLabel;
	WebVideo video;

	@Override
	public void doPending(final String pending, final String message) {
		if (video != null) {
			video.stopVideo();
		}
		super.doPending(pending, message);
	}

	@Override
	public String getDefaultSortByLabel() {
		return "Watchlist";
	}

	/**
	 * Finds the watchlist of a category from the Watchlist field of its first child, so all
	 * children must share one id. A missing id throws IllegalStateException, which callers catch;
	 * a node with no children throws NoSuchElementException.
	 */
	public EyeRef getWatchlist(final AbstractTreeMapNode myNode) {
		assert watchlist != null;
		assert myNode != null;
		// create ref from first entry
		final Object node = myNode.getChildren().iterator().next();
		assert node != null;
		// The Watchlist field must hold a Long.
		final Long id = (Long) watchlist.getValue(node);
		if (id == null) {
			throw new IllegalStateException("Why does " + myNode
					+ " not have an id:" + node);
		}
		final EyeRef watchlist = NavService.get().ensureRef(id);
		return watchlist;
	}

	@Override
	public String getWatchlistLabel(final Object object) {
		return (String) getValue(object, watchlistLabel);
	}

	/**
	 * Listens to the dock so the video stops when the frame is hidden,
	 * deactivated or removed.
	 */
	@Override
	public void setDock(final EyeDock dock) {
		super.setDock(dock);
		// Any of these four frame events stops the video, so it does not keep playing once the
		// frame is out of sight.
		S.docker.mgr.addDockableFrameListener(new DockableFrameAdapter() {

			@Override
			public void dockableFrameDeactivated(final DockableFrameEvent e) {
				stopVideo();
			}

			@Override
			public void dockableFrameHidden(final DockableFrameEvent e) {
				stopVideo();
			}

			@Override
			public void dockableFrameRemoved(final DockableFrameEvent e) {
				stopVideo();
			}

			@Override
			public void dockableFrameTabHidden(final DockableFrameEvent e) {
				stopVideo();
			}

			protected void stopVideo() {
				if (video != null) {
					video.stopVideo();
				}

			}

		});

	}

	/**
	 * Switches the content card to a new beginner panel registered under "video".
	 */
	protected void beginerSetup() {
		final BeginnerPanel panel = new BeginnerPanel();
		content.add(panel, "video");
		contentLayout.show(content, "video");
		panel.display();
	}

	@Override
	protected ResultPopup createPopup() {
		return new HoldingMapPopup(this);
	}

	@Override
	protected void createTooltip() {
		treeMap.getView().setToolTip(new HoldingToolTip());
	}

	@Override
	protected void createTreeMap(final EyeTableModel vodel) {
		// The header and tooltip are set only after the superclass has built the tree map, because
		// treeMap.getView() must exist.
		super.createTreeMap(vodel);
		final TreeMapHeaderRenderer header = new HoldingHeader(this);
		treeMap.getView().setHeaderRenderer(header);
		createToolTip();
	}

	@Override
	protected void popupForCat(final AbstractTreeMapNode lastNode,
			final MouseEvent mouseEvent) {
		try {
			// Category clicks navigate only under the default sort, where categories are
			// watchlists.
			if (!isDefaultSort()) {
				// noop
				return;
			}

			if (lastNode == null) {
				// noop
				return;
			}

			final String name = lastNode.getLabelName();
			// Simulator and brokerage lists cannot be edited from here, so the user gets an
			// explanation instead of navigation.
			if (PositionService.isSimulator(name)) {
				ServiceEnv.report("<HTML>"
						+ name
						+ " is created by the trades you have entered. <br> Use the <b>Import Trades</b> option to modify.");

				return;
			} else {
				if (PositionService.isPositionWatchlist(name)) {
					ServiceEnv
							.report("<HTML>"
									+ name
									+ " is controlled by your brokerage. Connect to your brokerage to refresh. "
									+ "<br> To reset all trades, go to the Brokerage-><b> Clear&nbsp;Positions </b> ");
					return;
				}

				// send user to this watchlist
				final EyeRef watchlist = getWatchlist(lastNode);
				NavService.get().goForward(watchlist);
			}
		} catch (final IllegalStateException l) {

			// The watchlist id may not be known yet; this refreshes navigation, logs at config
			// level as normal control flow and asks the user to retry.
			NavService.get().update();
			Log.config(l, "control.flow");
			ServiceEnv.report("<HTML>Sorry, <b>" + lastNode.getLabelName()
					+ "</b> cannot be navigated to yet. "
					+ "Try again in a few seconds...");
		}

	}

	@Override
	protected void setUpField(final TreeMapSettings set, String name,
			final TreeMapField f) {
		// Interning lets the == checks below match the literals, which are always interned.
		name = name.intern();
		super.setUpField(set, name, f);

		if (name == "Watchlist") {
			watchlist = f;
		} else if (name == "Watchlist_Label") {
			watchlistLabel = f;
		}

	}

	@Override
	protected void setupFields() {
		// Both fields are reset so that a name missing from the new settings leaves them null
		// instead of keeping stale fields.
		watchlist = null;
		watchlistLabel = null;
		super.setupFields();

	}

	/**
	 * Shows the beginner panel when the unfiltered list has no results.
	 */
	@Override
	protected void showNoResults() {
		final WatchMapVodel v = vodel;
		// Only the show-all filter with no results leads to the beginner panel; any other filter
		// shows the usual empty message.
		if (v.filter.getValue() != WatchFilterVodel.Filter.SHOW_ALL) {
			super.showNoResults();
		} else {
			beginerSetup();
		}
	}

	@Override
	protected void showTree() {
		super.showTree();
		if (video != null) {
			video.stopVideo();
		}
	}

	public class HoldingToolTip extends TickerMapView<WatchMapVodel>.TickerTooltip {

		@Override
		protected void emitCatTitle(final AbstractTreeMapNode myNode) {
			// the label named directly when not a real list (position, etc)
			try {
				// The exact label must be tested before the endsWith("positions") branch, which
				// would otherwise catch it.
				if (myNode.getLabelName().equals("Brokerage positions")) {
					accum.append("<H2>Independent Brokerage Positions </H2> "
							+ "Includes all positions that are not in another watchlist.");
					return;
				} else if (myNode.getLabelName().endsWith("positions")
						|| !isDefaultSort()) {
					accum.append(myNode.getLabelName());
					return;
				}
				final EyeRef wref = getWatchlist(myNode);
				accum.append("<H2>" + wref.recordLabel
						+ "<br/><i>Click to visit</i></h2>");
			} catch (final IllegalStateException e) {

				// Fallback when the category has no watchlist id: show only its name.
				accum.append("<H2>" + myNode.getLabelName() + "</h2>");

			}

		}
	}
}
