/*
 * Client side of background backtests: it queues requests on the server, polls the server's
 * backtest table with a Swing timer, and prompts the user when a backtest turns ready or fails.
 * Each timer firing starts a page worker that fetches a fresh table and compares it with the
 * previous one held in currentTable. A comparison needs an earlier table, so the first fetch only
 * records a baseline. While any new entry is still waiting the timer keeps running; otherwise it
 * stops until triggerTimer restarts it. A callback handed to triggerTimer runs once, after the
 * next check.
 */
package eye.vodel.backtest;

import eye.EyeConstants;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.swing.EyeWorker;
import eye.swing.PageWorker;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.util.StopWatch;
import eye.util.collection.MapUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.HashMap;

import javax.swing.Timer;

public class ClientBacktestService extends BacktestService {
	/**
	 * Created in init. checkForChanges changes its delay while backtests wait and stops it when
	 * none do.
	 */
	private Timer timer;
	/**
	 * Table from the last fetch, which the next check compares against; it is null until the first
	 * fetch.
	 */
	private EyeTable currentTable;
	/**
	 * Set by triggerTimer, then run and cleared in the worker's done after the next check.
	 */
	private Runnable afterCheckingForBacktest;
	{
		setGlobalService(true);
	}

	public static ClientBacktestService get() {
		return ServiceEnv.get().requireService(ClientBacktestService.class);
	}

	public void addTask(final EyeRecord backtestRequest) {
		// The baseline is fetched before the request is sent, so the new backtest is missing from
		// it and the next check treats it as new; the timer is then restarted at once.
		runLazy("save", () -> {
			if (currentTable == null)
				currentTable = getTable();
			StopWatch watch = new StopWatch("add-task", false);
			watch.report("start");
			assert ConnectionService.get().isReady();
			watch.report("connection ready");
			ConnectionService.get().put("BackgroundControl/addTask", backtestRequest, null);
			if (currentTable == null)
				currentTable = getTable();
			watch.report("finished connection");
			triggerTimer(null);
		});
	}

	/**
	 * Every call replaces the baseline, but it compares only when an earlier table existed, so the
	 * first call just records state.
	 */
	public void checkForChanges() {
		EyeTable previous = currentTable;

		currentTable = getTable();
		if (previous != null) {
			checkForChanges(previous, currentTable);
		}
	}

	public final EyeTable getTableForBacktestList() {
		// This also resets the baseline, so any change already present in this table is not
		// reported by the next check.
		currentTable = getTable();
		return currentTable;
	}

	public void removeTask(String id) {
		HashMap<String, String> args = MapUtil.create("task", id);
		// The server's response to the removal is ignored.
		ConnectionService.get().get("BackgroundControl/removeTask", args);
	}

	/**
	 * Loads the backtest's response off the event thread, then in done opens it. It opens as a new
	 * page when the current page has no record id or a different one. When the record id matches
	 * the response's id, the current page is reloaded through canLeavePage.
	 */
	public void requestLaunch(final String label) {
		new EyeWorker() {
			private EyeRecord response;

			@Override
			protected void doInBackground() {
				HashMap<String, String> args = MapUtil.create("label", label);
				response = ConnectionService.get().get("BackgroundControl/loadResponse", args);
			}

			@Override
			protected void done() {
				final BackFilterPage backtestPage = new BackFilterPage();
				backtestPage.recordData = response;
				Long recordId = Env.getPage().getRecordId();
				if (recordId == null) {
					backtestPage.setLabel(label);
					NavService.get().goForward(backtestPage);
				} else if (recordId.equals(response.getId())) {
					// the current page shows the same record, so reload it in place
					final PickFilterPage page = (PickFilterPage) Env.getPage();
					page.canLeavePage(() -> page.reload(backtestPage));
				} else {
					NavService.get().goForward(backtestPage);
				}
			}
		}.execute();
	}

	/**
	 * Run given command after trigger, after running the command for checking for
	 * changes on server
	 * @param afterTrigger command to run after the check, may be null
	 */
	public void triggerTimer(Runnable afterTrigger) {
		// This replaces, rather than chains, any callback still pending from an earlier call.
		afterCheckingForBacktest = afterTrigger;
		// A zero initial delay makes restart fire a check immediately; later firings use the
		// current delay.
		timer.setInitialDelay(0);
		timer.restart();
	}

	@Override
	protected void doClose() {
		try {
			super.doClose();
		} finally {
			// the timer only exists once init has been called
			if (timer != null)
				timer.stop();
		}
	}

