/*
 * Configures the client's java.util.logging output: a rotating set of local log files, plus a
 * handler that forwards warnings and errors to the server. setupForClient builds the shared static
 * logger and file handler, and can run again when the page reloads, in which case old file
 * handlers are closed and replaced. clearClientLogs empties the logging directory and nulls the
 * shared state so the next setup behaves like a first start. RemoteHandler filters records, then
 * passes each one that survives to a single background thread, which adds page context and posts
 * it through the connection service.
 */
package eye.vodel.page;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import eye.EyeConstants;
import eye.EyeInfo;
import eye.client.connection.ClientConnectionService;
import eye.page.stock.DataEditorPage;
import eye.page.stock.NavService;
import eye.service.ConnectionService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.UtilException;
import eye.util.logging.Log;
import eye.util.logging.LogConfig;
import eye.util.logging.StandardFormatter;
import eye.util.swing.SwingUtil;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class ClientLogging extends LogConfig {

	/**
	 * Shared logger; while null, the next setupForClient treats the run as a first start and calls
	 * commonSetup.
	 */
	private static java.util.logging.Logger logger;

	private static FileHandler clientFileHandler;

	/**
	 * One worker thread, so remote posts run one at a time in the order they were queued.
	 */
	private static Executor remoteLog = Executors.newFixedThreadPool(1);

	/**
	 * Messages already forwarded, keyed by message text; rebuilt on every setupForClient call, so
	 * a reload forgets earlier sends.
	 */
	private static Cache<Object, Object> REMOTE_MESSAGES;

	private static String UPDATE_KEY;

	public static void clearClientLogs() {
		// The handler is closed before the directory is cleared; then dir, logger and handler are
		// nulled so setupForClient recreates all three.
		if (clientFileHandler != null) {
			clientFileHandler.close();
		}
		FileUtil.clear(Log.loggingDir);
		// reset to null
		Log.loggingDir = null;
		logger = null;
		clientFileHandler = null;
		setupForClient();
		Log.info("#######Reset Logs#########");
	}

	public synchronized static void setupForClient() {

		// Holds at most 150 entries, each expiring 60 minutes after being written, so the same
		// message is not resent within an hour unless 150 newer ones push it out.
		REMOTE_MESSAGES = CacheBuilder.newBuilder().maximumSize(150).expireAfterWrite(60, TimeUnit.MINUTES).build();

		// Echoes to the console only when the play URL points at localhost; a null URL turns it
		// off.
		if (ClientConnectionService.PLAY_URL != null && ClientConnectionService.PLAY_URL.contains("localhost")) {
			PRINT_LOG_TO_CONSOLE = true;
		} else {
			PRINT_LOG_TO_CONSOLE = false;
		}
		try {

			String name = "equities-lab";
			String dirPath = EyeConstants.getLoggingDir();

			final File eqDir = FileUtil.ensureDir(EyeConstants.getEqDir());
			// A hidden data directory on Windows is unhidden, and logger and handler are dropped
			// so both are rebuilt against it below.
			if (FileUtil.isWindows() && eqDir.isHidden()) {
				SwingUtil.emergencyStartupReport("Your " + eqDir.getCanonicalPath()
						+ " directory is hidden. We will attempt to fix it now...");
				FileUtil.ensureNotHidden(eqDir);
				if (clientFileHandler != null) {
					clientFileHandler.close();
					clientFileHandler = null;
				}
				Log.loggingDir = null;
				logger = null;
			}

			boolean isFirstTime = logger == null;

			if (isFirstTime) {
				if (Log.loggingDir == null) {
					Log.loggingDir = new File(dirPath);
					FileUtil.ensureDir(Log.loggingDir);
				}
				logger = commonSetup(new StandardFormatter());
				try {
					// Writing the readme also proves the directory is writable; if it fails, the
					// user is told and the process exits.
					FileUtil.saveFile(Log.loggingDir.getAbsoluteFile() + "/readme.txt",
							"Logs rotate from 0 to 19, most recent logs are always 0. We rotate the log everytime the page is reloaded or restored");
				} catch (Throwable e) {
					System.out.print(ExceptionUtil.toStringWithStackTrace(e));
					SwingUtil.emergencyStartupReport(
							"Your " + Log.loggingDir.getParentFile().getCanonicalPath() + " directory cannot be written to. Try renaming it and running Equities Lab again.");
					System.exit(-1);
				}

			} else {
				// On a repeat call every FileHandler is flushed, closed and detached, so the new
				// handler below does not write alongside the old one.
				for (Handler handler : logger.getHandlers()) {
					if (handler instanceof FileHandler) {
						((FileHandler) handler).flush();
						((FileHandler) handler).close();
						logger.removeHandler(handler);
					}
				}
				clientFileHandler = null;
			}
			// may be called multiple times if page is reloaded/restored
			loggingFileName = dirPath + name + ".0.0.log";

			if (clientFileHandler == null) {
				File[] files = new File(dirPath).listFiles();
				if (files == null) {
					throw new UtilException(
							dirPath + " is not a directory and/or we could not access it. We need to access this directory.");
				}
				for (File f : files) {
					if (f.getName().startsWith(name)) {
						// clean up old files
						if (DateUtil.isDaysOlder(new Date(f.lastModified()), 3)) {
							f.delete();
						}
					}
				}
				// %g is the generation (0 to 19, 0 newest) and %u a uniqueness number; a file
				// rotates after about 1,000,000 bytes, and 20 files are kept.
				clientFileHandler = new FileHandler(dirPath + name + ".%g.%u.log", 1000000, 20);
			}

			clientFileHandler.setFormatter(new StandardFormatter());
			logger.addHandler(clientFileHandler);
			createRemoteLogger();
			configure();
		} catch (Throwable e) {
			// Any setup failure is treated as an unwritable data directory: the trace is printed,
			// the user is told, and the process exits.
			System.out.print(ExceptionUtil.toStringWithStackTrace(e));
			SwingUtil.emergencyStartupReport(
					"Your " + EyeConstants.getEqDir() + " directory cannot be written to. Check your file permissions and try again.");
			System.exit(-1);
			return;
		}

	}

	protected static void createRemoteLogger() {
		final Handler remoteHandler = new RemoteHandler();
		logger.addHandler(remoteHandler);
	}

	private static final class RemoteHandler extends Handler {
		@Override
		public void close() throws SecurityException {
		}

		@Override
		public void flush() {
		}

		@Override
		public void publish(final LogRecord record) {
			// Nothing is forwarded while backtest data is being ignored.
			if (NavService.IGNORE_BACKTEST_DATA)
				return;

			// Only WARNING and SEVERE pass; INFO (800) is below WARNING (900) and returns here.
			if (record.getLevel().intValue() < Level.WARNING.intValue())
				return;

			// ALREADY SENT?
			if (record.getMessage() != null) {
				// Records with a null message skip deduplication. The text is recorded before the
				// stack check below, so a record dropped there still blocks later copies of the
				// same message.
				if (REMOTE_MESSAGES.getIfPresent(record.getMessage()) != null)
					return;

				REMOTE_MESSAGES.put(record.getMessage(), record.getMessage()); // save
			}

			// Don't send out as remote logging if it is the logging system itself having trouble.
			if (record.getThrown() != null) {
				for (StackTraceElement elem : record.getThrown().getStackTrace()) {
					String className = elem.getClassName();
					// These are substring matches, so any frame whose class name contains one of
					// these words anywhere in the trace suppresses the send.
					if (className.contains("ConnectionService") || className.contains("DataService") || className.contains("ClientLogging") || className.contains("LoginEx")) {
						return;
					}
				}
			}

			// Formatting and sending happen on the remoteLog thread, so publish returns without
			// waiting for the send.
			remoteLog.execute(() -> {
				try {
					EyeRecord error = new EyeRecord();
					StringBuilder accum = new StringBuilder();
					try {
						// The header line holds the update key, the page handle and, for a
						// DataEditorPage with a record id, its internal link.
						accum.append(getUpdateKey());
						PageVodel page = Env.getPage();
						if (page != null) {
							accum.append(" page=\"" + page.toHandle());
							accum.append("\"");

							if (page instanceof DataEditorPage)
								if (page.getRecordId() != null) {
									accum.append(" pageLink=\"" + page.getInternalLink() + "\"");
								}
						}
						accum.append("\n");
					} catch (Throwable t) {
						// page details are optional; failures here are ignored
					}

					if (record.getMessage() != null) {
						// The message is written only when it differs from the exception's own
						// message.
						if ((record.getThrown() == null || !record.getMessage().equals(record.getThrown().getMessage()))) {
							accum.append(record.getMessage());
							accum.append("\n");
						}
					}
					if (record.getThrown() != null) {
						// For a UserException only the record message is appended, without a stack
						// trace.
						if (record.getThrown() instanceof UserException) {
							accum.append(record.getMessage());
						} else {
							accum.append(ExceptionUtil.toStringWithStackTrace(record.getThrown()));
						}
					}

					error.set("clientError", accum.toString());
					error.set("errorLevel", record.getLevel().getName());
					@SuppressWarnings("rawtypes")
					ConnectionService service = ServiceUtil.getServiceIfStarted(ConnectionService.class);
					// If the connection service has not started or is not ready, the record is
					// dropped and never retried.
					if (service != null && service.isReady()) {
						service.put("AccountControl/remoteLog", error, null);
					}

				} catch (Throwable t) {
					Log.severe("While trying to add a remote log", t);
				}
			});

		}
	}

	private static String getUpdateKey() {
		// Built once from EyeInfo.getTimeClock and reused for every remote record.
		if (UPDATE_KEY == null) {
			UPDATE_KEY = "updated=\"" + EyeInfo.getTimeClock() + "\"";
		}
		return UPDATE_KEY;
	}

}
