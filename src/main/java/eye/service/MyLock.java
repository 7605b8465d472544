/*
 * A per-task lock for an EyeService, built on a Guava Monitor and paired with the task holding it
 * and a completed flag. lock and enterLock first run the service's checkForClose and wait up to
 * five minutes. unlock, called from the owning thread, sets completed, clears current and leaves
 * the monitor. waitForInit lets other threads block until completed is true. A timed-out entry can
 * swap in a new Monitor, so a hung holder doesn't stall every later caller.
 */
package eye.service;

import com.google.common.util.concurrent.Monitor;

import eye.util.Interupt;
import eye.util.logging.Log;

import java.util.concurrent.TimeUnit;

public class MyLock {
    public String name;
    /**
     * Volatile because emergencyLockReset replaces it; waiters keep a local reference to the
     * monitor they began on.
     */
    private volatile Monitor lock;
    public volatile ServiceTask current;
    /**
     * Cleared by EyeService.runLazy, set by unlock; waitForInit's guard reads it.
     */
    public volatile boolean completed;

    private final EyeService service;

    public MyLock(EyeService service, String name) {
        this.service = service;
        this.name = name;

        lock = new Monitor();
    }

    public boolean hasQueuedThreads() {
        return lock.hasQueuedThreads();
    }

    public boolean isLocked() {
        return lock.isOccupied();
    }

    public boolean isLockedByCurrent() {
        return lock.isOccupiedByCurrentThread();
    }

    public void lock(ServiceTask task) {
        assert task != null : service + " should not be trying to lock a null task";
        enterLock();

        current = task;
        service.config("aquired lock " + this + " for ", task);
    }

    @Override
    public String toString() {

        return name + " of " + service.getName();
    }

    /**
     * unlocks a lock that was acquired in the same <b>thread</b>
     */
    public void unlock() {
        assert lock.isOccupied() : this + " should be locked";
        service.config("unlock " + this);
        try {
            // A Monitor can only be left by the thread that entered it, so a call from any other
            // thread just logs as severe and changes nothing.
            if (lock.isOccupiedByCurrentThread()) {
                completed = true;
                current = null;
                lock.leave();
            } else {

                if (!lock.isOccupied()) {
                    Log.severe("Unlocking " + this
                            + " but it is not locked. This should never happen");
                } else {
                    Log.severe("Unlocking " + this
                            + " in a different thread. This should never happen");
                }
            }
        } catch (Throwable e) {
            if (e instanceof Interupt) {
                throw (Interupt) e;
            }
            ServiceEnv.adminReport(e);

        }
    }

    /**
     * will return as soon as the task is completed
     */
    public void waitForInit(boolean triedOnce) {

        if (completed) {
            return;
        }
        Monitor myLock = lock;// in case reset while waiting

        Monitor.Guard done =
                new Monitor.Guard(myLock) {
                    @Override
                    public boolean isSatisfied() {
                        return completed;
                    }
                };
        try {
            service.config("waiting for" + this);
            // The guard holds only while completed is true, and the wait is capped at ten minutes.
            // On a timeout, a monitor replaced meanwhile earns exactly one retry on the new one.
            // Otherwise an Interupt is thrown, logged as severe unless the service is closing.
            if (!myLock.enterWhen(done, 10l, TimeUnit.MINUTES)) {
                if (myLock != lock && !triedOnce) {// in case we were reset
                    waitForInit(true);
                    return;
                }
                if (!service.isCloseTriggered()) {
                    Log.severe(this + " did not complete in 10 minutes."
                            + " Current task: " + current);
                }
                throw new Interupt("Timed out waiting for " + this);
            }
            // Entering served only to wait, so the monitor is released at once; checkForClose then
            // aborts if the service failed or closed meanwhile.
            myLock.leave();
        } catch (InterruptedException e) {
            service.configControl(e.getMessage());
            throw new Interupt(e);
        }
        service.checkForClose();
    }

    /**
     * Timeout outcomes: a holder that is being cancelled triggers a reset and a new entry. A
     * holder still running, or a service not yet ready, raises an Interupt. An idle lock on a
     * ready service is also reset.
     */
    void enterLock() {
        try {
            service.checkForClose();
            boolean entered = lock.enterInterruptibly(5l, TimeUnit.MINUTES);
            ServiceTask current = this.current;
            if (!entered) {
                if (current != null && current.isCancelling()) {
                    Log.severe("We are resetting the lock so that the entire program doesn't hang," +
                            " but we know that " + current.toHandle() + " is currently hanging and is a dead thread");
                    emergencyLockReset();
                    return;
                }

                if (current != null && !(current == null || current.isFinished())) {
                    throw new Interupt("Could not acquire lock for " + this + " in 5 minutes");
                }
                if (!service.isReady()) {
                    throw new Interupt(service + " was not ready after five minutes, so aborting");
                }

                Log.severe(this + " is locked but it shouldn't be, so we are currently resetting " +
                        "the lock");
                emergencyLockReset();
                return;
            }
            service.config("Locked " + this);

            // A service that closed during the wait has its monitor released before the Interupt,
            // so the lock is not left held.
            if (service.isClosed()) {
                if (lock.isOccupiedByCurrentThread()) {
                    lock.leave();
                }

                throw new Interupt("Cannot run " + this + " on closed service");
            }
        } catch (InterruptedException e) {
            service.configControl(e.getMessage());
            throw new Interupt(e);
        }

    }

    /**
     * The synchronized compare-and-swap lets only the first thread that still sees the old monitor
     * replace it, so concurrent resets share one new monitor; the caller then re-enters through
     * enterLock, with another five-minute limit.
     */
    private void emergencyLockReset() {
        Monitor currentLock = lock;

        synchronized (this) {
            if (lock == currentLock) {
                lock = new Monitor();
                current = null;
            }
        }
        enterLock();
    }
}
