/*
 * Keeps a copy of every logged event in arrival order, as an ordinary list that can be inspected
 * afterwards.
 */
package eye.util.logging.handler;

import eye.util.logging.LogEvent;
import eye.util.logging.LogHandler;

import java.util.ArrayList;

public class ListLogHandler extends ArrayList<LogEvent> implements LogHandler {

	public ListLogHandler() {
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing has been logged yet.
	 */
	public LogEvent getLast() {
		return get(size() - 1);
	}

	@Override
	public void onLog(LogEvent event) {
		add(event.saveCopy());
	}
}
