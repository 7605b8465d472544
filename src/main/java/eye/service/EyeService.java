/*
 * Base for services whose life runs NOT_STARTED, STARTING, READY, then CLOSING and CLOSED, with a
 * named MyLock per task kind. start builds those locks and runs init in one of two ways: inside a
 * submitted TASK_INIT task (lazy), or on the calling thread while it holds the init lock (eager).
 * Other threads block in ready() until that lock is marked completed. Work handed to addPending
 * before readiness is queued, and runPending later drains it in one TASK_PENDING task. An init
 * failure is recorded by handleInitException so that later checkForClose calls throw, while close
 * cancels the task each lock currently holds.
 */
package eye.service;

import eye.util.ExceptionUtil;
import eye.util.HasType;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StopWatch;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Super Class of all Eye services.
 */

public abstract class EyeService implements HasType {

    /**
     * Global switches: lazy init happens only when both flags and the instance's useLazyInit are
     * true. USE_LAZY_INIT copies USE_ASYNC once, at class initialization, so later changes to
     * USE_ASYNC leave it unchanged.
     */
    public static boolean USE_ASYNC = true;
    public static boolean USE_LAZY_INIT = USE_ASYNC;

    /**
     * Names of the locks made by addLocks; getLock finds a task's lock by the task's name, so
     * tasks must use these keys.
     */
    public static final String TASK_UPDATE = "update!";
    public static final String TASK_INIT = "init";
    public static final String TASK_SAVE = "save";
    private static final String TASK_PENDING = "pending";

    /**
     * Runnables deferred until the service is ready and updated, kept in FIFO order; every access
     * synchronizes on the list itself.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();

    /**
     * Null until start fills it through addLocks; ready treats null as never started.
     */
    private ConcurrentHashMap<String, MyLock> locks;
    public boolean DEBUG;
    protected boolean optionalService;
    private Preferences sysPrefs;
    public boolean useLazyInit;
    public StopWatch watch = new StopWatch(toString(), false);
    protected String catName;

    public EyeService() {
        catName = ServiceUtil.getCat(getClass());
    }

