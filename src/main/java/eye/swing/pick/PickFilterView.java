/*
 * Builds the pick-filter screen on top of the generic filter view. It adds refresh, backtest, save
 * and publish buttons to the toolbar, a results menu with backtest, polling and an overview-panel
 * toggle, and docks for trading rules and an editor. Changing the as-of date resets the map's date
 * range and reloads past data on a server worker. Publishing hands a saved screener to the nested
 * watchlist page, which seeds itself from that screener and navigates to itself.
 */
package eye.swing.pick;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import eye.client.service.stock.ClientPositionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterSummaryVodel;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.page.stock.PickMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.common.graph.TimeChartView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.ResultsMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

public class PickFilterView<P extends PickFilterPage> extends FilterView<P> {

	public EyeDock editorDock;
	
	@Override
	public void customizeToolBar(EyeToolBar bookEnd) {
		bookEnd.split();
		bookEnd.add(createRefreshButton());
		bookEnd.add(createBacktestButton());
		bookEnd.add(createSaveButton());
		bookEnd.add(createPublishButton());
	}

	/**
	 * Sets the range low to the given date and the range high to three months later, then asks the
	 * account data service on a background worker to update its "past" data.
	 */
	@Override
	public void updateAsOf(Date date) {
		// always project 3 months out
		Calendar returnDate = Calendar.getInstance();
		returnDate.setTime(date);
		returnDate.add(Calendar.MONTH, 3);
		Calendar current = Calendar.getInstance();
		// A projected end after now is clamped to the current time. Example: a date two months ago
		// would project one month into the future, so the high becomes now.
		if (returnDate.after(current))
			returnDate = current;
		((PickMapVodel) tickers.vodel).range.high.setValue(returnDate.getTime(), false);
		((PickMapVodel) tickers.vodel).range.low.setValue(date, false);
		doWaitingForServer(new ServerWorker() {

			@Override
			protected void doInBackground() {
				HasAccountDataService service = (HasAccountDataService) Env.getDataService();
				service.update(realWorker, "past", null);
			}
		});
	}

	@Override
	protected void createBacktestMenuItem(EqMenuBar menuBar) {
		// The menu items are built with this menu as their owner argument. Only the toggle item is
		// kept in a variable, so its text can match the current flag as soon as the menu is built.
		resultMenu = new ResultsMenu(this, EyeType.pickFilter) {
			@Override
			protected void customize() {
				new EyeMenuItem("Backtest", "control B", this) {
					@Override
					public void actionPerformed(ActionEvent event) {
						PickFilterView.this.backtest.backtestUpdate();
					}

				};

				new EyeMenuItem("Poll for Backtest Results", this) {
					@Override
					public void actionPerformed(ActionEvent event) { 
						ClientBacktestService.get().triggerTimer(()->ServiceEnv.report("Checked for new backtest results")); 
					}
				};

				EyeMenuItem supress = new EyeMenuItem("Supress Graph Overview Panel", this) {

					@Override
					public void actionPerformed(ActionEvent event) {
						PickFilterView.this.toggleOverviewPanel();
						PickFilterView.this.checkForUpdatedToggle(this);
					}

				};
				PickFilterView.this.checkForUpdatedToggle(supress);

			}
		};
		menuBar.add(resultMenu);
	}

