/*
 * Tracks the vodels of the current page by name, alongside a static map of global vodels that
 * outlive any single page, and exposes static shortcuts to the current client environment and its
 * services. A page gets an Env through setPage: any other current page is first mothballed or
 * killed, then the page's existing Env is reinstated or createEnv builds a new one. createEnv
 * configures the page, makes sure connection, rendering and auth are started, and then starts the
 * remaining services. close, logOut and clear tear this state down again. The page hash stamped
 * onto service tasks lets isRunning tell whether a task still belongs to the live page.
 */
package eye.vodel.page;

import eye.NameInfo;
import eye.client.service.ClientAuthService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.LoginPage;
import eye.page.stock.NavService;
import eye.service.AuthService;
import eye.service.ClientEnv;
import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.NamedMap;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.service.DataService;
import eye.vodel.service.MockDataService;
import eye.vodel.service.PageService;
import eye.vodel.service.RenderingService;
import eye.vodel.service.naming.NamingService;
import eye.vodel.term.OpService;
import eye.vodel.term.TermVodel;

import java.awt.datatransfer.DataFlavor;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * Keeps track of a graph of vodels. Has easy access to services.
 * 
 * The env is attached to a page.
 */
public class Env extends ClientEnv {

	/**
	 * Static, so it survives page switches; it is only emptied by clear(). get(name) falls back to
	 * it when the page map has no entry.
	 */
	public static NamedMap<Vodel> globals = new NamedMap<Vodel>();
	/**
	 * Per-prefix counters used only by setAnonName; they belong to this Env, so numbering starts
	 * over for each new page environment.
	 */
	private final HashMap<String, Integer> anonomousNamesPerPrefix = new HashMap<String, Integer>();

	/**
	 * Vodels registered for this page only, keyed by name; close() sets it to null.
	 */
	private NamedMap<Vodel> env = new NamedMap<Vodel>();
	boolean rendering;
	public boolean dying;

	private PageVodel page;

	/**
	 * The same-named page vodel is removed first because get(name) searches the page map before
	 * the globals, and it would otherwise shadow the new global.
	 */
	public static void addGlobal(Vodel v) {
		assert v.getName() != null;
		if (get() != null)
			get().env.remove(v.getName());
		globals.put(v);
		v.global = true;
		v.setLocal(false);
		v.normalize();
	}

	public static void adminReport(String message, Throwable e) {
		UserException user = new UserException(message, e);
		adminReport(user);
	}

	/**
	 * Slave pages and holding pages are mothballed so their Env can later be reinstated through
	 * setPage; every other page is closed. Any failure is reported instead of thrown, so a caller
	 * that is switching pages can carry on.
	 */
	public static void cleanupPage() {
		if (get() == null || get().page == null || get().page.isDead())
			return;
		try {
			assert !get().isClosed();
			Log.config("Removing " + get().page, "control.flow");

			RenderingService.get().runOnRenderingThread(() -> {
				if (get().page.isSlave() || get().page instanceof HoldingPage) {
					// need to come back to this context
					get().mothballPage();
				} else {
					get().killPage();
				}
			}, true);
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
		}

	}

	/**
	 * Global vodels can only be killed while CAN_KILL_GLOBAL is true. The finally block resets
	 * that flag and replaces the map even if a kill throws.
	 */
	public static void clear() {
		ServiceUtil.clearGlobalServices();

		// clear the data from the globals
		try {
			Vodel.CAN_KILL_GLOBAL = true;
			for (Vodel v : globals.values()) {
				v.kill(true);
			}
		} finally {
			Vodel.CAN_KILL_GLOBAL = false;
			globals = new NamedMap<Vodel>();
			ServiceUtil.setClientEnv(null);
		}
	}

