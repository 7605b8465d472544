package eye.vodel.service;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.Interupt;
import eye.util.TypedObject;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

/**
 * this is a service interface to the rendering of pages.
 * 
 * 
 */
public abstract class RenderingService extends EyeService  {
	
	/**
	 * Flagged global; unlike PageService this class does not implement IsLocalService.
	 */
	public RenderingService() {
		setGlobalService(true);
	}
	public static RenderingService get() {
		// Uses getService rather than requireService, so this may return null; runOnEventThread
		// checks for that.
		return ServiceUtil.getService(RenderingService.class);
	}

	/**
	 * queue up a task to get executed on the event thread in a manner that
	 * won't get in the way of animation, etc.
	 * 
	 * @param r
	 */
	public static void runOnEventThread(Runnable r) {
		runOnEventThread(r, false, 0);
	}

	public static void runOnEventThread(Runnable r, boolean eager) {
		runOnEventThread(r, eager, 0);
	}

	/**
	 * With no rendering service the runnable is logged as severe and dropped, never run.
	 */
	public static void runOnEventThread(Runnable r, boolean eager, int delay,
			boolean runOnDead) {
		RenderingService service = get();
		if (service == null) {
			Log.severe("We should not try to run an event thread with no rendering service "
					+ r);
			return;
		}
		assert service != null;
		service.doRunOnEventThread(r, eager, delay, runOnDead);
	}

	public static void runOnEventThread(Runnable r, int mills) {
		runOnEventThread(r, false, mills);
	}

	/**
	 * runOnDead is true when eager, or when the page is not live at queue time, so a non-eager
	 * task queued with no live page may still run on a dead page.
	 */
	private static void runOnEventThread(Runnable r, boolean eager, int delay) {
		boolean runOnDead = false;
		if (eager) {
			runOnDead = true;
		} else if (!Env.isPageLive()) {
			runOnDead = true;
		}
		runOnEventThread(r, eager, delay, runOnDead);
	}

	/**
	 * show a yes/no dialog, return response true if yes
	 * 
	 * @param question
	 * @return
	 */
	public boolean ask(String question) {
		report("asked:" + question);
		return true;
	}

	/**
	 * get a safe possibly edited version of the defaultValue
	 * 
	 * @param question
	 * @param defaultValue
	 * @return
	 */
	public String ask(String question, String defaultValue) {
		return defaultValue;

	}

	/**
	 * Default lets the page be left at once by running after synchronously.
	 */
	public void canLeavePage(Runnable after) {
		after.run();
	}

	public abstract void doKillPage();

	public abstract void doMothballPage();

	/**
	 * reloads stuff from env
	 */
	public abstract void doRestorePage();

	public void emergencyReport(Object obj) {
		Log.warning(obj);
	}

	public void lazyReport(Throwable e) {

	}

	public void refresh(VodelRefreshEvent event) {
		event.run();
	}

	/**
	 * called by page vodel after it loads a page to render it
	 */
	public abstract void renderPage();

	public abstract void report(CharSequence message);

	/**
	 * reports the message of e and wraps e in an Interupt unless it already
	 * is one
	 * 
	 * 
	 * @param e
	 * @return interupt that can optionally be thrown
	 */
	@Override
	public Interupt report(Throwable e) {
		report(e.getMessage());

		if (e instanceof Interupt) {
			return ((Interupt) e);
		} else {
			return new Interupt(e);
		}
	}

	/**
	 * launch on the rendering thread in an appropriate priority level 
	 * @param r
	 */
	public void runOnRenderingThread(Runnable r) {
		runOnRenderingThread(r, true);
	}

	public abstract void runOnRenderingThread(Runnable r, boolean eager);

	public void sendToBack() {

	}

	public abstract void updatePage(boolean force);

	public abstract void waitUntilIdle();

	/**
	 * 
	 * @param r
	 *            the runnable to be executed
	 * @param eager
	 *            if true, will not wait for animation to die down
	 * @param millis
	 *            delay in milliseconds
	 * @param runOnDeadPage
	 *            if true, will run even if page is dead (must be careful with
	 *            this parameter); normally false
	 */
	protected abstract void doRunOnEventThread(final Runnable r,
			boolean eager, int millis, boolean runOnDeadPage);


public  static abstract class AbstractWidgetRenderer<M extends Vodel> extends
			TypedObject {
		

	}

}
