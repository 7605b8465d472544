/*
 * Page for editing a watchlist. Its scaffold holds include screeners, blacklist screeners, a
 * blacklisted-ticker list and a WatchMapVodel results table. conf installs WatchlistDataService,
 * so updates take the watchlist path. createStrategy builds the root term before onNewRecord adds
 * a default boolean "filter" term to it. The first update runs only for saved records or records
 * with include screeners.
 */
package eye.page.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.prop.OpType;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.transfer.EyeType;
import eye.util.collection.ListUtil;
import eye.vodel.common.DateVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

public class WatchlistPage extends HasWatchMapPage<WatchSummaryVodel> {

	/**
	 * Static and shared across pages. createSummary sets it just before WatchSummaryVodel reads it
	 * in its constructor.
	 */
	public static boolean FOLLOW_WITH_SIMULATOR = false;

	public RefListVodel inFilters;
	public RefListVodel outFilters;
	public TickerListVodel blacklist;

	public WatchlistPage() {
		setType("Watchlist");
		dataPath = "Watchlist";
		setLabel("New");
	}

	@Override
	public void doFirstUpdate(Future realWorker) {
		// A failed load skips the initial update entirely.
		if (errorOnLoad)
			return;
		// A new record with no include screeners has nothing to score, so no account update is
		// started.
		if (!isNewRecord() || inFilters.size() > 0) {
			// no point in scoring with no filters
			HasAccountDataService.get().update(realWorker, null, "init", null);
		}
	}

	@Override
	public void doUpdateChildPage(HasAccountPage page) {
		// A screener opened from this page has its scoring months set to 0.
		if (page instanceof PickFilterPage) {
			((PickFilterPage) page).scoringMonths = 0;
		}
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.watchlist;
	}

	public boolean hasContent() {
		// Blacklists do not count: only include screeners or whitelisted tickers make a watchlist
		// non-empty.
		return inFilters.size() > 0 || whitelist.size() > 0;
	}

	@Override
	public boolean isHomeFor(PageVodel page) {
		return page instanceof PickFilterPage || super.isHomeFor(page);
	}

	@Override
	public boolean isInPast() {
		// The page counts as in the past whenever the "as-of-date" vodel holds any date.
		DateVodel asOfDate = (DateVodel) Env.require("as-of-date");
		Date d = asOfDate.getValue();
		return d != null;
	}

	@Override
	public void neverBuy(String tickerId) {
		TickerService.Ticker row = TickerService.get().getTickerById(tickerId);
		// Firing the value change runs the blacklist handler set up in createScaffold, which also
		// drops the ticker from the whitelist. Only then is the account marked for reload.
		blacklist.addValue(row);
		blacklist.maybeFireValueChange(false);
		accountNeedsReload();
	}

	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		// Each term may be absent from a loaded record, so its tooltip is set only when it exists.
		TermVodel filter = (TermVodel) Env.get("filter");
		if (filter != null) {
			filter.setToolTip("Filter used to determine if a security should be included in your results");
		}
		TermVodel score = (TermVodel) Env.get("score");
		if (score != null) {
			score.setToolTip("Custom return score applies to all securities in your watchlist.");
		}

	}

	@Override
	protected void conf(Env env, PageVodel.Mode mode) {
		super.conf(env, mode);
		// Runs after the base configuration, so this service replaces whatever data service that
		// step installed.
		ServiceUtil.replaceService(new WatchlistDataService(), false);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();

		String commonInstructions = "<p> Right click on a screener to go to it's definition.";
		// Created before the filter lists but added as a child only at the end of the scaffold.
		tickers = new WatchMapVodel("tickers");
		inFilters = add(new RefListVodel("inFilters", EyeType.pickFilter));
		inFilters.setLabel("Buy Stocks That Match ALL");
		inFilters.refLabel = "Selected Screeners";
		inFilters.emptyText = "<HTML> <nobr> Click to add screeners";
		inFilters
				.setToolTip("<HTML><h3>Add stocks or ETFs that belong to ALL selected screeners. </h3> Click on + to add/remove screeners");
		inFilters.helpText = commonInstructions;

		outFilters = add(new RefListVodel("outFilters", EyeType.pickFilter));
		outFilters.refLabel = "Blacklist Screeners";
		outFilters.setLabel("Blacklist Stocks In ANY");
		outFilters.emptyText = "Click to blacklist screeners";
		outFilters
				.setToolTip("<HTML><h2> Your Watchlist will blacklist securities that match <b>ANY</b> selected screener");
		outFilters.helpText = commonInstructions;

		blacklist = new TickerListVodel("blacklist");
		blacklist.setLabel("Blacklisted Stocks (we never want to buy them)");
		blacklist.inputLabel = "Never buy these securities";
		blacklist.emptyText = "Click to blacklist stocks";
		add(blacklist);

		// blacklisted tickers are dropped from the whitelist
		blacklist.addValueChangeHandler(e -> {
			// Only for a non-empty whitelist, each blacklisted ticker is removed from the
			// whitelist's current list in place. For example, adding a ticker that is already
			// whitelisted moves it out of the whitelist.
			if (ListUtil.hasContent((List) whitelist.getValue())) {
				for (TickerService.Ticker ticker : (ArrayList<TickerService.Ticker>) (ArrayList) blacklist.getValue()) {
					((ArrayList) whitelist.getValue()).remove(ticker);
				}
			}
		});

		add(tickers);

		setInitialDocks("Buy Results");

	}

	@Override
	protected void createStrategy() {
		// The Ops service is required before the root term that uses Ops.WATCHLIST_ROOT is built.
		Env.get().requireService(Ops.class);
		strategy = new StrategyVodel();
		add(strategy);
		screenRoot = new RootTermVodel("root", "Evaluate Watchlist", null,
				Ops.WATCHLIST_ROOT);
		strategy.add(screenRoot);
	}

	@Override
	protected WatchSummaryVodel createSummary() {
		// Set before construction because WatchSummaryVodel reads the flag in its constructor.
		FOLLOW_WITH_SIMULATOR = EqClientAuthService.get().isDebuggingAccount();
		return new WatchSummaryVodel();
	}

	@Override
	protected void onNewRecord() {
		// A new watchlist starts with a non-local boolean "filter" term set to true, added to the
		// root before the base new-record handling runs.
		ValueTermVodel filter = new ValueTermVodel(OpType.boolOp);
		filter.setName("filter");
		filter.setToolTip("Filter used to determine if a security should be bought");
		filter.setLocal(false);
		filter.setValue(true, false);
		screenRoot.add(filter);
		super.onNewRecord();
	}

}
