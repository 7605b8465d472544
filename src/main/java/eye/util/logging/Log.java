/*
 * Static facade over a replaceable LogManager held in impl: each level method formats its
 * arguments and forwards them, so handlers and category levels live in whichever manager is
 * current. It also throttles admin reports per message key through a shared timestamp map. Fatal
 * conditions become thrown exceptions, and only the first one is logged. Severe logging is paired
 * with asserts that throw only when assertions are enabled. Files under the logging directory are
 * written or deleted on one background thread, so those tasks run in the order they were
 * submitted.
 */
package eye.util.logging;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.ObjectUtil;
import eye.util.UserException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

/**
 * Wrapper for Java logging. Makes it easier to customize logging.
 */
public class Log {

	public static LogManager impl = new LogManager();
	/**
	 * Set by the first fatal call; later fatal calls still throw but no longer log.
	 */
	private static boolean reportedFatal;

	/**
	 * A single worker thread, so save and delete tasks never overlap and run in submission order.
	 */
	private static ExecutorService fileSaving = Executors
			.newFixedThreadPool(1);

	/**
	 * Each call captures the stack of the thread running call(), so passing this as a lazy message
	 * records where the message was evaluated, prefixed with " from ".
	 */
	public final static Callable<String> callFromWhere = new Callable<String>() {

		@Override
		public String call() throws Exception {
			return " from "
					+ ExceptionUtil
							.toStringWithStackTrace(new Exception());
		}

	};

	/**
	 * Where to save logs.
	 */
	public static File loggingDir;

	/**
	 * Maps a message key to the time in milliseconds it was last sent to the admin; read and
	 * updated by the firstSevere methods and emptied by clear.
	 */
	private static HashMap<Object, Long> severeMessageTypes = new HashMap<>();

	public static void addLogHandler(LogHandler handler) {
		impl.addLogHandler(handler);
	}

	/**
	 * With assertions enabled, the assert runs assertThrow and throws a wrapped UserException
	 * after logging. With them disabled the expression is never evaluated, so only the log entry
	 * remains.
	 */
	public static void assertSevere(String message) {

		severe(message);
		assert assertThrow(new UserException(message, false));
	}

	public static void assertSevere(String message, Throwable e) {
		severe(message, e);
		assert assertThrow(new UserException(message, e));
	}

	public static void assertWarning(Throwable e) {
		warning(e);
		assert assertThrow(e);
	}

	/**
	 * Empties the throttle map so every key can be reported again immediately.
	 */
	public static void clear() {
		severeMessageTypes.clear();
	}

	public static void clearLogHandlers() {
		impl.clearLogHandlers();
	}

	public static void config(Callable<String> message, String cat) {
		impl.log(Level.CONFIG, cat, message);
	}

	public static void config(Object message1, Object message2, String cat) {
		impl.config(ObjectUtil.format(message1, message2), cat);
	}

	public static void config(String message, String cat) {
		impl.config(message, cat);
	}

	public static void config(String message, Throwable e, String cat) {
		impl.log(Level.CONFIG, message, cat, e);
	}

	/**
	 * Checks the level first so nothing is passed on when CONFIG is off for the category.
	 */
	public static void config(Throwable e, String cat) {
		if (isConfig(cat))
			impl.log(Level.CONFIG, null, cat, e);
	}

