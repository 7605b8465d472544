/*
 * Runs a named unit of work for an EyeService under a per-name lock from that service, moving
 * through NOT_STARTED, RUNNING, CANCELING, CANCELED and DONE. submit cancels the lock's current
 * holder when the name contains "!", then hands the task to the service lazily, keeping the
 * returned Future, or eagerly. run returns early if already cancelling; otherwise begin takes the
 * lock and marks RUNNING, runTask does the work, and finishTask always sets the final state,
 * releases the lock and, after a finished "init" or "update!", has the service run pending work.
 * cancel marks CANCELING, cancels the Future, interrupts HTTP requests on the task thread, and
 * throws Interupt when the lock is held on the calling thread.
 */
package eye.service;

import eye.EyeInfo;
import eye.swing.SwingRenderingService;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.NamedObject;
import eye.util.ReflectUtil;
import eye.util.logging.Log;

import java.util.concurrent.Future;

import org.apache.commons.lang3.time.DurationFormatUtils;

public abstract class ServiceTask extends NamedObject implements Runnable {
	private enum State {
		NOT_STARTED, RUNNING, CANCELING, CANCELED, DONE
	}

	private final EyeService eyeService;

	private Future myFuture;

	private int currentHash;

	/**
	 * Volatile so a cancel on another thread sees the state that run sets, and run sees a cancel.
	 */
	private volatile State state = State.NOT_STARTED;

	/**
	 * When the task began running
	 */
	private long timestamp;

	/**
	 * Used for canceling
	 */
	private Thread taskThread;

	public ServiceTask(EyeService eyeService, String name) {
		this.eyeService = eyeService;
		setName(name);
	}

	/**
	 * make sure that this thread has locked the task
	 * 
	 * @return whether this task is the current owner of its lock
	 */
	public boolean assertHasLock() {
		// These checks are asserts; with assertions off only the ownership comparison at the end
		// decides the result.
		if (isCanceled())
			assert false : "Why are we asking about a canceled lock of "
					+ this;
		if (isDone())
			assert false : "Why are we asked for a lock when we are done?";
		MyLock lock = eyeService.getLock(getName());
		ServiceTask current = eyeService.getTask(getName());
		if (current == null) {
			assert false : this + " should not have a null lock";
		} else
			assert current.equals(this) : current + " should be " + this;

		assert lock.isLocked();
		assert lock.isLockedByCurrent();

		return this == lock.current;
	}

	/**
	 * Stop this task
	 */
	public void cancel() {
		// A repeated cancel while cancelling is silent; cancelling in other finished or unstarted
		// states is only flagged through maybeAssert.
		if (state == State.CANCELING)
			return; // welcome back
		if (state == State.NOT_STARTED) {
			Log.maybeAssert("Canceling task " + this
					+ " before it has started");
			return;
		}
		if (state == State.CANCELED) {
			Log.maybeAssert("Calling cancel on already canceled task "
					+ this);
			return;
		}
		if (isDone()) {
			Log.maybeAssert("Calling cancel on completed task " + this);
			return;
		}

		state = State.CANCELING;

		boolean throwInterupt = false;

		MyLock lock = eyeService.getLock(getName());
		// Interupt is thrown only when this task owns the lock and holds it on the current thread,
		// and only after the Future and HTTP requests have been cancelled.
		if (this == lock.current) {
			if (lock.isLockedByCurrent())
				throwInterupt = true;
		} else
			Log.warning(new IllegalStateException("How come " + this
					+ " doesn't own its own lock?" + "Current owner:"
					+ lock.current));

		if (myFuture != null) {
			try {
				// cancel(true) also interrupts the worker thread if the task is running.
				myFuture.cancel(true);
				eyeService.configControl("request cancelation");
			} catch (Throwable e) {
				Log.config(e, "control.flow");
			}
			setMyFuture(null);
		}

		HttpRequestRegistry.interupt(taskThread);

		if (throwInterupt)
			throw new Interupt("Canceling " + this
					+ " while it is running on the current thread");
	}

	/**
	 * make sure that this task is not running
	 */
	public void ensureCanceled() {
		try {
			// Only a running task is cancelled, so unstarted or finished tasks give no maybeAssert
			// noise here.
			if (state != State.RUNNING) {
				return;
			}
			MyLock lock = eyeService.getLock(this);
			if (lock.current == this) {
				cancel();

			} else {
				Log.warning("how did we get two tasks with the same lock for "
						+ this + " and " + lock.current);
			}

		} catch (Throwable e) {
			// Any failure, including the Interupt that cancel throws on the owning thread, is
			// logged here rather than propagated.
			Log.severe(e);
		}

	}

	public int getCurrentHash() {
		return currentHash;
	}

	/**
	 * @return a display of how long it has run
	 */
	public String getRunTime() {
		// timestamp stays zero until begin sets it.
		if (timestamp == 0)
			return "not started";
		long now = System.currentTimeMillis();
		long delta = now - timestamp;
		// formatDurationHMS gives hours, minutes, seconds and millis; e.g. 3723000 ms becomes
		// 01:02:03.000.
		return DurationFormatUtils.formatDurationHMS(delta);
	}

