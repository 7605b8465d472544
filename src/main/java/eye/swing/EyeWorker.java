package eye.swing;

import eye.service.EyeService;
import eye.transfer.HttpRequestRegistry;
import eye.util.charactoristic.Cancelable;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import javax.swing.SwingWorker;

/** handles async and edt threading and safe to use in terms of page navigation */
public abstract class EyeWorker implements Cancelable {

	public boolean disable = false;
	public boolean useEventThread;
	public Throwable throwable;
	public boolean canceled;
	/** if we add ourself to root */
	public boolean registerAsWorker = true;
	public SwingWorker realWorker;

	private Thread workerThread;

	/** @see Cancelable */
	@Override
	public void cancel() {
		// Repeat cancels and cancels on a disabled worker do nothing, so the interrupt and
		// realWorker.cancel happen at most once.
		if (canceled || disable) {
			return;
		}
		canceled = true;
		if (workerThread != null) {
			HttpRequestRegistry.interupt(workerThread);
		}
		realWorker.cancel(true);
	}

	public void execute() {
		execute(0);
	}

	public void execute(final int wait) {
		if (disable) {
			return;
		}

		if (canceled) {
			Log.warning("How did we get to canceled?");
			return;
		}

		// A registered worker needs a live root, since execute adds it to S.root.workers below.
		if (registerAsWorker && (S.root == null || S.root.isDead())) {
			Log.warning("Can't register as a worker on a nonlive page:" + this);
			return;
		}

		// Captured on the calling thread; both the background step and done compare against it, so
		// work started for one page is dropped if the page changes.
		final int currentPageHash = Env.getPageHash();

		realWorker = new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				if (wait > 0) {
					Thread.sleep(wait);
				}

				try {
					if (currentPageHash != Env.getPageHash()) {
						EyeWorker.this.cancel();
						Log.config(
								"Exiting worker due to different page hash",
								"control.flow");
						return null;
					}
					if (canceled) {
						return null;
					}

					// Recorded only after the page and cancel checks, so cancel() interrupts a
					// thread that is really running this work.
					workerThread = Thread.currentThread();
					EyeWorker.this.doInBackground();
				} catch (Throwable t) {
					// A failure after cancellation is taken as a result of the cancel and dropped;
					// otherwise it is kept for done to report.
					if (!canceled) {
						throwable = t;
						canceled = true;
					}
				}
				return null;
			}

			@Override
			final protected void done() {
				if (currentPageHash != Env.getPageHash()) {
					Log.config("Exiting worker not on current page",
							"control.flow");
					canceled = true;
					return;
				}
				if (S.root != null && S.root.workers != null && registerAsWorker) {
					S.root.workers.remove(EyeWorker.this);
				}
				// Checked before isCanceled because a captured failure also sets canceled.
				if (throwable != null) {
					handleThrowable(throwable);
					return;
				}

				if (isCanceled()) {
					doCleanup();
					return;
				}

				// inner try catch so that we get other useful error messages
				try {
					EyeWorker.this.done();
					doCleanup();
				} catch (Throwable t) {
					handleThrowable(t);
					return;
				}
			}
		};
		// need to add the worker to the root as we may be setting the
		// page, but its sheel
		if (registerAsWorker) {
			S.root.workers.add(this);
		}

		// Inline runs skip the page hash check and the failure capture, and the worker is not
		// removed from S.root.workers.
		if (EyeService.USE_ASYNC && !useEventThread) {
			realWorker.execute();
		} else {
			doInBackground();

			done();
			doCleanup();

		}
	}

	/**
	 * If the worker was canceled, it may have been canceled because of
	 * throwable, so check this first
	 */
	public boolean isCanceled() {
		return canceled || realWorker.isCancelled();
	}

	public boolean isInProgress() {
		return !disable && !canceled && realWorker != null
				&& !realWorker.isCancelled() && !realWorker.isDone();
	}

	protected void doCleanup() {
	}

	abstract protected void doInBackground();

	abstract protected void done();

	protected void handleThrowable(Throwable t) {
		doCleanup();
		RenderingService.get().report(t);
		this.throwable = t;
	}
}