	/**
	 * The page and its Env are linked before setEnv, because setEnv asserts that no environment is
	 * current and page.conf receives the new Env.
	 */
	public static void createEnv(PageVodel page) {
		Env env = new Env();

		ControlTreeVodel.flavor = new DataFlavor(ControlNode.class,
				"ControlNode") {
			@Override
			public boolean isFlavorSerializedObjectType() {
				return false;
			}
		};

		env.page = page;
		page.env = env;
		setEnv(env);

		// next, configure the page to state what servers need to get started
		getServiceWatch().reset();
		getServiceWatch().setReportThreshold(100);
		page.conf(env, page.mode);
		getServiceWatch().report("configure page", false);

		getServiceWatch().report("starting service initialization", false);

		// Globals may still hang from the previous page's tree; detaching them lets the new page
		// adopt them.
		for (Vodel v : Env.globals) {
			v.removeFromParent();
		}

		assert RenderingService.get() != null;

		assert Env.getDataService() != null : "Must always have a data server, even if it is a mock one";
		if (Env.getDataService() == null) {
			// not a valid server to have
			ServiceUtil.replaceService(new MockDataService(), false);
		}

		// connection and auth have to be started before the page can run
		ClientAuthService auth = get().getService(EqClientAuthService.class);
		// A failure anywhere in starting connection, rendering or auth is rethrown as a LoginEx
		// carrying its message. Rendering is only submitted to the executor when it is not already
		// starting.
		if (!auth.isReady()) {
			try {
				Log.config("Starting validation of auth", "auth");
				ServiceUtil.ensureStarted(ConnectionService.get());
				if (!RenderingService.get().isStarting()) {
					ServiceEnv.executor.submit(() -> {
						RenderingService.get().start(Env.get());
					});
				}
				assert ConnectionService.get().isReady();
				auth.start(Env.get());
				Log.config("ending validation of auth", "auth");

			} catch (Throwable e) {
				throw new LoginEx(e.getMessage());
			}
			// A missing user is allowed only on the login page; any other page gets a LoginEx with
			// no message.
			if (!auth.isUserPresent()) {
				if (!(page instanceof LoginPage))
					throw new LoginEx(null);
			}
		}

		env.startServices();
	}

	/**
	 * A dead vodel is looked up by value rather than by key, and the call is logged as severe.
	 */
	public static void deregister(Vodel widgetVodel) {
		assert widgetVodel != null : "WidgetVodel can not be null when deregistering it";
		if (widgetVodel.isDead()) {
			Env.get().env.removeByValue(widgetVodel);
			Log.severe(new Exception(
					"How did we get to be deregistering a dead vodel?"));
		} else {
			Env.get().env.remove(widgetVodel);
		}
	}

	/**
	 * The key is the simple class name with its first letter lowercased, so a class HoldingList
	 * maps to "holdingList". When absent, an instance is made with the no-arg constructor, named
	 * and registered, and reflective failures are wrapped.
	 */
	public static <X extends Vodel> X ensureGlobal(Class<X> clazz) {
		String toLower = StringUtil.lowerCaseFirstLetter(clazz.getSimpleName());
		X vodel = (X) globals.get(toLower);
		if (vodel == null) {
			try {
				vodel = clazz.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw ExceptionUtil.wrap(e);
			}
			vodel.setName(toLower);
			addGlobal(vodel);
		}
		return vodel;

	}

	public static Env get() {
		return (Env) ServiceUtil.getGlobalEnv();
	}

	/**
	 * Looks in the page map first and then in globals, so a page vodel with the same name wins.
	 */
	public static <S extends Vodel> S get(String name) {
		Vodel vodel = Env.get().env.get(name);
		if (vodel == null)
			vodel = globals.get(name);
		return (S) vodel;
	}

	public static <S extends Vodel> List<S> getByPrefix(String prefix) {
		return (List) Env.get().env.getPrefixMatches(prefix);
	}

	public static <D extends DataService> D getDataService() {
		return DataService.get();
	}

	public static <X extends Vodel> X getGlobal(Class<X> clazz) {
		String toLower = StringUtil.lowerCaseFirstLetter(clazz.getSimpleName());
		X vodel = (X) globals.get(toLower);
		return vodel;
	}

	public static NamedMap<Vodel> getMap() {
		return get().env;
	}

	public static NamingService getNamingService() {
		return NamingService.get();
	}

	public static <P extends PageVodel> P getPage() {
		if (get() == null)
			return null;
		return (P) get().page;
	}

	/**
	 * Returns 0 when there is no environment or page, or when the page is not live.
	 */
	public static int getPageHash() {
		if (get() != null && get().page != null && get().page.isLive()) {
			return get().page.hashCode();
		}
		return 0;
	}

	public static StopWatch getServiceWatch() {
		return get().serviceWatch;
	}

	public static <S extends Vodel> List<S> getVodels() {
		return (List) Env.get().env.values();
	}

	public static boolean isEventThread() {
		return SwingUtilities.isEventDispatchThread()
				|| Platform.isFxApplicationThread();
	}

