/*
 * Client-side data calls for editor pages, built on HasAccountDataService: record lookups,
 * watchlist creation, backtest snapshots, trading signals and saving formulas as macros. Signal
 * and macro work is queued through runLazy under the lock names that addLocks registers, while
 * lookups call the server directly. processLazySignal and getWatchlistId read the current page
 * from Env, so they expect a watch-map page to be showing. When POPULATE_DEBUG is set, the
 * getUpdateRecord override can answer from cached response files.
 */
package eye.page.stock;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.StrategyDatum;
import eye.service.ConnectionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * supports data calls for editor-like pages
 */
public class EditorDataService<E extends EditorPage> extends HasAccountDataService<E> {

	public static final String TASK_SAVE_MACRO = "saveMacro";
	public static final String TASK_SIGNAL = "signal";
	/**
	 * Static flag that each constructor resets to false; when it is true, getUpdateRecord looks
	 * for a cached response file before calling the server.
	 */
	public static boolean POPULATE_DEBUG;

	public EditorDataService() {
		POPULATE_DEBUG = false;
	}

	public static EditorDataService get() {
		return (EditorDataService) Env.getDataService();
	}

	/**
	 * These lock names match the task keys later passed to runLazy for signals and macro saves.
	 */
	@Override
	public void addLocks() {
		super.addLocks();

		addLock(TASK_SIGNAL);
		addLock(TASK_SAVE_MACRO);
	}

	/**
	 * Sends only the ticker ids, as a list under "tickers", together with the label.
	 */
	public void ensureWatchlist(String label, List<TickerService.Ticker> tickers) {
		EyeRecord r = new EyeRecord();
		ArrayList<String> transfer = new ArrayList<>();
		for (TickerService.Ticker ticker : tickers)
			transfer.add(ticker.getId());
		r.set("tickers", transfer);
		r.setLabel(label);
		doEagerAction("ensureWatchlist", r, null);
	}

	/**
	 * A priority is sent only when it is positive, so 0 or a negative value leaves the server
	 * default in place.
	 */
	public EyeRecord getBacktestAsOf(final long recordId, Date from, int priority) {
		Map<String, String> args = HttpConnectionService.createParams("id", recordId, "date", from);
		if (priority > 0)
			args.put("priority", priority + "");

		HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
		// The retry limit is a shared static setting, so the old value is saved and restored in
		// finally even when the request throws, and this one call gets a single attempt.
		int oldTryAgain = HttpConnectionService.TRY_AGAIN_ATTEMPT_LIMIT;
		HttpConnectionService.TRY_AGAIN_ATTEMPT_LIMIT = 1;
		try {
			EyeRecord record = getUpdateRecord(null, args, root + "backtestAsOf");
			return record;
		} finally {
			HttpConnectionService.TRY_AGAIN_ATTEMPT_LIMIT = oldTryAgain;
		}
	}

	/**
	 * get record given ref
	 * 
	 * @param ref
	 * @return
	 */
	public final EyeRecord getRecord(EyeRef ref) {
		return getRecord(ref.getType(), ref.getRecordId());
	}

	/**
	 * get a record by id, using control service
	 * 
	 * @param dataType
	 * @param recordId
	 * @return
	 */
	public EyeRecord getRecord(final String dataType, final long recordId) {
		// The request carries the createParams defaults plus dataType and id; the answer comes
		// from PlayControl/getRecord.
		Map<String, String> args = createParams();
		args.put("dataType", dataType);
		args.put("id", recordId + "");
		return get("PlayControl/getRecord", args);
	}

	/**
	 * handle signal lazily; needs to be on watch list context
	 * 
	 * @param rowKey
	 * @param signal
	 */
	public void processLazySignal(Object rowKey, final Signal signal) {
		// The current page is cast to HasWatchMapPage. The ticker, watchlist and pick values are
		// read now, before the task is queued, so the task uses the row as it was at call time.
		HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
		EyeTable table = page.tickers.getTickerTable();
		Object row = table.getRowById(rowKey);
		// A missing row trips the assertion when assertions are on; otherwise the method returns
		// and no signal is queued.
		if (row == null) {
			assert false : "rowIndex should exist:" + rowKey + " max one is "
					+ table.getRowCount();
			return;
		}
		final String tickerId = (String) table.getValueById(rowKey, "TickerId");
		final TickerService.Ticker ticker = TickerService.get().getTickerById(tickerId);
		final Long watchlistId = getWatchlistId(table, rowKey);
		final Long pickId = (Long) table.getValueById(rowKey, "PickId");
		runLazy(TASK_SIGNAL, new Runnable() {
			@Override
			public void run() {
				processSignal(watchlistId, signal, tickerId, ticker.getSymbol(), pickId);
			}

			@Override
			public String toString() {
				// Describes the queued task by its signal, ticker and pick id.
				return signal + " for ticker " + ticker + " and " + pickId;
			}
		});

	}

