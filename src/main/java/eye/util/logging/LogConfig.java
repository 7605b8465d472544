/*
 * Wires the application's logging into java.util.logging. standardSetup closes any earlier file
 * handler, creates the logging directory, records it in Log.loggingDir and then calls commonSetup.
 * commonSetup resets Log, attaches a JavaLoggingHandler, replaces the "eye" logger's handlers with
 * a console handler and runs configure to set category levels. After that, a rotating file handler
 * is added and the "org" logger gets the same console handling. The directory must be recorded
 * before commonSetup because configure checks it and throws otherwise.
 */
package eye.util.logging;

import eye.service.EyeService;
import eye.transfer.DiskCacheService;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.logging.Log.Cat;
import eye.util.logging.handler.JavaLoggingHandler;
import eye.vodel.term.Ops;
import eye.vodel.term.userparser.TermParserService;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Sets up the native Java logger: console output and a rotating file handler
 * in the logging directory.
 */
public class LogConfig {
	public static FastDateFormat format = FastDateFormat
			.getInstance("yyyy-MM-dd h:mm:ss:SS");

	public static FastDateFormat standardFormat = FastDateFormat
			.getInstance("h:mm:ss:SS ");

	protected static Logger eyeLogger;
	protected static String loggingFileName = "Not found";

	private static FileHandler handler;

	public static boolean PRINT_LOG_TO_CONSOLE = true;

	/**
	 * Needs a completed setup, since eyeLogger is null until commonSetup runs; the handler's level
	 * is set to FINE after it is attached.
	 */
	public static void addHandler(Handler handler) {
		eyeLogger.addHandler(handler);
		handler.setLevel(Level.FINE);
	}

	/**
	 * The formatter argument is not used here: the console handler always gets a ConsoleFormatter.
	 */
	public static Logger commonSetup(Formatter formatter) {
		Log.reset();
		Log.addLogHandler(new JavaLoggingHandler());
		eyeLogger = Logger.getLogger("eye");
		eyeLogger.setLevel(Level.FINE);

		// Stops "eye" records from also reaching parent loggers' handlers, so each record is
		// printed once by the handlers set up here.
		eyeLogger.setUseParentHandlers(false);
		configureLogger(eyeLogger);

		configure();
		return eyeLogger;

	}

	/**
	 * Sets the default level and the levels of the known categories. The
	 * logging directory must already be set.
	 */
	public static void configure() {
		if (Log.loggingDir == null)
			throw new IllegalStateException(
					"Must call standard setup or client setup");

		if (!Log.loggingDir.isDirectory())
			throw new IllegalStateException("The directory " + Log.loggingDir
					+ " must exist");
		Logger eyeLogger = Logger.getLogger("eye");
		// The logger and all its handlers pass FINE and above; filtering by category is left to
		// the levels set through Log below.
		eyeLogger.setLevel(Level.FINE);
		for (Handler h : eyeLogger.getHandlers())
			h.setLevel(Level.FINE);

		// Every listed category starts at INFO, the same as the default, so raising one category
		// for debugging means changing its line here.
		Level defaultLevel = Level.INFO;
		Log.setDefaultLevel(defaultLevel);
		Log.setLevel(Cat.SERVER, defaultLevel);
		Log.setLevel(Cat.SERVER_ACTION, defaultLevel);
		Log.setLevel(Cat.SERVER_TIMER, defaultLevel);
		Log.setLevel(Cat.DIRTY, defaultLevel);
		Log.setLevel(Cat.UPDATE, defaultLevel);
		Log.setLevel(Cat.VODEL, defaultLevel);
		Log.setLevel(Cat.SERVICES, defaultLevel);
		Log.setLevel(Cat.PYTHON, defaultLevel);
		Log.setLevel(Cat.AUTH, defaultLevel);
		Log.setLevel(Cat.CONTROL_TREE, defaultLevel);
		Log.setLevel(Cat.RENDER, defaultLevel);
		Log.setLevel(Cat.TREE_MAP_SORTING, defaultLevel);
		Log.setLevel(Cat.UNDO, defaultLevel);
		Log.setLevel(Cat.HELP, defaultLevel);
		Log.setLevel(Cat.DATA, defaultLevel);
		Log.setLevel(Cat.NOTE, defaultLevel);
		Log.setLevel(Cat.DRAG, defaultLevel);
		Log.setLevel(Cat.NAV, defaultLevel);
		Log.setLevel(Cat.CUT_COPY, defaultLevel);
		Log.setLevel(Cat.WATCHLIST_UPDATE, defaultLevel);
		Log.setLevel(Cat.BACKTEST, defaultLevel);
		Log.setLevel(Cat.TEAR_SHEET, defaultLevel);
		Log.setLevel(Cat.MAIL, defaultLevel);
		Log.setLevel(Cat.TERM_PARSER, defaultLevel);

		// Class arguments are mapped to category names by ServiceUtil.getCat before the level is
		// set.
		Log.setLevel(TermParserService.class, defaultLevel);

		Log.setLevel(Cat.CONTROL_FLOW, defaultLevel);
		Log.setLevel(Cat.EVENT_THREAD_FLOW, defaultLevel);
		Log.setLevel(Cat.MEMORY, defaultLevel);
		Log.setLevel(Cat.AUTH, defaultLevel);
		Log.setLevel(Cat.FOCUS, defaultLevel);
		Log.setLevel(Cat.SERVER_AWAIT, defaultLevel);
		Log.setLevel(Cat.BROKERAGE, defaultLevel);

		Log.setLevel(Cat.CAPTURE, defaultLevel);
		Log.setLevel(Cat.ANALYSIS, defaultLevel);
		Log.setLevel(Cat.TOW, defaultLevel);
		Log.setLevel(Cat.DB, defaultLevel);
		Log.setLevel(Cat.JOB, defaultLevel);
		Log.setLevel(Cat.WINDOW, defaultLevel);
		Log.setLevel(Cat.SIZE, defaultLevel);
		Log.setLevel(Cat.LOGGING, defaultLevel);
		Log.setLevel(Cat.REACT, defaultLevel);

		Log.setLevel(EyeService.class, defaultLevel);

		Log.setLevel(DiskCacheService.class, defaultLevel);
		Log.setLevel(FetchService.class, defaultLevel);
		Log.setLevel(Ops.class, defaultLevel);
		Log.setLevel(Cat.BROWSER, defaultLevel);
		Log.setLevel(Cat.CHART, defaultLevel);
		Log.setLevel(Cat.TABLE, defaultLevel);
		Log.setLevel(Cat.TREE_MAP, defaultLevel);

		Log.setLevel(Cat.MESSAGES, defaultLevel);
		Log.setLevel("WarmUp", defaultLevel);

		Log.setLevel(Cat.SERVICE_ENV, defaultLevel);

	}