	public static boolean isPageLive() {
		if (Env.get() != null && Env.get().page != null)
			return Env.get().page.isLive();
		else
			return false;
	}

	public static boolean isRendering() {
		return Env.get().rendering;
	}

	/**
	 * Compares a hash captured earlier, for example by setHash, with the current page hash, and
	 * also requires that the page is not dying.
	 */
	public static boolean isRunning(int pageHash) {
		Env env = Env.get();
		if (env != null && pageHash == Env.getPageHash() && env.page != null
				&& !env.page.dying)
			return true;
		return false;
	}

	public static void kill(String name) {
		Vodel v = Env.get().env.get(name);
		if (v != null)
			v.kill(true);
	}

	/**
	 * Kills the source page and each parent page above it until the home page
	 * is reached.
	 */
	public static void killPages(HasAccountPage source, HasAccountPage home) {
		assert !source.dying;
		// The parent is read before the source is killed. Recursion stops at the home page, or at
		// a parent that is null or not rendered.
		HasAccountPage parent = NavService.get().getParentPage();
		source.env.killPage();
		if (parent == home)
			return;
		if (parent != null && parent.isRendered()) {
			// The parent is restored so that it becomes the current page before it is killed in
			// turn.
			restorePage(parent);
			killPages(parent, home);
		}
	}

	public static void register(final Vodel widgetVodel) {
		assert !widgetVodel.global;
		get().env.put(widgetVodel);
	}

	public static Env require() {
		Env env = get();
		if (env == null)
			throw new IllegalStateException(
					"Sorry, somehow we lost the context of what we were doing");
		return env;
	}

	public static <S extends Vodel> S require(String name) {
		S value = (S) get().env.get(name);
		if (value == null) {
			value = (S) globals.require(name);
			if (value == null)
				get().env.require(name);
		}
		return value;
	}

	public static void restorePage(PageVodel pageVodel) {
		try {
			if (pageVodel == null)
				throw new IllegalStateException(
						"Cannot restore page as page vodel is null");
			// A page without an Env has never been set up, so it is simply run.
			if (pageVodel.env == null) {
				pageVodel.run();
				return;
			}

			Env.setPage(pageVodel);
			pageVodel.doRestore();
			if (pageVodel.isRendered())
				RenderingService.get().doRestorePage();
			else
				pageVodel.run();
		} catch (Throwable e) {
			// On failure, a holding page triggers an emergency navigation reset, and any other
			// page sends navigation home.
			ServiceEnv.adminReport(e);
			if (pageVodel instanceof HoldingPage)
				NavService.emergencyReset();
			else
				NavService.get().goHome();
		}
	}

	/**
	 * Worked example: with no counter for "op", next is 1 and is pre-incremented to 2 before it is
	 * stored, so the first name is "op_2" and the next one is "op_3".
	 */
	public static void setAnonName(Vodel vodel, String prefix) {
		Integer anon = get().anonomousNamesPerPrefix.get(prefix);
		int next = anon == null ? 1 : anon;
		get().anonomousNamesPerPrefix.put(prefix, ++next);
		vodel.setName(prefix + "_" + next);
	}

	public static void setEnv(Env env) {
		assert get() == null : get()
				+ " should have already been closed before a new one is created";
		Log.config("env.setEnv" + env, "control.flow");
		ServiceUtil.setClientEnv(env);
	}

	/**
	 * A page's env is either created anew or restored from the page.
	 */
	public static synchronized void setPage(PageVodel page) {

		// Switching away from a different live page cleans that page up first.
		if (Env.get() != null && Env.get() != page.env
				&& Env.get().page != null) {
			assert page != Env.getPage();
			assert Env.get().page.isLive();
			cleanupPage();
		}
		// Reuses the Env the page kept, which is the mothball case, or builds a fresh one.
		if (page.env == null)
			createEnv(page);
		else
			setEnv(page.env);

	}

	public static void submit(final Runnable r) {
		Log.fine("Sumbitted " + r, "control.flow");
		executor.submit(r);

	}

	@Override
	public void addToLog(StringBuilder b) {
		// For example, a page of type T with record id 42 and label "My list" appends "page=T-42-"
		// followed by the sanitized label.
		if (page != null && !page.dying) {
			b.append("page=" + page.getType());
			if (page.getRecordId() != null)
				b.append("-" + page.getRecordId());
			if (page.getLabel() != null) {
				b.append("-");
				b.append(FileUtil.sanitizeFilename(page.getLabel()));
			}
		}

	}

