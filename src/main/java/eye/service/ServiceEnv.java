/*
 * Keeps a registry of services for one environment, plus static entry points that send reports,
 * fatal errors and scaling to whichever environment is current. When USES_CLIENT_ENV is set, the
 * current environment is one static field; otherwise it comes from a thread-local, which submit
 * passes on to pool threads. Services go into the instance map unless they report themselves
 * global, in which case they go into the shared static map, and lookups check the instance map
 * first. requireService creates and starts a service on demand, startServices starts registered
 * ones in a lazy pass then an eager pass, and swapService parks a ready service so a later swap
 * back can reuse it.
 */
package eye.service;

import eye.EyeInfo;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.TypedMap;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.service.PageService;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ServiceEnv implements Cloneable {
	/**
	 * Shared by every environment; putService adds a service here when isGlobalService is true,
	 * and removeService removes from both this map and the instance map.
	 */
	public static TypedMap<EyeService> globalServices = new TypedMap<EyeService>();
	/**
	 * Used by submit only when EyeService.USE_ASYNC is set.
	 */
	public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors
			.newCachedThreadPool();
	/**
	 * get and setEnv use this only when USES_CLIENT_ENV is false, but submit and getFromContext
	 * read it directly whatever the flag.
	 */
	private static ThreadLocal<ServiceEnv> contextHolder = new ThreadLocal<ServiceEnv>();
	/**
	 * Chooses between clientEnv and contextHolder for get and setEnv; setEnv asserts that a new
	 * environment's isClientEnv matches this flag.
	 */
	public static boolean USES_CLIENT_ENV = true;
	static ServiceEnv clientEnv = null;
	/**
	 * whether waitForInits also waits for the local services
	 */
	boolean WAIT_FOR_LOCAL_INITS = false;

	public static void adminReport(final String string) {
		final ServiceEnv current = get();
		// Unlike the Throwable overload, a closed environment is skipped and the message only goes
		// to the log.
		if (current != null && !current.closed) {
			current.doAdminReport(new UserException(string, false));
		} else {
			Log.warning(string);
		}
	}

	public static void adminReport(Throwable e) {
		try {
			final ServiceEnv env = get();
			if (env != null) {
				env.doAdminReport(e);
			} else {
				Log.severe(e);
			}
		} catch (Throwable t) {
			Log.warning("could not report", t);
			Log.severe("Emergency logging", e);
		}

	}

	public static boolean assertNotUIThread() {
		ServiceEnv env = get();
		if (env != null && env.isRunningUI())
			return env.doAssertNotUIThread();
		return true;
	}

	public static void fatalError(Throwable e) {
		// Under testing the error is rethrown so the test fails instead of the process exiting.
		if (EyeInfo.TESTING)
			throw ExceptionUtil.wrap(e);

		Log.fatal(e);
		final ServiceEnv env = ServiceEnv.get();
		if (env != null && env.isRunningUI()) {
			env.emergencyReport(e);
			// A debugging account keeps running and gets an admin notice; any other account exits
			// with status -1.
			boolean debugging = AuthService.get().isDebuggingAccount();
			if (!debugging)
				System.exit(-1);
			else
				adminReport("If you were a normal user, you would have been logged out");
		} else
			System.exit(-1);
	}

	public static ServiceEnv get() {
		if (USES_CLIENT_ENV)
			return clientEnv;
		ServiceEnv env = contextHolder.get();
		return env;
	}

	/**
	 * @return whether we're in the UI thread
	 */
	public static boolean isEventThread() {
		ServiceEnv env = get();
		assert env != null;
		// The assert only fires with assertions enabled; without them a missing environment gives
		// false.
		if (env != null)
			return env.doIsEventThread();
		return false;
	}

	public static void report(final String string) {
		report(new UserException(string, true));
	}

	/**
	 * report to the user only
	 */
	public static void report(final Throwable e) {
		// With the strict flag on, any non-UserException is escalated by throwing rather than
		// being shown to the user.
		if (EyeInfo.ALL_REPORTED_EXCEPTIONS_SEVERE && !(e instanceof UserException))
			throw ExceptionUtil.wrap(e);

		try {
			ServiceEnv env = ServiceEnv.get();
			if (env == null)
				Log.severe(e);
			else
				env.doReport(e);

		} catch (Throwable e2) {
			Log.severe("Error while reporting " + e.getMessage(), e2);
		}
	}

	public static int scale(int input) {
		// No null check, so this throws NullPointerException when no environment is current.
		return get().doScale(input);
	}

	public static void setEnv(ServiceEnv newEnv) {
		assert newEnv == null || newEnv.isClientEnv() == USES_CLIENT_ENV : newEnv
				+ " should have client set to " + USES_CLIENT_ENV;
		if (USES_CLIENT_ENV)
			clientEnv = newEnv;
		else
			contextHolder.set(newEnv);
	}

	public static void submit(final Runnable r) {
		// Read on the caller thread before hand-off so the pool thread can take on the same
		// environment; in client mode setEnv never fills contextHolder, so this is usually null
		// there and no assignment happens.
		final ServiceEnv cur = contextHolder.get();

		// In synchronous mode the runnable runs on the caller thread, and its exceptions reach the
		// caller instead of being logged.
		if (!EyeService.USE_ASYNC) {
			r.run();
			return;
		}

		executor.submit((Runnable) () -> {
			try {
				if (cur != null)
					// put this env into a slave service/thread
					cur.doAssignToSlaveThread();
				r.run();
			} catch (Throwable e) {
				// Failures are only logged; the Future from executor.submit is discarded.
				Log.severe("Error while running " + r, e);
			}
		});
	}

	protected static ServiceEnv getFromContext() {
		return contextHolder.get();
	}

	public void addToLog(StringBuilder b) {
	}

	public boolean doIsEventThread() {
		return false;
	}

	public void emergencyReport(Object obj) {
		Log.warning(obj);
	}

	public Object ensureRef(Long id, EyeType type) {
		throw new IllegalStateException("Not supported");
	}

	/**
	 * Returns the existing service when it has the right class, is open and, if it is a
	 * PageService, is current; otherwise it removes it and installs a new instance, which is
	 * registered but not started, unlike in requireService.
	 */
	public final <X extends EyeService> X ensureService(Class<X> service) {
		final String type = ServiceUtil.getDefaultTypeName(service);

		EyeService current = getService(type);
		if (current != null) {
			// Both empty branches fall through to replacement; only the final else returns the
			// existing service.
			if (!service.isInstance(current) || current.isClosed()) {

			} else if ((current instanceof PageService)
					&& !((PageService) current).isCurrent()) {

			} else {
				return (X) current;
			}
			try {
				removeService(current);
			} catch (Throwable e) {
				Log.warning(e);
			}
		}
		try {
			// Class.newInstance needs an accessible no-argument constructor; its checked
			// exceptions are wrapped as unchecked.
			current = service.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw ExceptionUtil.wrap(e);
		}
		putService(current);

		return (X) current;
	}

	public String getLabelForId(long parseLong) {
		throw new IllegalStateException("ID lookup not implemented");
	}

	/**
	 * @return the service of key type, or null if there is none
	 */
	public <TService extends EyeService> TService getService(
			Class<? extends TService> service) {
		assert service != null;

		String type = ServiceUtil.getDefaultTypeName(service);

		return getService(type);
	}

	public void handleInitException(EyeService service, Exception e) {
		UserException ext = new UserException(service
				+ " could not be initialized. See logs for more details", e);
		if (EyeInfo.TESTING)
			throw ext;
		// A critical service goes to fatalError, which exits unless testing or debugging; a
		// non-critical one rethrows, so startLazyOrEager stops at that service.
		if (service.isCritical())
			fatalError(ext);
		else
			throw ext;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * @return whether this environment is in the UI thread
	 */
	public boolean isRunningUI() {
		return false;
	}

	public final void removeService(EyeService service) {
		try {
			// Only a service that has started and did not fail init is closed; the finally removes
			// it from both maps even if close throws.
			if (service.isStarting() && !service.isErrorOnInit())
				service.close();
		} finally {
			globalServices.remove(service);
			services.remove(service);
		}
	}

	/**
	 * defaultClass is USED AS THE KEY
	 */
	public final <W extends EyeService> W requireService(
			Class<? extends W> defaultClazz) {
		return requireService(defaultClazz, false);
	}

	/**
	 * Ensures if a service is of a certain class or is of a higher class if
	 * allowReplace
	 * 
	 * @param allowReplace
	 *            replace an existing service even if it is ready
	 */
	public final <W extends EyeService> W requireService(
			Class<? extends W> defaultClazz, boolean allowReplace) {
		// Locking on the Class object keeps two threads requiring the same class from each
		// creating an instance.
		synchronized (defaultClazz) {
			final String key = ServiceUtil.getDefaultTypeName(defaultClazz);
			W service = getService(key);
			// The existing binding is kept when the key is empty, the bound service is an instance
			// of the requested class, or names match; e.g. with SubA bound, requiring its
			// superclass keeps SubA, while requiring an unrelated SubB goes to restartService.
			if (service == null || defaultClazz.isInstance(service)
					|| defaultClazz.getName().equals(service.getName())) {
				if (service != null && !service.isClosed()) {
					// Bound but not yet started: it is switched to eager and started now.
					if (!service.isStarting()) {
						service.useLazyInit = false;
						service.start(this);
					}
				} else {
					// An abstract class cannot be instantiated, so a concrete binding must already
					// be registered.
					if (Modifier.isAbstract(defaultClazz.getModifiers())) {
						throw new UserException("You must include a default binding for " + defaultClazz
								+ " current services are " + services.keySet(),
								false);
					}
					try {
						serviceWatch.mark();
						service = defaultClazz.newInstance();
						// Registered before start so the service can be found while it starts.
						putService(service);
						service.useLazyInit = false;
						service.start(this);
					} catch (InstantiationException | IllegalAccessException e) {
						Throwable t = ExceptionUtil.getRootCause(e);
						throw new RuntimeException("While creating " + defaultClazz + ", we had a fatal exception", t);
					}
				}
			} else {
				assert allowReplace || !service.isReady() : defaultClazz.getSimpleName()
						+ " should not replace the active service "
						+ service.getClass().getSimpleName();
				// restartService empties the key and calls requireService again, which then takes
				// the creation branch, so the recursion ends.
				return restartService(defaultClazz);

			}
			return service;
		}
	}

	/**
	 * start if needed
	 */
	public final void requireServiceFromDefault(EyeService instance) {
		EyeService service = services.get(instance.getName());
		if (service == null) {
			putService(instance);
			instance.useLazyInit = false;
			instance.start(this);
		}
	}

	/**
	 * close existing service, then require it
	 */
	public final <W extends EyeService> W restartService(
			Class<? extends W> defaultClazz) {
		String key = ServiceUtil.getDefaultTypeName(defaultClazz);
		W service = getService(key);

		if (service != null)
			removeService(service);
		return requireService(defaultClazz);
	}

	public void startLazyOrEager(ArrayList<EyeService> services,
			ArrayList<EyeService> globalServices, boolean lazy) {
		// Instance services are started before global ones; isStarting skips any already started,
		// including by the earlier lazy pass.
		for (EyeService service : services) {
			try {
				if (service.useLazyInit == lazy && !service.isStarting())
					service.start(this);
			} catch (Exception e) {
				handleInitException(service, e);
			}
		}
		for (EyeService service : globalServices) {
			try {
				if (service.useLazyInit == lazy && !service.isStarting())
					service.start(this);
			} catch (Exception e) {
				handleInitException(service, e);
			}
		}
		Log.config("Services:" + services, "services");
	}

	public void startServices() {

		FetchService.get();

		// Copies are iterated so services registered while others start do not disturb these
		// loops.
		final ArrayList<EyeService> services = new ArrayList<EyeService>(this.services.getMap().values());
		final ArrayList<EyeService> globalServices = new ArrayList<EyeService>(
				ServiceEnv.globalServices.getMap().values());

		// Lazy-flagged services are started first, then eager ones.
		startLazyOrEager(services, globalServices, true);
		startLazyOrEager(services, globalServices, false);
	}

	public void waitForInits() {
		/**
		 * GLOBAL INITS
		 */

		boolean addedNew = true;
		// The live static map is iterated; whenever it throws ConcurrentModificationException the
		// whole loop starts again, calling ready again on services already handled.
		while (addedNew) {
			try {
				for (EyeService s : globalServices) {
					s.ready();
				}
				addedNew = false;
			} catch (ConcurrentModificationException e) {
				addedNew = true;
			}
		}

		if (WAIT_FOR_LOCAL_INITS)
			for (EyeService s : services) {
				s.ready();
				System.out.println(s.getName() + " is ready");
			}
		if (!EyeInfo.TESTING)
			Log.info("Waiting for inits to finish");
	}

	protected TypedMap<EyeService> services = new TypedMap<EyeService>();

	public final StopWatch serviceWatch = new StopWatch("Services", false);

	/**
	 * This means this guy can no longer get updated
	 */
	private boolean closed;

	/**
	 * Skip the next check for the patience service
	 */
	boolean suppressNextWaitCheck;

	abstract protected boolean isClientEnv();

	protected void close() {
		try {
			// A second close only logs and returns; the finally still clears the current
			// environment.
			if (closed) {
				Log.severe(new UserException("Why are we closing " + this
						+ " twice?", false));
				return;
			} else
				closed = true;

			for (EyeService s : services) {
				s.close();
			}
			services.clear();

			for (EyeService s : mothballedServices) {
				s.close();
			}
			mothballedServices.clear();
		} catch (Throwable e) {
			Log.severe("Error while closing " + this, e);
		} finally {
			// Clears whatever environment is current, which in client mode is the shared
			// clientEnv, even when this instance is not it.
			setEnv(null);
		}

	}

	protected Interupt doAdminReport(Throwable t) {
		// An Interupt is returned unchanged and not logged again; anything else is logged and
		// wrapped.
		if (t instanceof Interupt)
			return (Interupt) t;
		Log.report(t);
		return new Interupt(t);
	}

	protected boolean doAssertNotUIThread() {
		return true;
	}

	protected void doAssignToSlaveThread() {
		// Only meaningful with per-thread environments; it binds this environment to the pool
		// thread that runs a submitted task.
		assert !USES_CLIENT_ENV;
		contextHolder.set(this);
		assert get() != null;
	}

	protected abstract void doNextWaitCheck();

	protected void doReport(Throwable e) {
		Log.report(e);
	}

	protected int doScale(int input) {
		return input;
	}

	protected <X extends EyeService> X putService(X service) {
		if (service.isGlobalService())
			globalServices.put(service);
		else
			services.put(service);
		return service;
	}

	protected void setHash(ServiceTask serviceTask) {
	}

	/**
	 * @return an already existing service
	 */
	<TService extends EyeService> TService getService(String serviceName) {
		// An instance service shadows a global one under the same key.
		EyeService service = services.get(serviceName);
		if (service == null)
			service = globalServices.get(serviceName);
		return (TService) service;
	}

	/**
	 * Switch to a service of the given class, mothballing the current one if
	 * it is ready
	 */
	final <T extends EyeService> T swapService(Class<T> tClass) {
		String typeName = ServiceUtil.getDefaultTypeName(tClass);
		EyeService currentService = getService(typeName);
		// Already bound to the requested class, so nothing changes.
		if (currentService != null && tClass.isInstance(currentService))
			return (T) currentService;
		// The parked service is taken out in every case; below it is either reinstated or closed.
		EyeService mothballedService = mothballedServices.remove(typeName);
		if (currentService != null) {
			services.remove(typeName);

			// A bound service that never started is just dropped, a ready one is parked, and one
			// started but not ready is closed.
			if (currentService.isStarting()) {
				if (currentService.isReady())
					mothballedServices.put(currentService);
				else
					currentService.close();
			}
		}
		if (mothballedService != null) {
			// Only one service is parked per key, so a parked service of another class is closed;
			// e.g. with A current and ready, B parked and C requested, A is parked, B closed, C
			// created.
			if (tClass.isInstance(mothballedService)) {
				services.put(mothballedService);
				return (T) mothballedService;
			} else {
				if (currentService != null && mothballedService.getClass() != currentService.getClass())
					Log.warning("Currently, can only swap between two services of the same type, so closing "
							+ mothballedService + " in order to mothball " + currentService
							+ " in order to use " + tClass.getSimpleName());
				mothballedService.close();
			}
		}
		// The key is now empty here unless a parked match returned above, so requireService
		// creates and starts the class.
		return requireService(tClass);
	}

	private TypedMap<EyeService> mothballedServices = new TypedMap<EyeService>();
}