	public boolean isCancelling() {
		return state == State.CANCELING || state == State.CANCELED;

	}

	public boolean isCancelPrevious() {
		// A name such as "update!" makes submit cancel whatever task holds the same lock.
		return getName().contains("!");
	}

	public boolean isDone() {
		return state == State.DONE;
	}

	public boolean isFinished() {
		return state == State.DONE || state == State.CANCELED;
	}

	@Override
	public final void run() {
		try {
			// Skipped tasks still pass through finishTask in the finally block.
			if (isCancelling()) {
				eyeService.configControl("canceled before run");
				return;
			}

			taskThread = Thread.currentThread();
			eyeService.configControl("begin  " + getName());
			begin();

			eyeService.fineControl("Start run task " + getName());

			assert assertHasLock();

			runTask();

			eyeService.fineControl("Finished run task " + getName());

			assert assertHasLock();

		} catch (Throwable t) {
			// Interupt is rethrown to unwind the caller; finishTask still runs first.
			if (t instanceof Interupt)
				throw (Interupt) t;
			if (isDone()) {
				Log.warning("How did we get here with " + this, t);
			} else if (isCanceled()) {
				Log.config("We already canceled " + this, t,
						"control.flow");
			} else if (EyeInfo.ALL_REPORTED_EXCEPTIONS_SEVERE && !EyeService.USE_ASYNC)
				throw ExceptionUtil.wrap(t);
			else if (!ExceptionUtil.isExpected(t)) {
				Log.warning(
						"Finished with error " + getName() + "using "
								+ ReflectUtil.getCallingMethod(), t);
				// Unexpected errors go to the log and the UI renderer; expected ones go to the
				// user through ServiceEnv.report.
				SwingRenderingService.get().report(t);
			} else
				ServiceEnv.report(t);

		} finally {
			finishTask();
		}
	}

	public void setCurrentHash(int currentHash) {
		this.currentHash = currentHash;
	}

	public synchronized void submit() {
		submit(null);
	}

	public void submit(Future eagerFuture) {
		// The environment may stamp the task through setHash before the lock is examined; the
		// default does nothing.
		ServiceEnv.get().setHash(this);

		MyLock myLock = eyeService.getLock(this);
		ServiceTask current = myLock.current;

		if (current != null && isCancelPrevious()) {
			current.cancel();
		}

		// On the async path the service supplies the Future kept for cancel; otherwise the given
		// Future, possibly null, is kept and the task runs eagerly, with errors passed to
		// onThrowable.
		if (eagerFuture == null && EyeService.USE_ASYNC) {
			eyeService.fineControl("Submitting task " + getName());
			setMyFuture(eyeService.doSubmitLazy(this));
		} else
			try {
				setMyFuture(eagerFuture);
				eyeService.doSubmitEager(this);
			} catch (Throwable e) {
				eyeService.onThrowable(e);
			}
	}

	@Override
	public String toString() {
		return getName() + "." + eyeService.getClass().getSimpleName() + "("
				+ timestamp + ")";
	}

	protected abstract void runTask();

	boolean isInit() {
		return getName().equals("init");
	}

	void setMyFuture(Future myFuture) {
		this.myFuture = myFuture;
	}

	/**
	 * initialize run
	 * 
	 * @throws InterruptedException
	 */
	private void begin() throws InterruptedException {

		// Status is checked before and after taking the lock because waiting for the lock can take
		// time.
		eyeService.checkStatus(this);

		timestamp = System.currentTimeMillis();

		MyLock lock = eyeService.getLock(this);

		// Tasks of the same name share this lock, so this can wait until the previous holder
		// unlocks.
		lock.lock(this);

		state = State.RUNNING;

		eyeService.checkStatus(this);
		assertHasLock();

		// submit stores the lazy Future only after doSubmitLazy returns, so a task that starts
		// first waits 100 ms for it.
		if (EyeService.USE_ASYNC && myFuture == null) {
			Thread.sleep(100);
			assert myFuture != null;
		}

		assert assertHasLock();
	}

	private void finishTask() {
		// A task that never began holds no lock, so it is only marked CANCELED.
		if (state == State.NOT_STARTED) {
			state = State.CANCELED; // canceled before begin
			setMyFuture(null);
			return;
		} else {
			if (state == State.CANCELING)
				state = State.CANCELED;
			else
				state = State.DONE;
		}

		try {
			setMyFuture(null);
			MyLock lock = eyeService.getLock(this);

			assert lock.current == this;
			lock.unlock();
		} catch (Throwable e) {
			// An Interupt from unlock propagates; other failures are reported to the admin and
			// skip runPending.
			if (e instanceof Interupt)
				throw e;
			ServiceEnv.adminReport(e);
			return;
		}
		if ((isInit() || getName().equals("update!")) && isDone()) {
			eyeService.runPending();
		}
	}

	private boolean isCanceled() {
		return state == State.CANCELED;
	}
}