	@Override
	protected void init() {
		// The first delay is 300000 ms, or five minutes, until checkForChanges changes it or stops
		// the timer.
		timer = new Timer(300000, e -> {
			Log.config("Checking for backtest results", "timer.server");
			// A closed service stops its own timer here as a fallback to doClose.
			if (isClosed()) {
				Log.warning("Timer should already be off, stopping it now");
				timer.stop();
				return;
			}
			// checkForChanges runs in doInBackground, and the pending callback runs in done, after
			// it.
			new PageWorker() {
				@Override
				protected void doInBackground() {
					checkForChanges();
				}

				@Override
				protected void done() {
					if (afterCheckingForBacktest != null) {
						// The finally block clears the callback even if it throws, so each
						// callback runs at most once.
						try {
							afterCheckingForBacktest.run();
						} finally {
							afterCheckingForBacktest = null;
						}
					}
				}
			};
		});
		timer.start();
	}

	private void checkForChanges(EyeTable previous, EyeTable current) {
		Log.config("Checking for backtest results. Time between checks is "
				+ NumberUtil.formatNumber(timer.getDelay() / 1000) + " seconds", "timer.server");
		// If either table is missing, the problem is logged and the check ends without touching
		// the timer.
		if (previous == null) {
			Log.fatalInAssert("In check for changes, previous table should not be null");
			return;
		} else if (current == null) {
			Log.fatalInAssert("In check for changes, current table should not be null");
			return;
		}

		// rows keyed by label; drop those that were already available before
		HashMap<Object, Object[]> labelMap = current.createRowMap(1);
		// Column 1 holds the label. A label whose earlier status was already available is dropped,
		// so each finished backtest is announced once; removing a label that is absent from the
		// map does nothing.
		for (int row = 0; row < previous.size(); row++) {
			String label = (String) previous.getValueAt(row, 1);

			Status status = Status.getValue(previous, row);
			if (status.isAvailable()) {
				labelMap.remove(label);
			}
		}
		boolean stillWaiting = false;
		// What remains are new labels or ones not yet available before; element 0 is the status
		// and element 1 the label.
		for (Object[] object : labelMap.values()) {
			Status status = Status.valueOf((String) (object[0]));
			if (status == Status.ready) {
				// Each ready backtest prompts the user, and a yes loads it through requestLaunch.
				boolean doLoad = RenderingService.get().ask(object[1] + " backtest is ready. Load it?");
				if (doLoad) {
					requestLaunch((String) object[1]);
				}

			} else if (status == Status.error) {
				RenderingService.get().report(
						"<HTML>Backtest <b>" + object[1] + " </b> had an error <br>"
								+ getError(currentTable, (String) object[1]));
			} else if (status == Status.waiting) {
				stillWaiting = true;
			}
		}
		if (stillWaiting) {
			// The delay becomes 1.5 times the current delay, capped at 60000 ms. From the initial
			// 300000, 450000 is capped to 60000, and 60000 stays 60000, so polling settles at once
			// a minute while anything waits.
			int time = (int) Math.min(timer.getDelay() * 1.5, 60000.0);
			if (timer.getDelay() != time)
				Log.config("Setting backtest timer delay to " + time, "timer.server");
			timer.setDelay(time);
		} else {
			Log.config("Finished timer ", "timer.server");
			// With nothing waiting, polling stops until triggerTimer restarts it.
			timer.stop();
		}
	}

	/**
	 * Synchronized, so fetches through this service run one at a time.
	 */
	private synchronized EyeTable getTable() {
		ConnectionService.get().ready();
		Log.config("Begin Fetching table", "backtest");
		long timeStamp = System.currentTimeMillis();
		EyeRecord record = ConnectionService.get().get(
				"BackgroundControl/loadBacktestTable",
				HttpConnectionService.createParams("timeStamp", timeStamp));
		EyeTable table = (EyeTable) record.get(EyeConstants.BACKTEST_TABLE_NAME);
		Log.config("Finish Fetching table", "backtest");
		// A response without the table is reported to the admin, along with the time stamp sent,
		// and replaced by a table from createBacktestTable instead of returning null.
		if (table == null) {
			ServiceEnv.adminReport("I have no idea how the backtest table has disappeared. \n Record source is "
					+ record.source + " time stamp is " + timeStamp);
			return createBacktestTable();

		} else {
			return table;
		}
	}
}
