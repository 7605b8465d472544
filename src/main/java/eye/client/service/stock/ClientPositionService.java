/*
 * Keeps the client's map of stock positions (all, keyed by ticker id) in step with orders,
 * brokerage imports and the ticker tables shown on pages. buyPosition and exitPosition change
 * positions in memory. savePositions then sends the whole set to the PositionControl endpoint and,
 * once the deferred save runs, restarts the price timer or refreshes the current page's map and
 * asks the account page to reload. Imports run in three steps: startImport flags a brokerage's
 * positions as removed, importPosition clears the flag on each position it sees again, and
 * finishImportPositions drops whatever is still flagged. process annotates a ticker table with
 * weights, values and position types, and can trigger buy signals for held tickers.
 */
package eye.client.service.stock;

import eye.client.connection.ClientConnectionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.FilterPage;
import eye.page.stock.HasAccountPage;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.WatchMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.AbstractOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.service.stock.TickerTable;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.NamedMap;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Callback;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ClientPositionService extends PositionService {

	/**
	 * Task name used both for clearPositions and as a lock registered in addLocks.
	 */
	private static String TASK_CLEAR_POSITIONS = "PositionControl/clearPositions";
	/**
	 * Set to true at the end of adjustWeights and reported by isUpdated; no shown code resets it.
	 */
	private boolean updated;
	

	public Date updatedPrices;
	/**
	 * Cached order table, filled once by ensureOrders.
	 */
	public EyeTable orders;

	/**
	 * When true, savePositions still saves but skips the price timer, the map refresh and the
	 * reload request.
	 */
	public boolean suppressMapUpdate;
	
	public ClientPositionService() {
		useLazyInit = true;
		setGlobalService(true);
	}

	public static ClientPositionService get() {
		return Env.get().requireService(ClientPositionService.class);
	}

	/**
	 * On a HoldingPage each row carries its own watchlist label in the Watchlist_Label column; on
	 * a WatchlistPage the page label applies to every row; any other page yields false.
	 */
	public static boolean isPositionWatchlist(TickerTable tickerTable, Object[] row) {
		if (Env.getPage() instanceof HoldingPage) {
			int col = tickerTable.findColumn("Watchlist_Label");
			return isPositionWatchlist((String) row[col]);
		} else if (Env.getPage() instanceof WatchlistPage) {
			return isPositionWatchlist(Env.getPage().getLabel());
		}
		return false;
	}

	/**
	 * Note this is EAGER so even when it returns a result, the vast majority of this
	 * method runs in another thread.
	 * 
	 * @param eyeOrder
	 */
	public EyePosition buyPosition(final AbstractOrder eyeOrder) {
		ready();
		// all stays null when init found no positions table, so an empty map is created before the
		// order is applied.
		if (all == null) {
			all = new NamedMap<EyePosition>();
		}
		// An order without a portfolio is rejected before anything is changed.
		if (eyeOrder.getPortfolio() == null) {
			throw new UserException("Please log into your brokerage again, something has gone wrong", false);
		}
		
		// no price: only refresh the view
		if (eyeOrder.getPrice() == 0) {
			// With a watch map on screen its data is reloaded; otherwise the parent account page
			// is flagged to update when it reloads. The caller gets null, and no position is
			// created or saved.
			new LazyAction() {

				@Override
				public void run() {
					if (Env.getPage() instanceof HasWatchMapPage) {
						getMap().refreshData();
					} else {
						HasAccountPage parent = NavService.get().getParentPage();
						parent.updateOnReload = true;
					}
				}
			};

			return null;
		}

		// The position is changed in memory here, before the deferred save, so the caller receives
		// the updated position straight away.
		EyePosition position = updatePositionFromOrder(eyeOrder);

		// if this happened today, update the position to have the most current price
		if (DateUtil.isToday(eyeOrder.getDate())) {
			position.setCurPrice(eyeOrder.getPrice());
		}

		// on a delay, save and report it
		new LazyAction(200) {

			@Override
			public void run() {
				// Saves with isEnter true, which restarts the price timer on watch map pages, then
				// builds an HTML report; for a pending order it reads "... Pending order for
				// <shares> shares valued at <value>".
				savePositions(true);
				TickerService.Ticker ticker = eyeOrder.getTicker();
				String posession = ". You got ";
				if (eyeOrder.isPending()) {
					posession = ". Pending order for ";
				}
				String report = "<HTML>" + eyeOrder.emitEnterButton() + ticker.getHtmlLabel() + posession
						+ NumberUtil.formatWithUnits(eyeOrder.getShares())
						+ " shares valued at "
						+ NumberUtil.formatCash(eyeOrder.getValue());

				// With a simulated brokerage the report also shows the remaining buying power.
				if (BrokerageService.get() instanceof SimBrokerageService)
					report += "<br> You now have " + SimBrokerageService.getCashString() + " in buying power";

				RenderingService.get().report(report);	
			}};

		return position;
	}

	public void buyPosition(AbstractOrder eyeOrder, String accountLabel) {
		// Sets the portfolio from the account label before the main overload checks it.
		eyeOrder.setPortfolio(accountLabel);
		buyPosition(eyeOrder);
	}

	public void clearPositions() {
		ready();

		// The server clears the positions; only after it answers, and only for a connected
		// simulated brokerage, is the simulated portfolio cleared as well. The local map is not
		// touched here.
		ClientConnectionService.get().submitAction(TASK_CLEAR_POSITIONS, this, null, null, new Callback<EyeRecord>() {
			@Override
			public void call(EyeRecord arg) {
				if (BrokerageService.get() instanceof SimBrokerageService
						&& BrokerageService.get().isConnected()) {
					ClientConnectionService.get().get("portfolioworld/clear");
				}
			}
		});
	}


	public void createPending() {
	}

	public void debugClearPositions() {
		// Clears only the local map; nothing is sent to the server.
		all.clear();
	}

	/**
	 * Sends the record as YAML in a PUT to PositionControl/<name> and returns the server's reply
	 * record.
	 */
	public EyeRecord eagerAction(String name, EyeRecord record) {
		assert record != null : "We are missing a recort";
		HttpConnectionService connection = HttpConnectionService.get();
		assert connection != null : " We are missing our connection service";
		return connection.put("PositionControl/" + name, record.toYaml(), 
				null);
	}

	public void ensureOrders() {
		// Fetched only while orders is null, so later calls reuse the first result.
		if (orders == null) {
			EyeRecord record = eagerAction("getOrders", new EyeRecord());
			orders = (EyeTable) record.get("orders");
		}
	}
	/**
	 * Just mark it as exited. Also change the shares to reflect the exit.
	 * 
	 * @param eyeOrder
	 */
	public EyePosition exitPosition(AbstractOrder eyeOrder) {
		// Example: holding 100 shares, exiting 100 removes the position, which also saves; exiting
		// 40 leaves 60 and saves nothing. Only an exact match removes the position. A ticker with
		// no position returns null and changes nothing.
		String tickerId = eyeOrder.getTicker().getId();
		EyePosition pos = all.get(tickerId);

		if (pos != null) {
			if (pos.getShares() - eyeOrder.getShares() == 0) {
				removePosition(tickerId);
			} else {
				pos.setShares(pos.getShares() - eyeOrder.getShares());
			}
		}

		return pos;
	}

	/**
	 * Just mark it as exited. Also change the shares to reflect the exit.
	 * 
	 * @param eyeOrder
	 * @param accountLabel
	 */
	public void exitPosition(AbstractOrder eyeOrder, String accountLabel) {
		try {
			EyePosition pos = exitPosition(eyeOrder);
			assert pos != null : eyeOrder.getTicker().toString() + " with id " + eyeOrder.getTicker().getId() + " did not have a corresponding position";
			assert eyeOrder != null;
			
			// A missing position is reported to admins, and processing stops without a message to
			// the user.
			if (pos == null) {
				ServiceEnv.adminReport("How did " + eyeOrder + " have no position?");
				return;
			}
			
			// With no price the map is refreshed and no sale message is shown.
			if (eyeOrder.getPrice() == 0) {
				if (eyeOrder.getPrice() == 0) {
					new LazyAction() {

						@Override
						public void run() {
							getMap().refreshData();
						}};
					}
				return;
			}

			assert eyeOrder.getShares() != 0;
			assert pos != null;
			// The message is the exit verb, the share count, the position label, then the price
			// per share formatted as cash.
			String verb = eyeOrder.emitExited();
			String soldMessage = "<HTML>" + verb + ObjectUtil.format(eyeOrder.getShares()) + " shares in "
					+ pos.getLabel() + " for " + NumberUtil.formatCash(eyeOrder.getPrice()) + " per share";
			if (BrokerageService.get() instanceof SimBrokerageService)
				soldMessage += "<br> You now have " + SimBrokerageService.getCashString() + " in buying power";
			
					RenderingService.get().report(soldMessage);	
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
			RenderingService.get().report(
					eyeOrder.getCompany() + " sale went through, but was not registered correctly, so please manually mark it as sold");

		}
	}

	/**
	 * Remove all removed positions from this brokerage.
	 * 
	 * @param brokerage
	 */
	public void finishImportPositions(String brokerage) {
		ready();
		// For a virtual brokerage every flagged virtual position is removed, whatever its
		// brokerage name; otherwise only flagged positions whose brokerage equals the given name
		// are removed.
		boolean isVirtual = isVirtual(brokerage);

		// Iterates a copy because entries are removed from all during the loop.
		for (EyePosition p : all.getListCopy()) {
			if (p.removed) {
				boolean removeMe;
				if (isVirtual) {
					removeMe = p.isVirtual();
				} else {
					removeMe = StringUtil.equals(p.getBrokerage(), brokerage);
				}
				if (removeMe) {
					all.remove(p);
				}
			}
		}

		// Saves even when nothing was removed.
		savePositions(true);
	}

	public WatchMapVodel getMap() {
		// Assumes the current page is a HasWatchMapPage and casts its tickers model to
		// WatchMapVodel.
		return (WatchMapVodel) ((HasWatchMapPage) Env.getPage()).tickers;
	}

	public double getOpenPrice(TickerService.Ticker ticker, Date date) {
		assert date != null;
		assert ticker != null;
		// Asks the server for the ticker's opening price on that date; requireDouble insists the
		// reply holds openPrice.
		EyeRecord record = ConnectionService.get().get("PortfolioWorld/getOpenPrice", 
				HttpConnectionService.createParams("tickerId", ticker.getId(), "date", date));
		return record.requireDouble("openPrice"); 
	}

	@Override
	public EyePosition getPosition(String tickerId) {
		if (all != null) {
			EyePosition pos = all.get(tickerId);
			// A negative current price hides the position; adjustWeights replaces a -1 price with
			// the row's Close value.
			if (pos != null && pos.getCurPrice() >= 0) {
				return pos;
			}
		}
		return null;
	}

	/**
	 * Used when importing from a brokerage.
	 * 
	 * @param symbol
	 * @param shares
	 * @param avgCost
	 * @param brokerage
	 */
	public EyePosition importPosition(String symbol, double shares, double avgCost, String brokerage) {
		ready();
		// A zero average cost is treated as missing data, and the symbol is skipped with a
		// warning.
		if (avgCost == 0) {
			Log.warning(symbol + " should have a cost, so skipping");
			return null;
		}
		
		if (all == null) {
			all = new NamedMap<EyePosition>();
		}
		TickerService.Ticker ticker = TickerService.get().getTickerBySymbol(symbol);
		// Symbols unknown to TickerService are reported to the user and skipped.
		if (ticker == null) {
			RenderingService.get().report("Cannot import " + symbol + " as we don't have that ticker in our system");
			return null;
		}
		String id = ticker.getId();
		EyePosition cur = all.get(id);
		if (cur == null) {
			// A new position starts now and is stored under the ticker id.
			cur = new EyePosition();
			cur.setTicker(id);
			cur.start = new Date();
			all.put(cur);
		} else {

			// does not have sufficient change?
			cur.removed = false;
			// Clearing removed keeps finishImportPositions from dropping this position. If cost,
			// shares and brokerage all match, it is returned as is; for example, re-importing 10
			// shares at 25.0 from the same brokerage changes nothing else.
			if (NumberUtil.equal(cur.avgCost, avgCost) && cur.getShares() == shares
					&& StringUtil.equals(cur.getBrokerage(), brokerage)) {
				return cur;
			}
		}
		// Otherwise cost, shares and brokerage are overwritten with the imported values, and the
		// type is reset to enter.
		cur.avgCost = avgCost;
		cur.setShares(shares);
		cur.setBrokerage(brokerage);

		// also overwrite type
		cur.becomeEnterType();
		cur.validate();
		
		assert cur.start != null;
		return cur;
	}

	@Override
	public boolean isUpdated() {
		return updated;
	}

	@Override
	public void process(TickerTable tickers) {
		ready();
		// Without loaded positions the table is left as it is, and updated keeps its value.
		if (all == null) {
			return;
		}
		adjustWeights(tickers);
	}

	/**
	 * Update server and map
	 */
	@Override
	public void removePosition(String tickerId) {
		// On a HoldingPage every table row for the ticker is also removed from the map. The change
		// is then saved with isEnter false, which refreshes the map instead of restarting the
		// price timer.
		super.removePosition(tickerId);
		if (Env.getPage() instanceof HoldingPage) {
			WatchMapVodel vodel =  getMap();
			TickerTable table = vodel.getTickerTable();
			int rowIdCol =  table.findColumn(TickerService.ROW_ID);
			for (Object[] row : table.getByTicker(tickerId)) {
				Object rowId = row[rowIdCol];
				config("removed row " +  ArrayUtil.toString(row));

				if (isPositionWatchlist(table, row) &&!(Env.getPage() instanceof HoldingPage)) {
					WatchlistPage page = (WatchlistPage) Env.getPage();
					page.whitelist.removeValue(TickerService.get().getTickerById(tickerId));
				}
				vodel.removeById(rowId, true);
			}
		}

		savePositions(false);
	}

	public void savePositions(final boolean isEnter) {
		ready();
		// The page is read now, before the deferred save, so the checks below apply to the page
		// that asked for the save; if that page is no longer current, only the save happens.
		HasAccountPage page = (HasAccountPage) Env.getPage();
		runLazy("save", new Runnable() {
			public void run() {
				EyeTable table = toTable();
				// Sends the full table of positions, not just the changed one.
				doSave(table);
				if (page.isCurrent() && !suppressMapUpdate) {
					// An entering save restarts the update timer on watch map pages; any other
					// save refreshes the map on holding and watchlist pages.
					if (isEnter) { // update the price
						if (page instanceof HasWatchMapPage) {
							S.updateTimer.restart(1);
						}
					} else {
						if (page instanceof HoldingPage || page instanceof WatchlistPage) {
							new LazyAction() {

								@Override
								public void run() {
									getMap().refreshData();
									config("After save, refresh map");
								} 
							};
						}
					}
					registerReload();
				}
			}
		});

		// Marked right away, not after the deferred save finishes.
		setHasPositions(true);
	}

	@Override
	public void setPositions(NamedMap<EyePosition> newPos) {
		// Only a map that differs from the current one replaces all and triggers a save.
		if (ObjectUtil.notEquals(newPos, all)) {
			all = newPos;
			savePositions(true);
			Log.config("Finished updating new positions",  "data.analysis");
		} else {
			Log.config("Finished updating positions",  "data.analysis");
		}
	}

	/**
	 * Make all positions from this brokerage "removable" 
	 * 
	 * @param brokerage
	 */
	public void startImport(String brokerage) {
		ready();
		if (all == null) {
			return;
		}
		boolean isVirtual = isVirtual(brokerage);

		for (EyePosition p : all.getListCopy()) {

			// Positions of the named brokerage are flagged, and so is every virtual position when
			// the brokerage is virtual; importPosition clears the flag on those still present.
			if (p.getBrokerage().equals(brokerage) || isVirtual && p.isVirtual()) {
				p.removed = true;
			}
		}
	}

	@Override
	protected void addLocks() {
		super.addLocks();
		// Registers the clear task as a lock alongside the inherited locks.
		addLock(TASK_CLEAR_POSITIONS);
	}

	@Override
	protected void init() {
		// Loads positions from the server; if the reply has no positions table, all keeps its
		// value.
		EyeRecord positions = HttpConnectionService.get().get("PositionControl/loadPositions");
		EyeTable table = (EyeTable) positions.get("positions");
		if (table != null) {
			loadPositions(table);
		}
	}

	/**
	 * Given the current shares represented, adjust the weights of the passed in table.
	 * 
	 * @param tickers
	 */
	private void adjustWeights(TickerTable tickers) {
		// A table without an action column is left untouched, and updated is not set.
		if (!tickers.containsColumn("action")) {
			return;
		}
		// Rows with no position get this weight.
		double defaultWeight = 5d;
		int weightCol = tickers.findColumn("weight");
		if (all != null) {

			// Scores are overwritten only when the page's score is not custom.
			boolean adjustScore = !((FilterPage) Env.getPage()).isScoreCustom();

			// Sums the absolute values of the held positions; it is later divided by their count
			// to give their mean.
			double avgScore = 0   ;
			int statusCol = tickers.findColumn("action");
			int closeCol = tickers.findColumn("Close");

			List<Integer> updateWeightRow = new ArrayList();
			List<EyePosition> updateWeightPos = new ArrayList();


			int numPositions = 0;
			// Buy signals are processed only on pages that are saved records.
			boolean owned = !Env.getPage().isNewRecord();
			for (int i = 0; i < tickers.getRowCount(); i++) {

				// Column 0 holds the ticker id used to look up the position.
				String ticker = (String) tickers.getValueAt(i, 0);
				EyePosition pos = all.get(ticker);

				if (pos != null) {
					updateWeightRow.add(i);
					updateWeightPos.add(pos);

					// if canonically entered, then trigger it
					if (owned) {
						// An entering action triggers a buy signal for that row.
						Signal s = Signal.parse((String) tickers.getValueAt(i, statusCol));
						if (s.isEnter()) {
							processSignal(tickers, i, Signal.buy);
						}
					}

					// does this belong in the position service?
					if (pos.getCurPrice() == -1) {
						double close = (double) tickers.getValueAt(i, closeCol);
						pos.setCurPrice(close);
					}
					avgScore += pos.getAbsValue();
					numPositions++;

					if (adjustScore && pos.isNew()) {
						tickers.setValueAt(pos.getNetGain(), i, "score");
					}

				} else {
					tickers.setValueAt(defaultWeight, i, weightCol);
				}
			}

			// Weights are computed in a second pass because each one needs the mean over all held
			// rows.
			avgScore /= numPositions;
			for (int i = 0 ; i < updateWeightRow.size(); i++) {
				EyePosition pos = updateWeightPos.get(i);
				int rowIndex = updateWeightRow.get(i);

				// Example: absolute values 1000 and 3000 give a mean of 2000. The first gets
				// sqrt(1000/2000*100) = sqrt(50) ≈ 7.07 and the second sqrt(150) ≈ 12.25; any
				// result under 5 is raised to 5.
				double weight = pos.getAbsValue() / avgScore * 100;
				weight = Math.sqrt(weight);
				weight = Math.max( defaultWeight, weight);

				if (weight > 100) { //  adjust possible asymptotic values
					double remainder = Math.log(weight - 300);
					// somewhat arbitrary
					weight = 200 + remainder;
				}

				tickers.setValueAt(weight, rowIndex, "weight");
				// Also writes the cash-formatted value and the position type name into their own
				// columns.
				tickers.setValueAt(NumberUtil.formatCash(pos.getValue()), rowIndex, "Estimated Value");

				tickers.setValueAt(pos.getPositionType().name(), rowIndex, "position-type");
			}
		}
		updated = true;
	}

	private void doSave(EyeTable table) {
		config("start save positions");
		EyeRecord record = new EyeRecord();
		record.add(table);

		eagerAction("savePositions", record);

	}

	/**
	 * On a HoldingPage the row's Watchlist column gives the id; on other pages the page's own
	 * record id is used.
	 */
	private Long getWatchlistId(EyeTable tickers, int row) {
		if (Env.getPage() instanceof HoldingPage) {
			return tickers.getLongAt(row, "Watchlist");
		} else {
			return Env.getPage().getRecordId();
		}
	}

	private void processSignal(EyeTable tickers, int index, final Signal signal) {
		// trigger the OM to reprocess
		String tickerId = (String) tickers.get(index, 0);

		// require expects a position for the row's ticker; adjustWeights calls this only for held
		// tickers.
		EyePosition pos = all.require(tickerId);

		Long watchlistId = getWatchlistId(tickers, index);

		assert pos.getTicker() != null;
		String tickerLabel = pos.getLabel();
		Long pickId = tickers.getLongAt(index, "PickId");

		// Values are read now, so the deferred call uses this row's data and not whatever the
		// table holds when it runs.
		HasAccountDataService.get().runLazy("signal", new Runnable() {
			public void run() {
				HasAccountDataService.get().processSignal(watchlistId, signal, tickerId, tickerLabel, pickId);
			}});

	}

	// tell the current account page to reload, waiting until it is live; holding pages are skipped
	private void registerReload() {
		// Stops once the service is closed, which also ends the retry loop below.
		if (isClosed()) {
			return;
		}
		HasAccountPage current = (HasAccountPage) Env.getPage();
		if (current instanceof HoldingPage) {
			return;
		}
		// A page that is not yet live is retried after a delay until it becomes live.
		if (current.isLive()) {
			current.accountNeedsReload();
		} else {
			new LazyAction(500) {

				@Override
				public void run() {
					registerReload(); 	
				}};
		}
	}

	private void setHasPositions(boolean positions) {
		// Acts only on a change; switching to true on a HoldingPage adds the positions to the
		// map's filter.
		if (hasPositions == positions) {
			return;
		}
		if (positions) {
			if (Env.getPage() instanceof HoldingPage) {
				HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
				WatchMapVodel map = (WatchMapVodel) page.tickers;
				map.filter.addPositions();
			}
		}
		hasPositions = positions;
	}
}
