/*
 * Swing view for a watchlist page, built on the shared filter view. Rendering runs in two phases:
 * doRenderBeforeData adds a trading rules dock and the Buy and Blacklist sub-tabs, then
 * doRenderWithData adds the trading rules after the superclass has rendered with data. An as-of
 * change runs on a server worker that writes the shared "as-of-date" value and then asks the
 * account data service to update. When the page carries a wizard mode, the wizard step goes to
 * WatchlistWiz instead of the default one.
 */
package eye.swing.pick;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.WatchlistPage;
import eye.swing.EyeButton;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.stock.BacktestView;
import eye.swing.strack.EyeToolBar;
import eye.swing.widget.MigPanel;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.vodel.common.DateVodel;
import eye.vodel.page.Env;

import java.util.Date;

public class WatchlistView extends FilterView<WatchlistPage> {

	public WatchlistView() {
		super();
		backtest = new BacktestView();
	}
	public MigPanel buy;
	public MigPanel blacklist;

	@Override
	public void customizeToolBar(EyeToolBar bookEnd) {
		bookEnd.split();
		// add returns the added component, so the cast gives access to the button for its HTML
		// tooltip.
		EyeButton refresh = (EyeButton) bookEnd.add(createRefreshButton());
		refresh.setToolTipText("Save and Refresh Watchlist(Ctr r)<br>" +
				" Note: Unlike screeners, Watchlists auto save");
		bookEnd.add(createBacktestButton());
	}

	@Override
	public String getIcon() {
		return "watchlist.png";
	}
	/**
	 * Sets the as-of date and asks the server to update the watchlist.
	 */
	@Override
	public void updateAsOf(final Date date) {
		// Nothing is sent when shouldStart turns the request down.
		if (shouldStart(true)) {
			Log.config("Request update as of  " + ObjectUtil.format(date), "server.update");
			doWaitingForServer(new ServerWorker() {

				@Override
				protected void doInBackground() {
					
					HasAccountDataService service = (HasAccountDataService) Env.getDataService();
					DateVodel asOfDate = (DateVodel) Env.require("as-of-date");
					// The date is written into the shared as-of vodel before the update call, so
					// the update runs against the new date.
					asOfDate.setValue(date, false);
					service.update(realWorker, "past", null);
				}
			});
		}
	}
	

	@Override
	protected void doRenderBeforeData() {
		// The dock is created ahead of the superclass rendering and the sub-tabs.
		tradingDock = S.docker.north("Trading Rules", "tradingModel.png");
		super.doRenderBeforeData();	
		buy = subTab("Buy", "Buy Criteria", "cashIn.png", 
				"<HTML>Specifies what stocks (or ETFS) <b> should </b> be " +
				"included in this watchlist.  We will add them to our " +
				"watchlist unless they are forbidden by the <b>Blacklist " +
				"</b> tab.");
		
		blacklist = subTab("Blacklist", "Blacklist Criteria", "cashOut.png", 
				
				"<HTML>Specifies what stocks (or ETFS) should <b> not </b> be " +
				"included in this watchlist. Any stock here will never be added " +
				"to the watchlist, and will be imidiately sold if already " +
				"owned");
		assert blacklist != null;
	}
	
	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();	
		renderTradingRules("Rules for trading within this watchlist",
				"<HTML>Specifies how stocks should be traded within this watchlist");
	}
	@Override
	protected void doWizard() {
		Log.config("Do Wizard", "control.flow");
		// Only a page with a wizard mode set goes to the watchlist wizard; otherwise the
		// superclass handles it.
		if (vodel.wizard != null) {
			new WatchlistWiz().activate(this, vodel.wizard);
		} else {
			super.doWizard();
		}
	}
	
}