	/**
	 * Only services that are PageService instances are cancelled; other services keep running.
	 */
	public void cancelPageRequests() {
		for (EyeService service : services) {
			if (service instanceof PageService)
				service.cancel();
		}
	}

	/**
	 * Only TermVodels are checked. Dead ones are reported and deregistered, live ones that are
	 * neither under the current page nor attached are only reported, and the method always returns
	 * true.
	 */
	public boolean checkVars() {
		List<Vodel> namedVars = getVodels();
		for (int i = 0; i < namedVars.size(); i++) {
			if (namedVars.get(i) instanceof TermVodel) {
				TermVodel child = (TermVodel) namedVars.get(i);
				if (!child.isLive()) {
					ServiceEnv.adminReport("How was "
							+ child.toPrettyString() + "still registered?");
					deregister(child);
				} else if (!child.isDescendantOf(Env.getPage())
						&& !child.isAttached()) {
					ServiceEnv.adminReport(child.toPrettyString()
							+ " shoud not still be registered when it's not attatched");
				}
			}
		}
		return true;
	}

	@Override
	public void close() {
		try {
			// The dying flags are set before rendering teardown so that isRunning already reports
			// false while the page is being killed.
			assert !dying;
			if (dying)
				return;
			if (page == null) {
				ServiceUtil.setClientEnv(null);
				return;
			}
			assert !page.dying;
			if (page.dying)
				return;
			dying = true;
			Log.config(() -> "Kill view of " + page.toHandle(), "memory");

			page.dying = true;
			try {
				RenderingService.get().doKillPage();
			} catch (Throwable e) {
				// Interupt from rendering teardown is a control-flow signal and is not reported.
				if (!(e instanceof Interupt))
					Env.adminReport(e);
			}
			page.kill(true);
			page.env = null;
		} catch (Throwable e) {
			Log.severe(e);
		} finally {
			page = null;
			env = null;
			super.close();
		}
	}

	public boolean contains(String fullName) {
		String name = NameInfo.getBaseName(fullName);
		// A qualified name is first retried by its base name. Then the plain name and its "plot_"
		// forms are checked, so contains("x") is true when only "plot_x%" is registered.
		if (!name.equals(fullName)) {
			if (contains(name))
				return true;
		}
		return env.get(name) != null
				|| env.get("plot_" + name) != null
				|| env.get("plot_" + name + "%") != null
				|| env.get("plot_" + name + "!") != null;
	}

	@Override
	public boolean doAssertNotUIThread() {
		// Reports and returns false on either the Swing event thread or the JavaFX application
		// thread.
		if (SwingUtilities.isEventDispatchThread()) {
			ServiceEnv.adminReport(new UserException(
					"Should not be waiting on event thread for " + this, false));
			return false;
		}
		if (Platform.isFxApplicationThread()) {
			ServiceEnv
					.adminReport("Should not be waiting for services to finish on event thread if at all possible");
			return false;
		}
		return true;
	}

	@Override
	public boolean doIsEventThread() {
		return SwingUtilities.isEventDispatchThread()
				|| Platform.isFxApplicationThread();
	}

	@Override
	public void emergencyReport(Object obj) {
		RenderingService.get().emergencyReport(obj);
	}

	@Override
	public Object ensureRef(Long id, EyeType type) {
		return NavService.get().ensureRef(id, type);
	}

	@Override
	public String getLabelForId(long id) {
		LoadTreeVodel.LoadNode black = NavService.get().refs.get(id);
		// With assertions disabled, an unknown id yields "Missing:" followed by the id instead of
		// failing.
		if (black == null) {
			assert black != null : id + " should exist";
			return "Missing:" + id;
		}
		return "Blacklisted by " + black.getName();
	}

	public OpService getOpService() {
		return OpService.get();
	}

	public <TPageRenderer extends RenderingService> TPageRenderer getPageRenderer() {
		return (TPageRenderer) RenderingService.get();
	}

	@Override
	public boolean isRunningUI() {
		return true;
	}

	public void killPage() {
		try {
			close();
		} catch (Throwable e) {
			Log.severe(e);
		}
	}