	/**
	 * not supported; always returns null
	 * 
	 * @param indicatorName
	 * @param from
	 * @param to
	 * @return
	 */
	public String requestIndicator(String indicatorName, Date from, Date to) {
		return null;
	}

	/**
	 * save macro to CONTROL service, and then regen UI
	 * 
	 * @param label
	 * @param description
	 * @param vodel
	 */
	public final void saveMacro(final String label, final String description,
			RootTermVodel vodel) {

		// A worklist over root terms: every leaf whose value is a TermVodel must sit under a
		// variable root, or UserException is thrown before anything is queued. Each new root it
		// points to joins the frontier, and each root that has been checked moves into roots. For
		// example, formula A uses x from root X, and X uses y from root Y, so roots ends up
		// holding A, X and Y.
		List<TermVodel> roots = new ArrayList<>();
		Set<RootTermVodel> frontier = new HashSet<>();
		frontier.add(vodel);
		while (!frontier.isEmpty()) {
			vodel = frontier.iterator().next();
			// validate no remaining internal references
			for (ValueTermVodel leaf : vodel.getLeaves()) {
				Object value = leaf.getValue();
				if (value instanceof TermVodel) {
					TermVodel term = (TermVodel) value;
					if (!term.getRootTerm().isVarRoot())
						throw new UserException("Cannot save " + label
								+ " because the variable " + term.getName()
								+ " is referenced within the formula but defined outside a variable",
								true);
					// Skipping roots that have already been checked stops the loop when references
					// form a cycle, for example X using Y while Y uses X.
					if (!roots.contains(term.getRootTerm()))
						frontier.add(term.getRootTerm());
				}
			}
			// ensure no further re-expansion
			frontier.remove(vodel);
			roots.add(vodel);
		}
		// Runs later under the saveMacro lock: the record takes the label, the description and the
		// root terms, is dumped to YAML, autosaved as Formula and put to the page's
		// Control/saveMacro path. The tools lists are then marked for update and refreshed.
		runLazy(TASK_SAVE_MACRO, () -> {
			{
				{
					// get the name
					String name = StringUtil.javaNormalForm(label);
					EyeRecord r = new EyeRecord();
					r.set("label", label);
					r.set("description", description);
					Map<String, String> args = createParams();
					args.put("name", name);
					EditorPage page = (EditorPage) Env.getPage();
					// arrange driver data into record
					StrategyDatum.saveRootTerms(r, roots);

					String yaml = ConnectionService.getYaml().dumpRecord(r);
					autosave(yaml, "Formula");
					String path = page.dataPath + "Control/saveMacro";
					put(path, yaml, args);
					// update contextual lists
					NavService.get().toolsNeedsUpdate = true;
					NavService.get().update();
				}
			}
		});
	}

	/** optionally, use cache */
	@Override
	protected EyeRecord getUpdateRecord(String yaml,
			Map<String, String> args, String path) {
		if (POPULATE_DEBUG) {

			// The cache file is loggingDir/server/<action>_response.yyml.txt; when it is missing,
			// the call falls through to the server.
			String action = HttpConnectionService.getAction(path);

			// get proper data directory from Log class
			String dir = Log.loggingDir.getAbsolutePath() + "/server/"
					+ action + "_response.yyml.txt";
			File cached = new File(dir);
			if (cached.exists()) {
				Log.info("Using cached version of " + path, "server");
				return EyeRecord.load(new File(dir));
			} else {
				Log.info("Could not find " + path, "server");
			}
		}

		return super.getUpdateRecord(yaml, args, path);
	}

	private long getWatchlistId(EyeTable tickers, Object row) {
		// On a HoldingPage each row names its own watchlist, so the id is read from the Watchlist
		// column; any other page uses its own record id.
		if (Env.getPage() instanceof HoldingPage)
			return ((Number) tickers.getValueById(row, "Watchlist")).longValue();

		return Env.getPage().getRecordId();
	}

}
