package eye.client.yaml;

import eye.EyeConstants;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.transfer.HttpRequestRegistry;
import eye.util.ClassMap;
import eye.util.FileUtil;
import eye.util.TypedMap;
import eye.util.logging.Log;
import eye.vodel.DataVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.service.DataService;
import eye.vodel.service.RenderingService;
import eye.vodel.term.StrategyVodel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Data service of a page whose record is owned by an account. Talks to the page's control on the
 * server: every call goes to {@link #root} (dataPath + "Control/") + action. Fields are moved
 * between the page's vodels and the records by name, through the datums of this package.
 */
public abstract class HasAccountDataService<T extends HasAccountPage> extends DataService {

	public static final String TASK_BACKTEST = "backtest";

	/** the page's control on the server */
	protected String root;

	private final ClassMap<WidgetDatum> datums = new ClassMap<>("Datum");

	/** thread waiting on the current backtest, so it can be canceled */
	private volatile Thread backtestThread;

	public HasAccountDataService() {
		datums.put(FieldDatum.class);
		datums.put(IntDatum.class);
		datums.put(DoubleDatum.class);
		datums.put(RefDatum.class);
		datums.put(RefListDatum.class);
		datums.put(HasListDatum.class);
		datums.put(EyeTableDatum.class);
		datums.put(ChoiceSummaryDatum.class);
		datums.put(StrategyDatum.class);
		datums.put(TimeChartDatum.class);
	}

	public static HasAccountDataService get() {
		return (HasAccountDataService) Env.getDataService();
	}

	public void cancelBacktest() {
		Thread thread = backtestThread;
		if (thread != null) {
			HttpRequestRegistry.interupt(thread);
		}
	}

	public void cancelUpdate() {
		cancel(TASK_UPDATE);
	}

	/** the request for a backtest of the page as it stands */
	public EyeRecord createBacktestUpdateRecord() {
		return createUpdateRecord();
	}

	/** the page as a record: its id, type and label, and every field by name */
	public EyeRecord createUpdateRecord() {
		T page = getPage();
		EyeRecord record = new EyeRecord();
		record.setId(page.getRecordId());
		record.setType(page.getRecordType().name());
		record.setLabel(page.getLabel());
		page.getChildren().visit(new VodelVisitor<Vodel>() {
			@Override
			public boolean beginVisit(Vodel vodel) {
				WidgetDatum datum = getDatum(vodel);
				if (datum != null) {
					try {
						datum.save((DataVodel) vodel, record);
					} catch (UnsupportedOperationException e) {
						// this kind of field only comes from the server
					}
				}
				// the strategy datum takes care of its terms
				return !(vodel instanceof StrategyVodel);
			}
		});
		return record;
	}

	public void delete() {
		doEagerAction("delete", null, createParams(getPage().getRecordId()));
		NavService.get().needsUpdate = true;
		NavService.get().goHome();
	}

	/** removes an item (not necessarily of this page's type), then runs after */
	public void deleteItem(final EyeType type, final long id, final String message, final Runnable after) {
		runLazy(TASK_SAVE, () -> {
			doEagerAction("deleteItem", null, createLocalArgs("dataType", type, "id", id));
			RenderingService.get().report(message);
			if (after != null) {
				RenderingService.get().runOnRenderingThread(after);
			}
		});
	}

	/** calls action on the page's control: a GET without a record, a PUT of the record otherwise */
	public EyeRecord doEagerAction(String action, EyeRecord record, Map<String, String> args) {
		String path = root + action;
		if (record == null) {
			return get(path, args);
		}
		return put(path, record.toYaml(), args);
	}

	public EyeRecord doEagerAction(String action, String key, long value) {
		return doEagerAction(action, null, createLocalArgs(key, value));
	}

	@Override
	public void doLoad(EyeRecord recordData) {
		T page = getPage();
		page.setRecordId(recordData.getId());
		populateFields(recordData);
		page.onLoadRecord();
	}

	public EyeRecord doSave(EyeRecord local) {
		String yaml = local.toYaml();
		autosave(yaml);
		return put(root + "save", yaml, createParams(local.getId()));
	}

	public EyeRecord get(String path, Map<String, String> args) {
		return ConnectionService.get().get(path, args);
	}

	public EyeTable getCourses() {
		return (EyeTable) doEagerAction("getCourses", null, null).require("courses");
	}

	public String getNote(String tickerId) {
		String note = doEagerAction("getNote", null, createLocalArgs("tickerId", tickerId)).get("note");
		TickerService.get().getTickerById(tickerId).setNote(note);
		return note;
	}

	@SuppressWarnings("unchecked")
	public T getPage() {
		return (T) Env.getPage();
	}

	public EyeRecord joinCourse(String courseKey, String studentId) {
		return doEagerAction("joinCourse", null, createLocalArgs("key", courseKey, "studentId", studentId));
	}

	@Override
	public void load(final Long recordId) {
		ready();
		if (ClientConnectionService.isOtherServer()) {
			// DebugMenu reloads the page from another server: read the record from it on this thread, before it switches back
			doLoad("load", createParams(recordId));
			return;
		}
		runLazy(TASK_INIT, () -> doLoad("load", createParams(recordId)));
	}

	public EyeTable loadTearSheet(String tickerId, Long tearSheetId, Date date) {
		EyeRecord r = doEagerAction("loadTearSheet", null,
				createLocalArgs("tickerId", tickerId, "tearSheetId", tearSheetId, "date", date));
		return (EyeTable) r.require("tearSheet");
	}

	/** fills the body of the page (not its id) from a record */
	public void populateBody(EyeRecord record) {
		populateFields(record);
	}

	/** sets every field of the page that the record has a value for */
	public void populateFields(final EyeRecord record) {
		T page = getPage();
		page.getChildren().visit(new VodelVisitor<Vodel>() {
			@Override
			public boolean beginVisit(Vodel vodel) {
				WidgetDatum datum = getDatum(vodel);
				Object value = datum == null ? null : record.get(vodel.getName());
				if (value != null) {
					datum.load((DataVodel) vodel, value);
					// the vodel's views (maps, charts, trees) rebuild on a data refresh
					vodel.refresh(VodelRefreshEvent.DATA);
				}
				return !(vodel instanceof StrategyVodel);
			}
		});
	}

	public String processSignal(Long watchlistId, Signal signal, String tickerId, String tickerLabel, Long pickId) {
		return processSignal(watchlistId, signal, tickerId, tickerLabel, pickId, null, 0);
	}

	/** buy or sell the ticker on the watchlist; date and price only for a signal in the past */
	public String processSignal(Long watchlistId, Signal signal, String tickerId, String tickerLabel, Long pickId,
			Date date, double price) {
		Map<String, String> args = createLocalArgs("watchlistId", watchlistId, "signal", signal, "tickerId", tickerId,
				"tickerLabel", tickerLabel, "pickId", pickId, "date", date);
		if (date != null) {
			args.put("price", price + "");
		}
		return doEagerAction("processSignal", null, args).get("message");
	}

	public EyeRecord put(String path, String yaml, Map<String, String> args) {
		return ConnectionService.get().put(path, yaml, args);
	}

	/** runs on the caller's (worker) thread; see cancelBacktest */
	public EyeRecord requestBacktest(EyeRecord request) {
		backtestThread = Thread.currentThread();
		try {
			return getUpdateRecord(request.toYaml(), createParams(getPage().getRecordId()), root + TASK_BACKTEST);
		} finally {
			backtestThread = null;
		}
	}

	@Override
	public void save() {
		T page = getPage();
		EyeRecord saved = doSave(createUpdateRecord());
		page.setRecordId(saved.getId());
		// the answer's tables are what the server evaluated on saving (a watchlist's tickers)
		EyeRecord results = new EyeRecord();
		for (Map.Entry<String, Object> entry : saved.getEntries()) {
			if (entry.getValue() instanceof EyeTable) {
				results.set(entry.getKey(), entry.getValue());
			}
		}
		populateFields(results);
		page.setDirty(false);
		page.accountNeedsReload();
		NavService.get().needsUpdate = true;
	}

	public void save(Future eagerFuture) {
		new ServiceTask(this, TASK_SAVE) {
			@Override
			protected void runTask() {
				save();
			}
		}.submit(eagerFuture);
	}

	public void saveNote(final TickerService.Ticker ticker, String note) {
		EyeRecord r = new EyeRecord();
		r.set("note", note);
		ticker.setNote(note);
		// the note is the ticker's, not the page's: its save goes on when the user leaves the page at once
		Map<String, String> args = createLocalArgs("tickerId", ticker.getId());
		ServiceEnv.executor.submit(() -> {
			try {
				doEagerAction("saveNote", r, args);
			} catch (RuntimeException e) {
				ServiceEnv.report(e);
			}
		});
	}

	public void submitAction(String action, EyeRecord record, Map<String, String> args) {
		submitAction(action, record, args, null);
	}

	/** runs action lazily, under the lock of the same name */
	public void submitAction(final String action, final EyeRecord record, final Map<String, String> args,
			final Runnable after) {
		runLazy(action, () -> {
			doEagerAction(action, record, args);
			if (after != null) {
				after.run();
			}
		});
	}

	@Override
	public void update() {
		update(null);
	}

	public void update(Future eagerFuture) {
		update(eagerFuture, null, TASK_UPDATE, null);
	}

	public void update(Future eagerFuture, String updateArgs, Runnable afterUpdate) {
		update(eagerFuture, updateArgs, TASK_UPDATE, afterUpdate);
	}

	/**
	 * sends the page to the server and fills it with the answer. Runs on the caller's thread when
	 * eagerFuture is given, lazily otherwise.
	 */
	public void update(Future eagerFuture, final String updateArgs, String taskKey, final Runnable afterUpdate) {
		new ServiceTask(this, taskKey) {
			@Override
			protected void runTask() {
				Map<String, String> args = createParams(getPage().getRecordId());
				if (updateArgs != null) {
					args.put("updateType", updateArgs);
				}
				try {
					EyeRecord response = getUpdateRecord(createUpdateRecord().toYaml(), args, root + "update");
					populateFields(response);
					// the results match the page again
					getPage().setOutOfDate(false);
					if (afterUpdate != null) {
						afterUpdate.run();
					}
				} finally {
					if (eagerFuture == null || "init".equals(taskKey)) {
						// a lazy update, or the page's first (EditorPage.doFirstUpdate, run by a plain EyeWorker in
						// TradingModelView), has no ServerWorker to end the update its page prepared
						RenderingService.get().runOnRenderingThread(() -> {
							if (S.root != null && S.root.isPreparingUpdate()) {
								S.root.setPreparingUpdate(false);
							}
						}, false);
					}
				}
			}
		}.submit(eagerFuture);
	}

	/** puts items of the given type and id into group rank (of the explorer) */
	public void updateRank(final EyeType type, final Long id, final int rank) {
		runLazy(TASK_SAVE, () -> {
			doEagerAction("updateRank", null, createLocalArgs("dataType", type, "id", id, "rank", rank));
			NavService.get().needsUpdate = true;
			NavService.get().update();
		});
	}

	/** keeps a copy of what we send, under the page's data path */
	protected void autosave(String yaml) {
		autosave(yaml, getPage().dataPath);
	}

	protected void autosave(String yaml, String dataPath) {
		try {
			String name = FileUtil.sanitizeFilename(getPage().getLabel()).replace(' ', '_');
			String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
			String dir = FileUtil.ensureDir(EyeConstants.getEqDir() + "/autosave/" + dataPath).getAbsolutePath();
			FileUtil.saveFile(dir + "/" + name + "-" + stamp + ".yyml.txt", yaml);
		} catch (Throwable e) {
			Log.warning("Could not autosave", e);
		}
	}

	protected Map<String, String> createLocalArgs(Object... keyValues) {
		return HttpConnectionService.createParams(keyValues);
	}

	protected Map<String, String> createParams() {
		return new HashMap<>();
	}

	protected Map<String, String> createParams(Long id) {
		Map<String, String> params = createParams();
		if (id != null) {
			params.put("id", id.toString());
		}
		return params;
	}

	protected void doLoad(String action, Map<String, String> params) {
		T page = getPage();
		try {
			doLoad(get(root + action, params));
		} catch (RuntimeException e) {
			page.errorOnLoad = true;
			throw e;
		}
	}

	/** a PUT of yaml, or a GET when there is none */
	protected EyeRecord getUpdateRecord(String yaml, Map<String, String> args, String path) {
		if (yaml == null) {
			return get(path, args);
		}
		return put(path, yaml, args);
	}

	@Override
	protected void init() {
		root = getPage().dataPath + "Control/";
	}

	/** how the vodel goes into and out of records; null if it does not (local vodels stay on the client) */
	private WidgetDatum getDatum(Vodel vodel) {
		if (!(vodel instanceof DataVodel) || vodel.isLocal() || vodel.getName() == null) {
			return null;
		}
		if (TypedMap.getFromMap(vodel, datums) == null) {
			return null;
		}
		return datums.create(vodel);
	}
}
