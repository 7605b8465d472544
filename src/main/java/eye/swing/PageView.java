package eye.swing;

import eye.swing.common.screen.controltree.ConciergeView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.menu.EyeWindowMenu;
import eye.swing.strack.EyeToolBar;
import eye.util.ExceptionUtil;
import eye.util.logging.Log;
import eye.vodel.VodelVisitor;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.RootTermVodel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.layout.LC;

/**
 * The view of a whole page: the root of its widgets (S.root), shown in the
 * program's frame with its menu bar, tool bar and docker. Rendering runs in
 * phases: scaffold, menu bar, header and tool bar, then the docks before the
 * data; once the services the page waits for are ready, the page with its
 * data; then the wizard and the after-render work.
 */
public abstract class PageView<GPage extends PageVodel> extends AbstractView<GPage> {

	/** the concierge (tool tree) of an editor page, if it has one */
	public ConciergeView concierge;
	public EqMenuBar bar;
	/** the explorer dock of an account page */
	public EyeDock home;
	public Docker docker;
	public EyeToolBar toolBar;
	/** workers running for this page, canceled when it dies */
	public final List<EyeWorker> workers = new CopyOnWriteArrayList<EyeWorker>();
	/** waiting for the server, with the wait cursor on */
	public boolean waiting;
	public boolean killing;
	/** when the current update started being prepared */
	public long lastUpdateTime;

	private boolean preparingUpdate;
	private final List<Timer> timers = new CopyOnWriteArrayList<Timer>();

	public PageView() {
		setLayout(new BorderLayout());
	}

	/** Adds the page's own menus; the window menu follows them. */
	public void addMenuBarItems(EqMenuBar menuBar) {
	}

	/** Timers of the page are stopped when it is mothballed or killed. */
	public void addTimer(Timer timer) {
		timers.add(timer);
	}

	/** Puts the tool bar, filled by the subclasses, at the top of the page. */
	public void addToolBar(EyeToolBar bookEnd) {
		add(bookEnd, BorderLayout.NORTH);
	}

	/** Called once the wizard, if any, is done: the page is ready for use. */
	public void afterWizard() {
		if (isDead()) {
			return;
		}
		Log.config("After wizard " + vodel, "control.flow");
		doAfterRender();
	}

