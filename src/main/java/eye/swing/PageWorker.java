package eye.swing;

/**
 * A worker of the current page that starts itself: construction queues it on
 * the event thread (so subclass constructors have finished first), where it
 * executes unless the page has been left by then. done() is optional.
 */
public abstract class PageWorker extends EyeWorker {

	public PageWorker() {
		new LazyAction() {
			@Override
			public void run() {
				execute();
			}
		};
	}

	@Override
	protected void done() {
	}
}
