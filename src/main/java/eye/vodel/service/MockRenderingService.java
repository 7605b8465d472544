/*
 * Renders pages only by logging. Page renders, reports and event-thread requests go to the
 * "render" log category, and rendering-thread work runs inline on the calling thread. Page updates
 * are passed on to the data service's update.
 */
package eye.vodel.service;

import eye.swing.Sizes;
import eye.util.logging.Log;
import eye.vodel.page.Env;

public class MockRenderingService extends RenderingService {

	public static boolean USE_SYSTEM_OUT = true;

	public static void reportMessage(CharSequence message) {

		Log.config(message + "", "render");
	}

	@Override
	public void doKillPage() {
		// With assertions enabled, only checks that the environment is already marked dying.
		assert Env.get().dying;
	}

	@Override
	public void doMothballPage() {

	}

	@Override
	public void doRestorePage() {

	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public void renderPage() {
		USE_SYSTEM_OUT = true;
		Log.config("Mock Page Render:" + Env.getPage().toPrettyString(), "render");
	}

	@Override
	public void report(CharSequence message) {
		reportMessage(message);
	}

	@Override
	public void runOnRenderingThread(Runnable r, boolean eager) {
		r.run();
	}

	@Override
	public void updatePage(boolean force) {
		DataService.get().update();
	}

	@Override
	public void waitUntilIdle() {

	}

	@Override
	protected void doRunOnEventThread(Runnable r, boolean eager, int millis,
			boolean runOnDeadPage) {
		// Event-thread runnables are logged but never run, unlike runOnRenderingThread, which runs
		// them at once.
		Log.config("Mocked run on event thread" + r, "render");
	}

	@Override
	protected void init() {
		Sizes.setUserScale(1.0F);
	}

}