	/**
	 * make sure logging has been setup.
	 * 
	 * @param loggingDir
	 */
	public static void ensureStandardSetup(String loggingDir) {
		// Setup runs only while eyeLogger is still null; once any setup has completed, a call
		// naming a different directory changes nothing.
		if (eyeLogger == null)
			LogConfig.standardSetup(loggingDir);
	}

	public static String getLogName() {
		return loggingFileName;
	}

	public static void standardSetup() {
		standardSetup("./logs", new StandardFormatter());
	}

	public static void standardSetup(String loggingDir) {
		standardSetup(loggingDir, new StandardFormatter());
	}

	/**
	 * Standard file logger.
	 * 
	 * This writes logs though a file handler to the directory name passed in.
	 * 
	 * The main logger is named "eye".
	 * 
	 */
	public static Logger standardSetup(String loggingDir, Formatter formatter) {
		// Closes the previous file handler so a repeated setup releases its file before a new one
		// is opened.
		if (handler != null) {
			handler.close();
			handler = null;
		}

		// Logger.getGlobal returns the logger named "global", which is limited to WARNING here.
		Logger root = Logger.getGlobal();
		root.setLevel(Level.WARNING);
		Log.loggingDir = new File(loggingDir);
		if (!Log.loggingDir.exists())
			FileUtil.ensureDir(Log.loggingDir);
		FileUtil.ensureNotHidden(Log.loggingDir);

		LogConfig.commonSetup(formatter);

		Logger eyeLogger = Logger.getLogger("eye");
		for (Handler h : eyeLogger.getHandlers())
			h.setLevel(Level.FINE);

		// Checks that commonSetup registered at least one handler with the LogManager.
		assert Log.impl.getHandlers().size() > 0;

		// In the pattern, %u is a number that keeps concurrent processes from sharing a file, and
		// %g is the generation. The current file is log_0.0.log, and older ones shift to
		// log_0.1.log and up.
		try {
			// up to 10 rotating files of about 10 MB each
			handler = new FileHandler(loggingDir + "/" + "log_%u.%g.log",
					10_000_000, 10);
			handler.setLevel(Level.FINE);
			// Only the file output uses the caller's formatter.
			handler.setFormatter(formatter);
			eyeLogger.addHandler(handler);
		} catch (SecurityException | IOException e) {
			throw ExceptionUtil.wrap(e);
		}
		assert Log.impl.getHandlers().size() > 0;
		try {
			Log.info("Server side logging started in "
					+ Log.loggingDir.getCanonicalPath());

		} catch (IOException e) {
			Log.severe(e);
		}
		configureGlobal();

		return eyeLogger;
	}

	/**
	 * Sends the "org" loggers to the console at INFO.
	 */
	private static void configureGlobal() {
		Logger logger = Logger.getLogger("org");
		configureLogger(logger);
		logger.setLevel(Level.INFO);
	}

	private static void configureLogger(Logger logger) {
		// Existing handlers are flushed and removed, and file handlers are also closed, so running
		// setup again does not stack duplicate outputs or leave files open.
		logger.setUseParentHandlers(false);
		for (Handler h : logger.getHandlers()) {
			h.flush();
			if (h instanceof FileHandler)
				h.close();
			logger.removeHandler(h);
		}

		// When false, this logger gets no console handler; "eye" then has only the file handler
		// added later.
		if (PRINT_LOG_TO_CONSOLE) {
			StreamHandler handler = new StreamHandler(System.out,
					new ConsoleFormatter()) {

				// StreamHandler buffers its output, so publish flushes after every record and
				// console lines appear immediately.
				@Override
				public synchronized void publish(LogRecord record) {
					super.publish(record);
					flush();
				}
			};
			logger.addHandler(handler);
		}
		assert Log.impl.getHandlers().size() > 0;

	}
}