	protected Component createPublishButton() {
		EyeButton refresh = new EyeButton() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Publishing needs a screener that has been saved and has no unsaved edits.
				// Otherwise the user only gets a report and no watchlist page is created.
				if (!((PickFilterPage) PickFilterView.this.vodel).isNewRecord()
						&& !((PickFilterPage) PickFilterView.this.vodel).isDirty()) {
					new PublishedWatchlistPage((PickFilterPage) PickFilterView.this.vodel);
				} else {
					ServiceEnv.report("You must save your screener before you can use it in a watchlist");
				}
			}
		};

		ImageIcon refreshIcon = ImageUtil.getScaledIcon("lib/images/watchlist.png", 20, 20);

		refresh.setToolTipText("<HTML>Publish as Watchlist<br><i> Creates a new watchlist based on this screener");
		refresh.setIcon(refreshIcon);
		return refresh;
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		editorDock = null;
	}
	
	@Override
	protected void doRenderBeforeData() {
		// The trading rules dock is requested before the base rendering runs and the editor dock
		// after it, so both exist once this method returns.
		tradingDock = S.docker.north("Trading Rules", "tradingModel.png");
		super.doRenderBeforeData();
		editorDock = S.docker.north("Editor", "pickFilter.png");
	}
	
	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		renderTradingRules("Trading Rules","<HTML>Apply Trading Rules");	
	}

	/**
	 * SUPRESS_LOWER_PANEL is static, so the toggle applies to every TimeChartView. Only the
	 * current backtest chart, if one exists, is asked to re-check its lower panel right away.
	 */
	protected void toggleOverviewPanel() {
		TimeChartView.SUPRESS_LOWER_PANEL = !TimeChartView.SUPRESS_LOWER_PANEL;
		if (backtest.chart != null)
			backtest.chart.checkForLowerPanel();
	}

	@Override
	protected void waitingFor() {
		super.waitingFor();
		// Obtains the position service while waiting for the server, after the base waiting work
		// has run.
		ClientPositionService.get();
	}

	/**
	 * The text names the action a click will perform: "Show" while the panel is suppressed,
	 * "Supress" while it is visible.
	 */
	private void checkForUpdatedToggle(EyeMenuItem item) {
		if (TimeChartView.SUPRESS_LOWER_PANEL) {
			item.setText("Show Graph Overview Panel");
		} else {
			item.setText("Supress Graph Overview Panel");
		}
	}

	/**
	 * Constructing this page does all the work: it picks a label, stores the seeding steps in
	 * onCreate and navigates to itself.
	 */
	public final static class PublishedWatchlistPage extends WatchlistPage {

		PublishedWatchlistPage(final PickFilterPage vodel) {
			EyeRef ref = new EyeRef(vodel);
			String label = "Follow " + vodel.getSimpleLabel().trim();

			// If the user already owns a watchlist with this label, they must confirm. Declining
			// returns before the label is set and before navigation, so nothing is shown.
			// Confirming replaces the label with the one from getBlankLabel.
			LoadTreeVodel.LoadNode node = NavService.get().getMyNode(label, EyeType.watchlist);
			if (node != null) {
				int result = JOptionPane.showConfirmDialog(S.root,
						"<HTML>You already have a watchlist <b>" + label + "</b>. Are you sure you want to create another?",
						"Already Exists", JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					return;
				}
				label = getBlankLabel();
			}
			setLabel(label);

			// Runs later, when the page is created. It adds a reference to the screener as the
			// watchlist's input filter. The description is a heading plus the screener's own
			// description, which is left out when it contains the quick-start overview marker.
			onCreate = () -> {
				inFilters.addValue(ref);
				inFilters.updateLastFired();
				String description = "<h1> Watchlist based on " + vodel.getSimpleLabel() + "</h1>";
				if (!((PickFilterSummaryVodel) vodel.summary).description.getValue().contains("StockScreenerQuickStartOverview")) {
					description = description + ((PickFilterSummaryVodel) vodel.summary).description.getValue();
				}
				((FilterSummaryVodel) summary).description.setValue(description, true);
			};

			NavService.get().goForward(this);
		}

		@Override
		public void doFirstUpdate(Future realWorker) {
			// The new watchlist is saved first. Navigation is then marked as needing an update and
			// refreshed.
			HasAccountDataService.get().save(realWorker);
			NavService.get().needsUpdate = true;
			NavService.get().update();
		}

		/**
		 * Copies are plain WatchlistPage instances, so the publishing constructor's prompt,
		 * onCreate and navigation do not run again for them.
		 */
		@Override
		public PageVodel newInstance(boolean copyCrumbs) {
			return new WatchlistPage();
		}

	}

}