	/**
	 * Deletes the file and its numbered variants.
	 */
	public static void delete(final String fileName, final String cat) {
		// The path is computed inside the task, so it uses loggingDir as it stands when the task
		// runs, not when delete is called.
		fileSaving.submit(() -> {
			for (int i = 0; i < 10; i++) {
				String filePath = getPathForFileSave(fileName, cat);
				// Index 0 is the base name; 1 to 9 insert "-i" before the last dot, e.g. "run.log"
				// becomes "run-1.log" through "run-9.log", the same names save tries.
				if (i > 0) {
					int last = filePath.lastIndexOf(".");
					filePath = filePath.substring(0, last) + "-" + i + filePath.substring(last);
				}
				try {
					// Every variant is attempted and each failure is ignored, so a missing file
					// does not stop the loop.
					FileUtil.delete(filePath);
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Passes no cause, so the throw at the end is a new IllegalStateException carrying this
	 * message.
	 */
	public static IllegalStateException fatal(String msg) {
		return fatal(msg, "fatal", null);
	}

	public static IllegalStateException fatal(String logMessage, String cat) {
		return fatal(logMessage, cat, new IllegalStateException(logMessage));
	}

	/**
	 * Never returns normally: an Error or RuntimeException cause is rethrown as is, and any other
	 * cause, or none, is wrapped in a new IllegalStateException. Only the first call since the
	 * class loaded is logged as severe. The declared return type lets a caller write throw
	 * Log.fatal(...).
	 */
	public static IllegalStateException fatal(String msg, String category,
			Throwable e) {

		if (!reportedFatal) {
			severe(msg, category, e);
			reportedFatal = true;
		}
		if (e instanceof Error)
			throw (Error) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		else
			throw new IllegalStateException(msg, e);
	}

	public static IllegalStateException fatal(String logMessage, Throwable e) {
		return fatal(logMessage, "fatal", e);
	}

	public static void fatal(Throwable t) {
		fatal(t.getMessage(), "root", t);
	}

	public static void fatal(Throwable t, String cat) {
		fatal(t.getMessage(), cat, t);
	}

	/**
	 * With assertions enabled, the AssertionError is thrown before anything is logged; otherwise
	 * the message is logged as SEVERE with no category.
	 */
	public static void fatalInAssert(String msg) {
		assert false : msg;
		impl.log(Level.SEVERE, msg, null, null);
	}

	/**
	 * Reports to the admin first, throttled by the message, so the report is sent even when the
	 * following assert throws.
	 */
	public static void fatalInAssert(String msg, Throwable e) {
		firstSevere(msg, e);
		assert false : msg + ":" + ExceptionUtil.getMessage(e);
	}

	public static void fatalInAssert(Throwable t) {
		firstSevere(t);
		assert false : t.getMessage();
	}

	public static void fine(Callable<String> message, String category) {
		impl.log(Level.FINE, category, message);
	}

	public static void fine(String message) {
		fine(message, null);
	}

	/**
	 * The extra info is computed only when FINER is enabled for the category and is appended as ":
	 * info". If it throws, a warning is logged and the plain message is still logged at FINE.
	 */
	public static void fine(String message, Callable<String> extraFineInfo,
			String category) {
		if (impl.isLoggable(Level.FINER, category)) {
			try {
				message += ": " + extraFineInfo.call();
			} catch (Exception e) {
				warning(e);
			}
		}
		fine(message, category);
	}

	public static void fine(String message, String category) {
		impl.fine(message, category);
	}

	public static void finer(String message) {
		finer(message, null);
	}

	public static void finer(String message, String category) {
		impl.finer(message, category);
	}

	public static void finest(String message) {
		finest(message, null);
	}

	public static void finest(String message, String category) {
		impl.finest(message, category);
	}

	/**
	 * Logs only when the produced message differs from the last one logged here. A single previous
	 * message is kept for all categories, so two alternating messages are both logged every time.
	 * A failing supplier is logged as severe.
	 */
	public static void firstConfig(Callable<String> msg, String cat) {
		if (isConfig(cat)) {
			try {
				String message = msg.call();
				if (!message.equals(lastCheckedConfigMessage)) {
					lastCheckedConfigMessage = message;
					config(message, cat);
				}
			} catch (Exception e) {
				severe(e);
			}
		}
	}

	public static void firstSevere(String message) {
		firstSevere(message, message);
	}

	/**
	 * reports at most once every 5 seconds.
	 */
	public static void firstSevere(String messageType, String message) {
		Long time = severeMessageTypes.get(messageType);
		long current = System.currentTimeMillis();
		// Worked case: a key reported at 0 ms, repeated at 3000 ms, is dropped without updating
		// its stored time; a repeat at 5001 ms is reported and becomes the new reference time.
		if (time == null || current - time > 5000) {
			ServiceEnv.adminReport(message);
			severeMessageTypes.put(messageType, current);
		}
	}

	/**
	 * Keyed by the message text alone, so different causes with the same message share one
	 * throttle window; the cause is reported wrapped in an IllegalStateException.
	 */
	public static void firstSevere(String message, Throwable e) {
		Long time = severeMessageTypes.get(message);
		long current = System.currentTimeMillis();
		if (time == null || current - time > 5000) {
			ServiceEnv.adminReport(new IllegalStateException(message, e));
			severeMessageTypes.put(message, current);
		}
	}

	/**
	 * Keyed by ExceptionUtil's message for the throwable, while the throwable itself is what gets
	 * reported.
	 */
	public static void firstSevere(Throwable e) {
		String msg = ExceptionUtil.getMessage(e);
		Long time = severeMessageTypes.get(msg);
		long current = System.currentTimeMillis();
		if (time == null || current - time > 5000) {
			ServiceEnv.adminReport(e);
			severeMessageTypes.put(msg, current);
		}

	}

	public static Level getDefaultLevel() {
		return impl.getLevel();
	}

	/**
	 * Builds canonical loggingDir, then cat, then fileName: cat "report" and file "a.txt" give
	 * "<dir>/report/a.txt". If the canonical path cannot be resolved, the literal "ERROR" is
	 * returned instead.
	 */
	public static String getPathForFileSave(String fileName, String cat) {
		try {
			return loggingDir.getCanonicalPath() + File.separator + cat
					+ File.separator
					+ fileName;
		} catch (IOException e) {
			return "ERROR";
		}
	}

	public static void info(Callable<String> message, String cat) {
		impl.log(Level.INFO, cat, message);
	}

	public static void info(String message) {
		info(message, null);
	}

	public static void info(String message, String category) {
		impl.info(message, category);
	}

	public static void info(String message, Throwable cause, String category) {
		impl.log(Level.INFO, message, category, cause);
	}

	/**
	 * Uses the throwable's own message as the log text and attaches the throwable.
	 */
	public static void info(Throwable cause) {
		impl.log(Level.INFO, cause.getMessage(), null, cause);
	}

	public static void info(Throwable cause, String cat) {
		impl.log(Level.INFO, cause.getMessage(), cat, cause);
	}

	public static boolean isConfig(String cat) {
		return impl.isLoggable(Level.CONFIG, cat);
	}

	public static boolean isFine(String cat) {
		return impl.isLoggable(Level.FINE, cat);
	}

	public static boolean isInfo(String cat) {
		return impl.isLoggable(Level.INFO, cat);
	}

	public static boolean isLoggable(Level level) {
		return impl.isLoggable(level);
	}

	public static boolean isLoggable(Level level, String cat) {
		return impl.isLoggable(level, cat);
	}

	public static void log(String message, Level level, String category, Throwable e) {
		impl.log(level, message, category, e);
	}

	public static void maybeAssert(String string) {
		assert false : string;
		warning(string);
	}

	public static void out(Object message) {
		warning(ObjectUtil.format(message));
	}

	public static void removeLogHandler(LogHandler handler) {
		impl.removeLogHandler(handler);
	}

	/**
	 * Interrupt-type throwables get an extra INFO line and then still go through the checks below.
	 * Expected UserExceptions go to INFO with only their message, and unexpected ones to SEVERE
	 * with their cause. Socket and connection failures go to WARNING, and everything else to
	 * SEVERE.
	 */
	public static void report(Throwable throwable) {
		if (throwable instanceof Interupt
				|| throwable instanceof InterruptedException) {
			Log.info("Control Flow:" + throwable.getClass().getSimpleName());
		}

		if (throwable instanceof UserException) {
			UserException ex = (UserException) throwable;
			if (ex.isExpected()) {
				Log.info(ex.getMessage());
			} else
				Log.severe(ex.getMessage(), ex.getCause());
		} else if (throwable instanceof SocketException ||
			throwable instanceof ConnectException) {
			warning(throwable);
		} else {
			Log.severe(throwable);

		}
	}

	/**
	 * Replaces the manager outright; handlers and levels registered on the previous instance do
	 * not carry over, and LogConfig.commonSetup calls this before adding its handler and levels.
	 */
	public static void reset() {
		impl = new LogManager();
	}

	/**
	 * Saves the contents in the background, trying numbered variants of the
	 * file name if writing fails.
	 * 
	 * @return path the file is first tried at
	 */
	public static String save(final String fileName, final String contents,
			final String cat) {
		// Resolved on the calling thread, so the returned path is known at once, before the file
		// exists.
		final String basePath = getPathForFileSave(fileName, cat);
		// Tries the base path and then the "-1" to "-9" variants, stopping at the first write that
		// succeeds. After the tenth failure the wrapped error is thrown inside the task, where it
		// is held by the Future that submit returns; that Future is not kept.
		fileSaving.submit(() -> {
			for (int i = 0; i < 10; i++) {
				String filePath = basePath;
				if (i > 0) {
					int last = filePath.lastIndexOf(".");
					filePath = filePath.substring(0, last) + "-" + i + filePath.substring(last);
				}
				try {
					FileUtil.saveFile(filePath, contents);
					return;
				} catch (Throwable e) {
					if (i == 9)
						throw ExceptionUtil.wrap(e);
				}
			}
		});

		// Returns the base path even when the file ends up under a numbered variant or is not
		// written at all.
		return basePath;
	}

	public static void setDefaultLevel(Level newLevel) {
		impl.setDefaultLevel(newLevel);
	}

	/**
	 * Class targets are mapped to a category name by ServiceUtil.getCat, so they share level
	 * settings with any string category of that name.
	 */
	public static void setLevel(Class<? extends EyeService> target, Level level) {
		setLevel(ServiceUtil.getCat(target), level);
	}

	public static void setLevel(EyeService target, Level level) {
		setLevel(ServiceUtil.getCat(target.getClass()), level);
	}

	public static void setLevel(String category, Level level) {
		impl.setLevel(category, level);
	}

	public static void severe(String message) {
		severe(message, null, null);
	}

	public static void severe(String message, String category) {
		severe(message, category, null);
	}

	public static void severe(String message, String category, Throwable throwable) {
		impl.severe(message, category, throwable);
	}

	public static void severe(String message, Throwable t) {
		impl.severe(message, null, t);
	}

	public static void severe(Throwable e) {
		impl.severe(null, null, e);
	}

	/**
	 * Concatenating with "" turns a null message into "null" instead of failing.
	 */
	public static void temp(Object msg) {
		impl.info(msg + "", "temp");
	}

	public static void temp(Object msg, Throwable t) {
		impl.warning(msg + "", "temp", t);
	}

	/**
	 * A throwable is routed to warning(Throwable) so its own message and trace are logged;
	 * anything else is turned into a string and logged without a category.
	 */
	public static void warning(Object message) {
		if (message instanceof Throwable) {
			warning((Throwable) message);
		} else
			warning(message + "", null, null);
	}

	public static void warning(Object message, String category) {
		warning(message, category, null);
	}

	public static void warning(Object message, String category, Throwable throwable) {
		impl.warning(ObjectUtil.format(message), category, throwable);
	}

	public static void warning(Object message, Throwable throwable) {
		warning(message, null, throwable);
	}

	/**
	 * The throwable's message becomes the log text, with the throwable attached.
	 */
	public static void warning(Throwable e) {
		impl.warning(e.getMessage(), null, e);

	}

	static void registerLevel(Level level) {
		impl.registerLevel(level);
	}

	/**
	 * Debugging point for assertion exceptions.
	 */
	private static boolean assertThrow(Throwable e) {
		// Declared to return boolean only so it can sit inside an assert expression; it always
		// throws the wrapped throwable.
		throw ExceptionUtil.wrap(e);
	}

	/**
	 * The last message logged by firstConfig, shared across categories; null until the first one.
	 */
	private static String lastCheckedConfigMessage;

	/**
	 * Category names passed as the cat argument, many of which get levels in LogConfig.configure.
	 * Nested names are built by concatenation, as with EVENT_THREAD_FLOW, which gives
	 * "control.flow.event".
	 */
	public static class Cat {

		public final static String DIRTY = "dirty";

		public final static String FILE = "file";

		public final static String AUTH = "auth";

		public final static String SERVICES = "services";

		public final static String VODEL = "vodel";

		public final static String DATA = "data";

		public final static String CONTROL_FLOW = "control.flow";

		public final static String RENDER = "render";

		public final static String CHART = "chart";

		public final static String SERVER = "server";

		public final static String SERVER_TIMER = "timer.server";

		public final static String TERM_RENDER = "term.render";

		public final static String FOCUS = "focus";

		public final static String DB = "database";

		public final static String LOGGING = "logging";

		public final static String PYTHON = "python";

		public final static String SERVER_AWAIT = "server.await";

		public static final String CONTROL_TREE = "controlTree";

		public static final String SERVER_ACTION = "server.action";
		public static final String UNDO = "undo";
		public static final String UPDATE = "server.update";
		public static final String HELP = "help";
		public static final String WATCHLIST_UPDATE = "server.update.watchlist";
		public static final String DRAG = "drag";
		public static final String NOTE = "note";
		public static final String NAV = "nav";
		public static final String CUT_COPY = "cut-copy";
		public static final String TEAR_SHEET = "tearSheet";
		public static final String MAIL = "mail";
		public static final String TERM_PARSER = "term.parser";
		public static final String CAPTURE = "capture";
		public static final String MEMORY = "memory";
		public static final String BROKERAGE = "brokerage";
		// backtester
		public static final String BACKTEST = "backtest";
		public static final String RICH_TEXT = "ui.text";
		public static final String ANALYSIS = "data.analysis";
		public static final String TOW = "tow";
		public static final String JOB = "job";
		public static final String ALERT = "window.alert";
		public static final String WINDOW = "window";
		public static final String SIZE = "ui.size";
		public static final String REACT = "react";
		public static final String FOLIO = "portfolio";
		public static final String TICKER = "data.tickers";
		public static final String BROWSER = "browser";
		public static final String FRED = "fred";
		public static final String TREE_MAP = "treeMap";
		public static final String TREE_MAP_SORTING = "treeMap.sorting";
		public static final String TABLE = "table";
		public static final String MESSAGES = "messages";
		public static final String EVENT_THREAD_FLOW = CONTROL_FLOW + ".event";
		public static final String SERVICE_ENV = "serviceEnv";
		public static final String REPORT = "report";

	}
}
