package eye.swing.pick;

import eye.page.stock.EditorDataService;
import eye.service.LockInfo;
import eye.swing.S;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * support a timer used to delay page updates.
 */
public class UpdateTimer implements ActionListener {
	/**
	 * Default delay of 3000 ms, also used by restart().
	 */
	private final Timer timer = new Timer(3000, this);

	@Override
	public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
		try {
			// A Swing Timer repeats by default. Stopping it makes each restart trigger exactly one
			// page update.
			timer.stop();
			Log.config("Starting Update from update time", "server.update");
			if (S.root != null && !S.root.isDead()) {
				S.root.updatePage(false);
			}

		} finally {
			// Stops again in finally so the timer stays stopped even if updatePage throws.
			timer.stop();
		}

	}

	public void check(int interval) {
		// Only reschedules an update that is already pending; an idle timer stays idle. The logged
		// value is the previous delay.
		if (timer.isRunning()) {
			Log.config(
					"restart update timer due to check:" + timer.getInitialDelay(),
					"server.update");
			restart(interval);
		}

	}

	public boolean isRunning() {
		return timer.isRunning();
	}

	public void restart() {
		restart(3000);
	}

	/**
	 * start the update with a wait. if we are still waiting for the first
	 * update, the restart is queued as a pending action instead.
	 * 
	 * @param delay
	 *            the delay in milliseconds
	 */
	public void restart(int delay) {
		final EditorDataService service = EditorDataService.get();
		if (LockInfo.isWaitingForFirstUpdate(service)) {
			Log.config("pending waiting for first update to go through "
							+ delay, "server.update");
			// The queued restart uses 100 ms, not `delay`.
			EditorDataService.get().addPending(() -> doRestart(100));
		} else {
			// Cancels any update in progress before scheduling the next one.
			EditorDataService.get().cancelUpdate();
			doRestart(delay);
		}
	}

	public void start(int delay) {
		doRestart(delay);
	}

	public void stop() {
		if (timer.isRunning()) {
			timer.stop();
		}
		try {
			if (Env.getDataService() instanceof EditorDataService) {
				EditorDataService.get().cancelUpdate();
			}
		} catch (Throwable e) {
			Log.severe(e);
		}
	}

	private void doRestart(int delay) {
		Log.config("do restart with " + delay, "server.update");
		timer.setDelay(delay);
		timer.setInitialDelay(delay);
		timer.restart();

	}
}