	/** Adds the page's entries to the context menu of a dock's tab. */
	public void customizePopupMenu(JPopupMenu popup, final EyeDock dock) {
		popup.add(new EyeMenuItem("Help") {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.docker.showHelp(dock);
			}
		});
		popup.add(new EyeMenuItem("Screenshot") {
			@Override
			public void actionPerformed(ActionEvent e) {
				dock.callScreenshot(true);
			}
		});
	}

	/** Renders the page: everything that does not need its data, then the rest once the data is there. */
	@Override
	public void display() {
		assert SwingUtilities.isEventDispatchThread();
		S.root = this;
		if (S.frame == null) {
			S.frame = new DockerFrame();
		}
		S.setInRender(true);
		try {
			createScaffold();
			createMenuBar();
			createHeader();
			addToolBar(toolBar);
			docker = new Docker(this);
			S.docker = docker;
			bindActionKeys();
			doRenderBeforeData();
			S.frame.setView(this);
			setTitle(null);
		} finally {
			S.setInRender(false);
		}
		if (!isAllDataReady()) {
			Log.config("Waiting for data of " + vodel, "control.flow");
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		// the page is marked rendered once display returns, so the rest runs after
		new PageWorker() {
			@Override
			protected void doInBackground() {
				waitingFor();
			}

			@Override
			protected void done() {
				renderWithData();
			}

			@Override
			protected void handleThrowable(Throwable t) {
				super.handleThrowable(t);
				setCursor(null);
			}
		};
	}

	/** Stops the page: its workers, timers, docker and menus, and drops its widgets. */
	public void doKill() {
		assert SwingUtilities.isEventDispatchThread();
		killing = true;
		S.killing = true;
		try {
			for (EyeWorker worker : workers) {
				worker.cancel();
			}
			workers.clear();
			stopTimers();
			if (docker != null) {
				docker.kill();
			}
			// Env.close kills the vodels after the view: the root terms let go of their views, whose docks went with the docker
			vodel.getChildren().visit(new VodelVisitor<RootTermVodel>(RootTermVodel.class) {
				@Override
				public boolean beginVisit(RootTermVodel root) {
					root.clearWidget();
					return false;
				}
			});
			if (bar != null) {
				bar.kill();
			}
			doNullifyFields();
			clear();
		} finally {
			S.killing = false;
		}
	}

	/** Shows the page again after it was mothballed. */
	public void doRestorePage() {
		S.root = this;
		S.frame.setView(this);
		docker.restore();
		setTitle(null);
		S.refresh();
	}

	/** Runs the worker with the wait cursor on; the worker's cleanup turns it off. */
	public void doWaitingForServer(ServerWorker worker) {
		waiting = true;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		worker.execute();
	}

	/** The icon of the page, for its frame. */
	public String getIcon() {
		return vodel.getRecordType().name() + ".png";
	}

	public boolean isDead() {
		return killing || vodel == null || vodel.isDead();
	}

	public boolean isPreparingUpdate() {
		return preparingUpdate;
	}

	/** Opens a program reference (programRef links); pages without an account have none. */
	public void launch(String command) {
		throw ExceptionUtil.throwUnsupported(command);
	}

	/** Updates the page if its results no longer match its inputs. */
	public void maybeUpdate() {
		if (vodel.isOutOfDate()) {
			updatePage(false);
		} else {
			Log.config("Page is up to date", "server.update");
		}
	}

	/** Hides the page, with its docker, so it can be restored later. */
	public void mothBallPage() {
		stopTimers();
		if (docker != null) {
			docker.mothball();
		}
		mothBall();
	}

	public void onTabSwitch(EyeDock lastFrame, EyeDock nextFrame) {
		checkIfWeWantToAutoUpdate(lastFrame, nextFrame);
	}

	/** Kills the page and runs a fresh copy of it; with clearServices the services start anew too. */
	public void reload(final boolean clearServices) {
		final PageVodel page = vodel;
		Log.config("Reload " + page + " clear services:" + clearServices, "control.flow");
		Env.submit(() -> page.reload(clearServices));
	}

	/** While an update is being prepared, no other starts and the wait cursor shows. */
	public void setPreparingUpdate(boolean preparingUpdate) {
		this.preparingUpdate = preparingUpdate;
		if (preparingUpdate) {
			lastUpdateTime = System.currentTimeMillis();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		} else {
			waiting = false;
			setCursor(null);
		}
	}

	/** Titles the frame with the page, followed by the status, if any. */
	public void setTitle(String status) {
		String title = "Equities Lab - " + vodel.getSimpleLabel();
		if (status != null) {
			title += " (" + status + ")";
		}
		S.frame.setTitle(title);
	}

	/**
	 * Whether an update (or save) may start now; if so, the update is being
	 * prepared until its worker cleans up. Callers that update only an out of
	 * date page check that first (maybeUpdate); a first update (StockPickSummaryView,
	 * updateOnReload) asks without force on a page that is not out of date.
	 */
	public boolean shouldStart(boolean force) {
		if (isDead() || !vodel.isRendered()) {
			return false;
		}
		if (preparingUpdate || waiting) {
			Log.config("Not starting, as another update is under way", "server.update");
			return false;
		}
		setPreparingUpdate(true);
		return true;
	}

	/** Gets the page's results from the server; pages without results have nothing to update. */
	public void updatePage(boolean force) {
		Log.config("Nothing to update on " + vodel, "server.update");
	}

	/** Hook called on a tab switch, to update the results when they come into view. */
	protected void checkIfWeWantToAutoUpdate(EyeDock lastFrame, EyeDock nextFrame) {
	}

	protected void createHeader() {
		toolBar = new EyeToolBar(new LC().fillX().flowX().gridGap("0", "0").insets("0 0 0 0").noVisualPadding());
		toolBar.add(renderChild(vodel.crumbs));
		vodel.header.setWidget(toolBar);
	}

	protected void createMenuBar() {
		bar = new EqMenuBar(this);
		addMenuBarItems(bar);
		bar.add(new EyeWindowMenu(this));
	}

	/** Renders what the tool bar and menus need before they are made. */
	protected void createScaffold() {
	}

	protected void doAfterRender() {
	}

	protected void doNullifyFields() {
		concierge = null;
		bar = null;
		home = null;
		docker = null;
		toolBar = null;
	}

	/** Sets up the docks that do not need the page's data. */
	protected abstract void doRenderBeforeData();

	/** Fills the page with its data. */
	protected abstract void doRenderWithData();

	/** Runs the page's wizard, which calls afterWizard when done. */
	protected void doWizard() {
		afterWizard();
	}

	/** Whether the services the page waits for are ready already. */
	protected boolean isAllDataReady() {
		return Env.getDataService().isReady();
	}

	/** Handles a function key pressed anywhere in the page. */
	protected void onActionKey(int keyCode) {
		if (keyCode == KeyEvent.VK_F1) {
			S.docker.showHelp();
		}
	}

	/** Blocks (off the event thread) until the services the page needs are ready. */
	protected void waitingFor() {
		Env.getDataService().ready();
	}

	/** F1, the one function key the page handles, goes to onActionKey; the others are the menus' accelerators. */
	private void bindActionKeys() {
		final int keyCode = KeyEvent.VK_F1;
		String name = "actionKey" + keyCode;
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(keyCode, 0), name);
		getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isDead()) {
					onActionKey(keyCode);
				}
			}
		});
	}

	private void renderWithData() {
		if (isDead()) {
			return;
		}
		Log.config("Render with data " + vodel, "control.flow");
		S.setInRender(true);
		try {
			doRenderWithData();
			bar.doRenderWithData();
		} finally {
			S.setInRender(false);
			setCursor(null);
		}
		S.refresh();
		if (vodel.onRender != null) {
			vodel.onRender.run();
		}
		if (vodel.errorOnLoad) {
			Log.config("Skipping wizard as " + vodel + " did not load", "control.flow");
			return;
		}
		doWizard();
	}

	private void stopTimers() {
		for (Timer timer : timers) {
			timer.stop();
		}
	}
}
