/*
 * Contract for listeners that receive each logged event through onLog.
 */
package eye.util.logging;

import java.util.EventListener;

public interface LogHandler extends EventListener {

	void onLog(LogEvent event);
}