    /**
     * The readiness check and the enqueue share the list's monitor with runPending's drain, so a
     * runnable is either queued or run at once on the caller's thread, outside the monitor.
     */
    public void addPending(Runnable runnable) {
        synchronized (pendingTasks) {
            if (!isReady() || !isUpdated()) {
                pendingTasks.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    public void assertReady() {
        assert isReady() : this + " should be ready";
    }

    /**
     * Cancels the task currently holding each lock; an exception from one cancel is logged and the
     * loop goes on to the rest.
     */
    public void cancel() {
        List<ServiceTask> values = getTasks();
        for (ServiceTask task : values) {
            try {
                Log.fine("In " + getName() + " start task cancel "
                        + task, "control.flow");
                task.cancel();
                Log.fine("In" + getName() + " finish task cancel " + task,
                        "control.flow");
            } catch (Exception e) {
                Log.config(e, "control.flow");
            }
        }

    }

    /**
     * Only the task holding the named lock is cancelled; an unknown key is logged as severe and
     * ignored.
     */
    public void cancel(String taskKey) {
        MyLock lock = locks.get(taskKey);
        if (lock == null) {
            Log.severe(getName() + " has no lock for " + taskKey
                    + " so cannot cancel it");
            return;
        }
        ServiceTask task = lock.current;
        if (task != null) {
            config("canceling " + task);
            task.cancel();
        }
    }

    /**
     * doClose runs at most once, and only for a service that has started and isn't already
     * closing. An Interupt is rethrown, any other throwable is logged, and the finally block
     * leaves the state CLOSED in every case, even for a never-started service.
     */
    public final void close() {
        try {
            if (!isCloseTriggered() && isStarting()) {
                state = State.CLOSING;
                doClose();
                config("Close Finished");
            }
        } catch (Throwable e) {
            if (e instanceof Interupt) {
                throw (Interupt) e;
            }
            Log.severe("While closing " + this + " got the following error", e);
        } finally {
            state = State.CLOSED;
        }
    }

    /**
     * The callable runs only when config logging is on for catName, so a costly message costs
     * nothing otherwise; a null result is not logged, and an exception from the callable is logged
     * as severe, not thrown.
     */
    public void config(Callable<String> value) {
        if (Log.isConfig(catName)) {
            try {
                String result = value.call();
                if (result != null) {
                    Log.config(result, catName);
                }
            } catch (Exception e) {
                Log.severe(e);
            }
        }
    }

    public void config(Object... msg) {
        if (Log.isConfig(catName)) {
            Log.config(ObjectUtil.format(msg), catName);
        }
    }

    /**
     * Same as config(Callable) at fine level, except that a null result is passed on to the log as
     * is.
     */
    public void fine(Callable<String> value) {
        if (Log.isFine(catName)) {
            try {
                Log.fine(value.call(), catName);
            } catch (Exception e) {
                Log.severe(e);
            }
        }
    }

    public void fine(Object... msg) {
        if (Log.isFine(catName)) {
            Log.fine(ObjectUtil.format(msg), catName);
        }
    }

    public String getName() {

        return getClass().getSimpleName();
    }

    /**
     * An absent key gives null; a stored value that is not a number makes Float.valueOf throw
     * NumberFormatException.
     */
    public Float getSystemFloat(String key) {
        String value = getSystemKey(key);
        if (value == null) {
            return null;
        }
        return Float.valueOf(value);
    }

    /**
     * Relies on sysPrefs, which start sets to the class's own user preference node.
     */
    public String getSystemKey(String key) {
        return sysPrefs.get(key, null);
    }

    /**
     * Returns the task currently holding the named lock, or null while none holds it.
     */
    public ServiceTask getTask(String key) {
        return locks.get(key).current;
    }

    @Override
    public final String getType() {
        return ServiceUtil.getDefaultTypeName(getClass());
    }

    public void info(String msg) {
        Log.info(msg, catName);
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    /**
     * services can NOT be restarted. This will trigger the service closing
     * itself and aborting the current tasks. This can also occur as the result
     * of an error on initialization
     */
    public boolean isCloseTriggered() {
        return state == State.CLOSING || state == State.CLOSED;
    }

    /**
     * True sends an init failure to ServiceEnv.fatalError; an override returning false gets an
     * admin report and a user message instead.
     */
    public boolean isCritical() {
        return true;
    }

    public boolean isGlobalService() {
        return globalService;
    }

    public  final boolean isReady() {
        return state == State.READY;
    }

    /**
     * True in every state after start began, including READY, CLOSING and CLOSED.
     */
    public boolean isStarting() {
        return state != State.NOT_STARTED;
    }

    /**
     * Defaults to readiness; addPending and LockInfo consult it, so an override can hold pending
     * work back until some later condition.
     */
    public boolean isUpdated() {
        return isReady();
    }

    @SuppressWarnings("unchecked")
    public <T extends EyeService> T ready() {
        checkForClose();
        if (locks == null) {
            throw new IllegalStateException(this + " was not started");
        }
        if (!isReady()) {
            checkIfUIThread();
            MyLock lock = locks.get(TASK_INIT);
            if (lock.isLockedByCurrent()) {
                throw new UserException(
                        "We have the unfortunate situation where we are currently asking if " + this + " is ready while initializing it. " +
                                "Bad programmer, no cookie for you", false);
            } else {
                configControl("Waiting for task ");
                lock.waitForInit(false);
                configControl("Finished Waiting for: " + this);
                if (!isReady()) {
                    Log.warning(this + " should have been ready!");
                    assert isReady();
                }
            }
        }
        return (T) this;
    }

    public Interupt report(Throwable e) {
        ServiceEnv.report(e);
        return new Interupt(e);
    }

    /**
     * Clearing completed first makes ready and waitForInit callers on that lock wait again until
     * the flag is set (MyLock.unlock sets it). The RunnableServiceTask constructor submits itself,
     * so creating the task is enough. For TASK_INIT the state returns to STARTING and becomes
     * READY only if no close was triggered while the runnable ran.
     */
    public void runLazy(String name, final Runnable r) {
        checkForClose();
        getLock(name).completed = false;
        if (name.equals(TASK_INIT)) {
            state = State.STARTING;
            new RunnableServiceTask(name, r) {

                @Override
                protected void runTask() {
                    try {
                        r.run();
                        if (!EyeService.this.isCloseTriggered()) {
                            EyeService.this.state = State.READY;
                        }

                    } catch (Throwable e) {
                        EyeService.this.handleInitException(e);
                    }
                }
            };
        } else {
            new RunnableServiceTask(name, r);
        }
    }

    /**
     * Returns early when nothing is queued. Otherwise one TASK_PENDING task drains the list,
     * taking each entry under the list's monitor and running it outside, so entries added during
     * the drain also run. A failing entry is logged and the loop continues; an Interupt ends the
     * drain and leaves later entries queued.
     */
    public void runPending() {
        assert isReady();
        if (!isReady()) {
            Log.severe("We are trying to run pending tasks for " + this + " but it is not ready");
            return;
        }

        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                return;

            }
        }
        runLazy(TASK_PENDING, () -> {

            Log.fine("Pending tasks for Finished " + getName(), "control.flow");
            while (true) {// Run through all pending tasks
                Runnable next;
                synchronized (pendingTasks) {
                    if (pendingTasks.isEmpty()) {
                        return;
                    }
                    next = pendingTasks.remove(0);
                }
                try {
                    next.run();
                } catch (Throwable t) {
                    if (t instanceof Interupt) {
                        throw (Interupt) t;
                    }
                    Log.warning("Pending task for " + getName() + " failed", t);
                }
            }
        });

    }

    public void setLogLevel(Level level) {
        Log.setLevel(catName, level);
    }

    public void setSysPrefs(Preferences sysPrefs) {
        this.sysPrefs = sysPrefs;
    }

    /**
     * The old value is always removed first, so a null value deletes the key; only a non-null put
     * is flushed, and a BackingStoreException is rethrown wrapped.
     */
    public void setSystemKey(String key, String value) {
        getSysPrefs().remove(key);
        if (value != null) {
            getSysPrefs().put(key, value);
            try {
                getSysPrefs().flush();
            } catch (BackingStoreException e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    /**
     * Starts this service in a manner appropriate for this type of context
     * (i.e. async if an async context <i>and lazyInit is true</i> and synch
     * otherwise).
     *
     * @param env
     *            the service's environment
     */
    public void start(final ServiceEnv env) {
        // A service that is neither global nor an IsLocalService is only logged; the start still
        // goes on.
        if (!isGlobalService() && !(this instanceof IsLocalService)) {
            Log.severe(this + " should  either be global or implement IsLocalService");
        }
        // The check-and-set under the instance monitor lets only the first of concurrent start
        // calls proceed; later calls see a state past NOT_STARTED and return.
        synchronized (this) {
            if (isStarting()) {
                info(this + "  had a race condition starting, so returning");
                return;
            }
            locks = new ConcurrentHashMap<>();
            addLocks();
            state = State.STARTING;
        }

        // Each concrete class gets its own user preference node, named by its simple class name.
        setSysPrefs(Preferences.userRoot().node(getClass().getSimpleName()));
        // Lazy path: init runs inside a submitted TASK_INIT task and start returns without
        // waiting, so callers sync through ready.
        if (useLazyInit && USE_LAZY_INIT && USE_ASYNC) {
            config("Prepare for lazy Init " + this);

            ServiceTask task = new ServiceTask(this, TASK_INIT) {
                @Override
                protected void runTask() {

                    String message = "Start lazy init " + EyeService.this + " with code " + (EyeService.this.hashCode()) + " global:" + EyeService.this.isGlobalService();
                    EyeService.this.config(message);

                    try {


                        EyeService.this.watch.report("Start lazy init");
                        EyeService.this.watch.reset();
                        EyeService.this.init();
                        EyeService.this.watch.report("Finished lazy init");
                        // A close requested while init ran keeps the service from becoming READY.
                        if (!EyeService.this.isCloseTriggered()) {
                            EyeService.this.state = State.READY;
                        }
                    } catch (Throwable e) {
                        EyeService.this.handleInitException(e);
                    }
                    EyeService.this.config("End lazy init " + EyeService.this);
                }
            };
            config("Submitting task " + this);
            task.submit();
            config("Finished launching start "+ this);
        } else {

            // Eager path: init runs on the calling thread while it holds the init lock, so ready
            // callers on other threads wait. The finally unlock marks the lock completed even when
            // init fails.
            config("Start eager Init " + this);
            getLock(TASK_INIT).enterLock();
            try {
                watch.report("Starting actual init");
                watch.reset();
                init();
                watch.report("Finished init (eager)");
                state = State.READY;
            } catch (Throwable e) {
                handleInitException(e);
            } finally {
                config("End eager Init " + this);
                getLock(TASK_INIT).unlock();
            }
            // Queued work is drained here only on the eager path and only after a successful init.
            if (isReady()) {
                runPending();
            }

        }
    }

    @Override
    public String toString() {
        String name = getClass().getSimpleName();
        if (isGlobalService()) {
            name += "(global)";
        }
        return name;
    }

    /**
     * The first lock registered under a name wins; a duplicate is logged, and the existing lock is
     * returned.
     */
    protected MyLock addLock(String name) {
        MyLock lock = new MyLock(this, name);
        MyLock existing = locks.putIfAbsent(name, lock);
        if (existing != null) {
            Log.warning(getName() + " already has a lock named " + name
                    + " so the new one is ignored");
            return existing;
        }
        return lock;

    }

    /**
     * Called by start right after the map is created; a task whose name has no lock later gets one
     * created on demand by getLock, with an admin report.
     */
    protected void addLocks() {
        addLock(TASK_INIT);
        addLock(TASK_UPDATE);
        addLock(TASK_SAVE);
        addLock(TASK_PENDING);
    }

    /**
     * Throws in two cases. After a failed init, an optional service is aborted with an Interupt;
     * any other service is removed from the current environment (errors ignored), then a recorded
     * UserException or Interupt is rethrown as is and any other error becomes an
     * IllegalStateException. A closing or closed service is removed and the caller aborted with an
     * Interupt.
     */
    protected void checkForClose() {
        if (isErrorOnInit()) {
            if (optionalService) {
                String msg = "Aborting " + this + " as it's optional and had an error";
                Log.info(msg);
                throw new Interupt(msg);
            }
            ServiceEnv env = ServiceEnv.get();
            if (env != null) {
                try {
                    env.removeService(this);
                } catch (Throwable e) {
                }
            }
            if (errorOnInit instanceof UserException || errorOnInit instanceof Interupt) {
                throw (RuntimeException) errorOnInit;
            }
            throw new IllegalStateException(this + " had an error on startup. Please restart your client, and if that doesn't work, send us an e-mail");
        }
        if (isCloseTriggered()) {
            ServiceEnv.get().removeService(this);
            String msg = this + " has been closed, so aborting current task";
            Log.info(msg, "control.flow");
            throw new Interupt(msg);
        }

    }

    protected void checkIfUIThread() {
        ServiceEnv.assertNotUIThread();
    }

    /**
     * Throws Interupt for a closed service, after making sure the task is cancelled, and for a
     * task already cancelling or done.
     */
    protected void checkStatus(ServiceTask serviceTask) {
        if (isClosed()) {
            serviceTask.ensureCanceled();
            throw new Interupt("Cannot run " + serviceTask + "  on closed service");
        }
        if (serviceTask.isCancelling()) {
            throw new Interupt("Someone canceled " + serviceTask);
        }
        if (serviceTask.isDone()) {
            throw new Interupt("This task is already done");
        }
        assert ServiceEnv.assertNotUIThread();
    }

    protected void debug(Runnable run) {
        if (isDebug()) {
            run.run();
        }

    }

    protected void debug(String msg) {
        Log.fine(msg, catName);
    }

    /**
     * This is called when state is set to closing
     */
    protected void doClose() {
        config("Close Triggered");
        ArrayList<ServiceTask> taskList = getTasks();
        for (ServiceTask task : taskList) {
            try {
                task.cancel();
            } catch (Throwable e) {
                if (!(e instanceof Interupt)) {
                    Log.warning("While closing " + this + " got the following error", e);
                }
            }
        }
    }

    /**
     * This is called when the actual submission occurs, it is here that we have
     * an initial stack frame, and also it makes it possible for tests to fiddle
     * around with the actual execution of a task.
     *
     * @param task
     */
    protected Future doSubmitEager(ServiceTask task) {

        // Runs the task synchronously on the caller's thread, so there is no Future to return.
        task.run();

        return null;
    }

    /**
     * Hands the task to the shared ServiceEnv executor; the returned Future is the only handle to
     * it.
     */
    protected Future doSubmitLazy(ServiceTask task) {

        return ServiceEnv.executor.submit(task);
    }

    protected void fine(String msg) {
        Log.fine(msg, catName);
    }

    /**
     * An Interupt means init was cancelled: the service closes and the Interupt is rethrown
     * without being recorded. Any other throwable is stored first, so later checkForClose calls
     * fail, and a LoginEx is then rethrown with the state unchanged. After a triggered close the
     * error is only logged. Otherwise the state becomes CLOSED and the error goes to fatalError
     * for a critical service; else to an admin report, then a wrapped rethrow for an optional
     * service or a user message for others.
     */
    protected void handleInitException(Throwable e) {
        if (e instanceof Interupt) {
            config("init of " + this + " was canceled, so closing");
            close();
            throw (Interupt)e;
        }
        this.errorOnInit = e;

        if (e instanceof LoginEx) {
            throw (LoginEx) e;
        }
        if (isCloseTriggered()) {
            Log.warning(getName() + " got " + ExceptionUtil.getMessage(e)
                    + " after close was triggered. Why?");
            return;
        }
        state = State.CLOSED;
        if (isCritical()) {
            ServiceEnv.fatalError(new UserException("Could not start " + this,
                    e));
        } else {
            ServiceEnv.adminReport(e);
            if (optionalService) {
                throw ExceptionUtil.wrap(e);
            }
            ServiceEnv.report("Sorry, there was a problem starting " + getName());
        }
    }

    protected abstract void init();

    protected boolean isDebug() {
        return Log.isFine(catName);
    }

    protected boolean isErrorOnInit() {
        return errorOnInit != null;
    }

    /**
     * Always throws: an Interupt passes through, and anything else is reported through ServiceEnv
     * and thrown wrapped in a new Interupt.
     */
    protected void onThrowable(Throwable thrown) {
        if (thrown instanceof Interupt) {
            throw (Interupt) thrown;
        } else {
            throw report(thrown);
        }

    }

    protected void setGlobalService(boolean global) {
        this.globalService = global;

    }

    /**
     * Logs to the control.flow category together with the calling method handle that ReflectUtil
     * resolves for the eye.service. prefix; the lookup runs only when that level is enabled.
     */
    void configControl(String message) {
        if (Log.isLoggable(Level.CONFIG, "control.flow")) {
            Log.config(message + " on " + this + " called from "
                    + ReflectUtil.getCallingMethodHandle("eye.service."), "control.flow");
        }

    }

    void fineControl(String message) {
        if (Log.isLoggable(Level.FINE, "control.flow")) {
            Log.fine(message + " on " + this + " called from "
                    + ReflectUtil.getCallingMethodHandle("eye.service."), "control.flow");
        }
    }

    MyLock getLock(ServiceTask task) {
        return getLock(task.getName());
    }

    /**
     * A missing key is reported to admin but is not fatal: a lock is created on demand, and
     * computeIfAbsent keeps it single if two threads get here together.
     */
    MyLock getLock(String key) {
        MyLock lock = locks.get(key);
        if (lock == null) {

            ServiceEnv.adminReport(new IllegalStateException(getName() + " " + key + " missing. " +
                    "Current keys are " + locks.keySet()));
            // create a new lock
            lock = locks.computeIfAbsent(key, (k) -> new MyLock(this, k));
        }

        return lock;
    }

    /**
     * Builds a new list of each lock's current task at the moment it is read, skipping idle locks.
     */
    ArrayList<ServiceTask> getTasks() {
        ArrayList l = new ArrayList<>();
        for (MyLock lock : locks.values()) {
            if (lock.current != null) {
                l.add(lock.current);
            }
        }
        return l;
    }

    /**
     * services can be started but not yet ready
     */
    private volatile State state = State.NOT_STARTED;
    private boolean globalService;
    /**
     * Set by handleInitException; volatile so that checkForClose on other threads sees it.
     */
    private volatile Throwable errorOnInit;

    private Preferences getSysPrefs() {
        return sysPrefs;
    }

    /**
     * A service only moves forward through these; start refuses any state but NOT_STARTED, so a
     * closed service cannot start again.
     */
    private enum State {
        NOT_STARTED, STARTING, READY, CLOSING, CLOSED
    }

    /**
     * Runs a plain Runnable as a ServiceTask of the enclosing service, submitting itself from its
     * constructor.
     */
    public class RunnableServiceTask extends ServiceTask {

        private final Runnable content;

        public RunnableServiceTask(String name, Runnable content) {
            super(EyeService.this, name);
            // content is assigned before submit because the task may start running as soon as it
            // is submitted.
            this.content = content;

            assert content != null;
            submit();

        }

        @Override
        public String toString() {
            return getName() + ":" + content.toString();
        }

        @Override
        protected void runTask() {
            content.run();
        }

    }

}
