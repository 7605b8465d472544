package eye.swing;

import eye.vodel.service.RenderingService;

import javax.swing.JComponent;

/**
 * runs a process on the event thread that should use the event thread's queue
 * priority so if a number of lazy actions are queue while blocking hidden pool operations
 * will stack
 * 
 *
 */
abstract public class LazyAction implements Runnable {

	/**
	 * Constructing an instance schedules it on the event thread; callers do not call run
	 * themselves.
	 */
	public LazyAction() {
		RenderingService.runOnEventThread(this);
	}
	
	public LazyAction(boolean runOnDeadThread) {
		RenderingService.runOnEventThread(this, false, 0, runOnDeadThread);
	}

	public LazyAction(int millis) {
		RenderingService.runOnEventThread(this, millis);
	}
	
	/**
	 * The action is skipped if the root is gone or the target is no longer showing when it is due.
	 */
	public LazyAction(final JComponent target) {
		RenderingService.runOnEventThread(new Runnable() {

			@Override
			public void run() {
				if(S.root != null && target.isShowing()) {
					LazyAction.this.run();
				}
			}
			
			@Override
			public String toString() {
				return "Wrapped " + LazyAction.this + " target: " + target;
			}
		}, false);
	}
}