	/**
	 * Kills a live page, optionally clears stored credentials while logging rather than
	 * propagating failures, and then clears all static state through clear().
	 */
	public void logOut(boolean clearCreds) {
		Log.config("Log out:Start", "control.flow");
		if (page != null && page.isLive())
			killPage();
		if (clearCreds) {
			try {
				AuthService.get().clear();
			} catch (Throwable e) {
				Log.severe("While trying to clear auth service", e);
			}
		}
		clear();
		Log.config("Log out:Finish", "control.flow");
	}

	// meantime put the env back on the mothership for safe keeping.
	public void mothballPage() {
		// Unsets the client environment but keeps page.env, so a later setPage on this page calls
		// setEnv with the same Env.
		Log.config("env.mothball" + page, "control.flow");
		RenderingService.get().doMothballPage();
		ServiceUtil.setClientEnv(null);
	}

	@Override
	public String toString() {
		if (page != null)
			return "Env for " + page.toString();
		else
			return "Empty Env";
	}

	/**
	 * Returns the first problem as a message, or null when every base name is unique and none is
	 * reserved. The same vodel seen twice under one base name is skipped.
	 */
	public String validate() {
		HashMap<String, Vodel> names = new HashMap<String, Vodel>();
		for (Vodel vodel : Env.getVodels()) {
			String baseName = NameInfo.getBaseName(vodel.getName());
			if (names.containsKey(baseName)) {
				Vodel existing = names.get(baseName);
				if (existing == null || existing == vodel)
					continue;
				return "Duplicate name found for " + baseName + " in "
						+ vodel.toPrettyString() + " and "
						+ existing.toPrettyString();
			}
			if (NamingService.get().isForbidden(baseName)) {
				return "You can not use the reserved name " + baseName + " in "
						+ vodel.toPrettyString();
			}
			names.put(baseName, vodel);
		}
		return null;
	}

	@Override
	protected Interupt doAdminReport(Throwable e) {
		// An Interupt passes through unchanged. Anything else is logged and wrapped in a new
		// Interupt. It is shown in the rendering view only for a debugging account: a
		// UserException shows its message, and other errors show an HTML stack trace.
		if (e instanceof Interupt)
			return (Interupt) e;
		Log.report(e);
		try {
			if (RenderingService.get() != null
					&& RenderingService.get().isReady()
					&& EqClientAuthService.get() != null
					&& EqClientAuthService.get().isDebuggingAccount()) {

				if (e instanceof UserException)
					RenderingService
							.get()
							.report("<HTML><body> <font color='purple'> <h2>Admin message </h2></font><br/>"
									+ e.getMessage());
				else
					RenderingService
							.get()
							.report("<HTML><font color='purple'><h2>Admin message</h2></font><br/>"
									+ ExceptionUtil.toHTMLWithStackTrace(e));
			}
		} catch (Throwable t) {
			Log.severe(t);
		}
		return new Interupt(e);
	}

	@Override
	protected void doNextWaitCheck() {
		assert !doIsEventThread() : "Should not be waiting on event thread";
	}

	@Override
	protected void doReport(Throwable e) {
		// While WHERE_IS_MESSAGE_FROM is null this check is off. When set, any matching message is
		// printed with its stack trace to help find its source.
		if (WHERE_IS_MESSAGE_FROM != null && e.getMessage() != null
				&& e.getMessage().contains(WHERE_IS_MESSAGE_FROM))
			System.out
					.println("#####################  WHERE IS #####################\n"
							+ ExceptionUtil.toStringWithStackTrace(e));
		if (e instanceof Interupt) {
			Log.config(e, "control.flow");
			return;
		}
		// A UserException is shown to the user as is. Other errors go to the admin report, and a
		// generic retry message is shown only if a rendering service is started and ready.
		if (e instanceof UserException)
			RenderingService.get().report(e);
		else {
			adminReport(e);
			RenderingService maybe = ServiceUtil
					.getServiceIfStarted(RenderingService.class);
			if (ServiceUtil.isReady(maybe))
				RenderingService
						.get()
						.report("Sorry, our client had trouble with your last command. Could you try again?");
		}
	}

	@Override
	protected int doScale(int input) {
		return Sizes.scale(input);
	}

	@Override
	protected void setHash(ServiceTask task) {
		// Stamps each task with the current page hash so that isRunning can later tell whether the
		// task still belongs to the live page.
		task.setCurrentHash(getPageHash());
	}

	private static String WHERE_IS_MESSAGE_FROM = null;

}
