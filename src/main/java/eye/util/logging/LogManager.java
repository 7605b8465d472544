package eye.util.logging;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * The instance behind the static Log api: keeps a level per category and
 * hands every loggable message to the log handlers as a LogEvent.
 */
public class LogManager {

	private final List<LogHandler> handlers = new CopyOnWriteArrayList<>();
	private final Map<String, Level> levels = new ConcurrentHashMap<>();
	private volatile Level defaultLevel = Level.INFO;

	/** the lowest level that any category logs at */
	private volatile Level lowestLevel = Level.INFO;

	public void addLogHandler(LogHandler handler) {
		handlers.add(handler);
	}

	public void clearLogHandlers() {
		handlers.clear();
	}

	public void config(String message, String category) {
		log(Level.CONFIG, message, category, null);
	}

	public void fine(String message, String category) {
		log(Level.FINE, message, category, null);
	}

	public void finer(String message, String category) {
		log(Level.FINER, message, category, null);
	}

	public void finest(String message, String category) {
		log(Level.FINEST, message, category, null);
	}

	public List<LogHandler> getHandlers() {
		return handlers;
	}

	/** the default level, used by categories without a level of their own */
	public Level getLevel() {
		return defaultLevel;
	}

	public void info(String message, String category) {
		log(Level.INFO, message, category, null);
	}

	/** true if some category logs at this level */
	public boolean isLoggable(Level level) {
		return level.intValue() >= lowestLevel.intValue();
	}

	public boolean isLoggable(Level level, String category) {
		Level threshold = category == null ? null : levels.get(category);
		if (threshold == null)
			threshold = defaultLevel;
		return level.intValue() >= threshold.intValue();
	}

	/** the message is only computed when the category logs at this level */
	public void log(Level level, String category, Callable<String> message) {
		if (isLoggable(level, category)) {
			try {
				log(level, message.call(), category, null);
			} catch (Exception e) {
				log(Level.WARNING, "Could not create log message", category, e);
			}
		}
	}

	public void log(Level level, String message, String category, Throwable thrown) {
		if (!isLoggable(level, category))
			return;
		// a throwable logged without a message (Log.warning(null, e)) is reported by its own
		if ((message == null || message.isEmpty()) && thrown != null)
			message = thrown.getMessage();
		LogEvent event = new LogEvent(message, level, category, thrown, new Date());
		for (LogHandler handler : handlers)
			event.dispatch(handler);
	}

	public void registerLevel(Level level) {
		if (level.intValue() < lowestLevel.intValue())
			lowestLevel = level;
	}

	public void removeLogHandler(LogHandler handler) {
		handlers.remove(handler);
	}

	public void setDefaultLevel(Level level) {
		defaultLevel = level;
		registerLevel(level);
	}

	public void setLevel(String category, Level level) {
		levels.put(category, level);
		registerLevel(level);
	}

	public void severe(String message, String category, Throwable thrown) {
		log(Level.SEVERE, message, category, thrown);
	}

	public void warning(String message, String category, Throwable thrown) {
		log(Level.WARNING, message, category, thrown);
	}
}
