package eye.swing;

import com.jidesoft.docking.ContainerContainer;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.DockContext;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.FrameContainer;
import com.jidesoft.docking.PopupMenuCustomizer;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideTabbedPane;

import eye.client.service.stock.HelpService;
import eye.page.stock.LoginPage;
import eye.service.AuthService;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.concurrent.Callable;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolTip;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Docking tabs.
 * 
 */
// **************************************************************************
public class Docker {

	public static final boolean ENABLE_UNEQUAL_SIZES = true;
	public static boolean supressAutoAdjust;

	// ==========================================================================
	/**
	 * Enhanced version of ContainerContainer that moves its divider when a
	 * result tab or an editor tab is selected.
	 */
	// **************************************************************************
	public static final class EyeContainerContainer extends ContainerContainer implements ActionListener {
		Timer swingTimer;
		String mode;
		double editorSplit;
		int start;
		private EyeDock resultDock;

		public EyeContainerContainer(DockingManager manager) {
			super(manager);
			setProportionalLayout(true);
		}

		/**
		 * Timer tick: once the mouse is well inside the result dock, shrink
		 * the editor area and stop the timer.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (resultDock == null) {
				swingTimer.stop();
				return;
			}
			Point mousePosition = resultDock.getMousePosition();
			// The zoom waits until the pointer is at least 60 pixels inside the result dock. The
			// timer polls every 100 ms until then, and keeps running until this branch or the next
			// maybeAdjustTabs call stops it.
			if (mousePosition != null && mousePosition.y >= 60) {
				mode = "result";
				editorSplit = getDividerLocation(0);
				int set = Sizes.scale(120);
				setDividerLocation(getDividerAt(0), set);
				swingTimer.stop();
				return;
			}
		}

		/**
		 * Called when a tab is selected
		 * 
		 * @param d
		 */
		public void maybeAdjustTabs(EyeDock d) {
			if (swingTimer != null) {
				swingTimer.stop();
			}
			// Nothing is adjusted before the root exists or for docks that opt out of zoom.
			if (S.root == null || d.supressZoom) {
				return;
			}
			if (d.type.isResult()) {
				if (mode == "result") {
					return;// already maximized
				}
				startTimer(d);
			} else {
				// A null mode means no result zoom has happened yet, so there is no saved split to
				// restore.
				if (mode == "editor" || mode == null) {
					return;// nothing to do
				}
				mode = "editor";
				setDividerLocation(0, (int) editorSplit);
			}
		}

		protected void startTimer(EyeDock d) {
			if (swingTimer == null) {
				// One timer is created lazily, registered with the root and reused for later
				// result selections.
				swingTimer = new javax.swing.Timer(100, this);
				S.root.addTimer(swingTimer);
			}
			resultDock = d;
			swingTimer.start();
		}
	}

	private final class EyeDockingManager extends DefaultDockingManager {

		private EyeDockingManager(RootPaneContainer jFrame, Container contentContainer, PageView view) {
			super(jFrame, contentContainer);
		}

		@Override
		public ContainerContainer createContainerContainer() {
			// tabPanels always refers to the most recently created container container.
			tabPanels = new EyeContainerContainer(this);
			return tabPanels;
		}

		@Override
		public FrameContainer createFrameContainer() {
			final FrameContainer tabbedPane = new EyeFrameContainer(this);
			tabbedPane.addChangeListener(event -> {
				if (tabbedPane.getSelectedFrame() instanceof EyeDock) {
					onChangeFrame((EyeDock) tabbedPane.getSelectedFrame());
				}
			});
			customizeFrameContainer(tabbedPane);
			return tabbedPane;
		}

		@Override
		public void showFrame(String name) {
			super.showFrame(name);
			// Missing names are reported rather than thrown. onChangeFrame runs only for frames
			// that exist.
			EyeDock frame = (EyeDock) mgr.getFrame(name);
			if (frame == null) {
				SwingRenderingService.get().report(name + " does not exist");
				return;
			}
			onChangeFrame(frame);
		}

		private void editorTab(final FrameContainer tabbedPane) {
			tabbedPane.setTabInsets(new Insets(3, 15, 3, 10));
			tabbedPane.setTabResizeMode(0);
			tabbedPane.setTabShape(4);
			tabbedPane.setOpaque(false);
			tabbedPane.setFont(Styles.Fonts.normal);
			tabbedPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {
				@Override
				public Color getBackgroundAt(int index) {
					int sel = tabbedPane.getSelectedIndex();
					if (sel == index) {
						return Color.decode("#39698a");
					}
					return (ColorService.controlBody);
				}

				@Override
				public Color getForegroundAt(int index) {
					int sel = tabbedPane.getSelectedIndex();
					if (sel == index) {
						return Color.white;
					}
					return (Color.black);
				}

				@Override
				public float getGradientRatio(int index) {
					return 0.7f;
				}
			});
		}

		private void resultsTab(final FrameContainer tabbedPane) {
			tabbedPane.setTabInsets(new Insets(0, 4, 0, 4));
			tabbedPane.setTabResizeMode(2);
			tabbedPane.setSelectedTabFont(Styles.Fonts.selectedTab);
			tabbedPane.setFont(Styles.Fonts.normal);
			tabbedPane.setTabShape(4);
			tabbedPane.setForeground(Color.black);
			tabbedPane.setOpaque(false);
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// No tab reconfiguration happens while the application is being torn down.
					if (S.killing) {
						return;
					}
					final EyeDock dock = (EyeDock) tabbedPane.getSelectedFrame();
					if (dock != null)
						new LazyAction() {
							@Override
							public void run() {
								configureTabs(dock);
							}
						};
				}

				private void configureTabs(EyeDock dock) {
					// Selecting the Tools tab leaves the other tabs' configuration unchanged.
					if (dock.getKey().equals("Tools")) {
						return;
					}
					for (int i = 0; i < tabbedPane.getTabCount(); i++) {
						EyeDock d = (EyeDock) tabbedPane.getComponentAt(i);
						d.configure(dock);
					}
				}
			});

			tabbedPane.setTabColorProvider(new JideTabbedPane.ColorProvider() {
				@Override
				public Color getBackgroundAt(int index) {
					int sel = tabbedPane.getSelectedIndex();
					if (sel == index) {
						// Besides choosing a colour, this swaps the tab icon: 24x24 when selected,
						// 20x20 otherwise. An unselected tab with no iconUrl keeps whatever icon
						// it already has.
						EyeDock dock = (EyeDock) tabbedPane.getFrame(index);
						if (dock.iconUrl != null) {
							ImageIcon icon = ImageUtil.getScaledIcon(dock.iconUrl, 24, 24);
							dock.setFrameIcon(icon);
						} else {
							dock.setFrameIcon(null);
						}
						return Color.white;

					}
					EyeDock dock = (EyeDock) tabbedPane.getFrame(index);
					if (dock.iconUrl != null) {
						ImageIcon icon = ImageUtil.getScaledIcon(dock.iconUrl, 20, 20);
						dock.setFrameIcon(icon);
					}
					return ColorService.controlBody;
				}

				@Override
				public Color getForegroundAt(int index) {
					int sel = tabbedPane.getSelectedIndex();
					if (sel == index) {
						return Color.black;
					}
					return ColorService.offblack;
				}

				@Override
				public float getGradientRatio(int index) {
					return 1.0f;
				}
			});
		}

		private class EyeFrameContainer extends FrameContainer {
			Boolean resultTab;

			private EyeFrameContainer(DockingManager dockingManager) {
				super(dockingManager);
			}

			/**
			 * Style the container based on the title of the frame being
			 * added: tools, results and portfolio frames get the result tab
			 * style, overview and welcome frames the editor tab style.
			 */
			@Override
			public void addTab(DockableFrame frame) {
				// The match is a case-insensitive substring test on the title, so a title such as
				// "Results 2" also counts as a result tab.
				String name1 = frame.getTitle().toLowerCase();
				if (name1.contains("tools") || name1.contains("results") || name1.contains("portfolio")) {
					// Each container gets result styling only once. The first result container
					// created becomes bottom.
					if (resultTab != Boolean.TRUE) {
						resultTab = Boolean.TRUE;
						resultsTab(this);
						if (bottom == null) {
							bottom = this;
						}
					}
				} else if (name1.contains("overview") || name1.contains("welcome")) {
					// Only the first overview or welcome container is styled and stored as top.
					// Later ones keep the default tab style.
					if (top == null) {
						top = this;
						editorTab(this);
					}
				}
				super.addTab(frame);
			}

			/**
			 * Allow clicking on tooltips. We simply redirect the event to the
			 * tab under the tooltip, and make the tab 'try' to focus.
			 */
			@Override
			public JToolTip createToolTip() {
				JToolTip createToolTip = super.createToolTip();
				createToolTip.addMouseListener(new IgnoreTooltipForClickListener());
				return createToolTip;
			}

			private final class IgnoreTooltipForClickListener implements MouseListener {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The click arrives in tooltip coordinates, so it is converted to this
					// container before the tab lookup and redispatch.
					MouseEvent e1 = SwingUtilities.convertMouseEvent(((Component) e.getSource()), e, EyeFrameContainer.this);
					int altIndex = getTabAtLocation(e1.getX(), e1.getY());
					dispatchEvent(e1);
					// getTabAtLocation returns -1 when no tab lies under the click.
					if (altIndex > -1) {
						DockableFrame frame = getFrame(altIndex);
						S.docker.showFrame((EyeDock) frame);
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mousePressed(MouseEvent e) {
				}

				@Override
				public void mouseReleased(MouseEvent e) {
				}
			}
		}
	}

	private static final class EyePopupMenuCustomizer implements PopupMenuCustomizer {
		@Override
		public void customizePopupMenu(final JPopupMenu popup, DockingManager dockingManager, DockableFrame frame, boolean bln) {
			if (frame instanceof EyeDock) {
				final EyeDock dock = (EyeDock) frame;
				S.root.customizePopupMenu(popup, dock);
			}
		}
	}

	private static final class HideToolTip extends DockableFrameAdapter {
		@Override
		public void dockableFrameAutohideShowing(DockableFrameEvent e) {
			S.resetContextMenu();
			if (S.tip != null) {
				S.tip.hide();
			}
		}
	};

	private EyeBorderPanel panel;

	public final DefaultDockingManager mgr;

	private String perspective = "/";

	public AlertPanel alertPanel;

	public Callable<JComponent> topTrailing;

	public String name;

	public int numResultsDocks;

	int westIndex, eastIndex;

	public boolean clearing;

	private HelpBrowser help, miniHelp;

	public EyeDock current;

	private EyeDock mousedOver;

	public ContainerContainer tabPanels;

	public EyeDock alertFrame;

	public FrameContainer top, bottom;// containers styled as editor tabs (top)
										// and as result tabs (bottom)

	/**
	 * We attach to a given page view.
	 * 
	 * @param view
	 */
	public Docker(PageView view) {
		this(view, S.getAlertPanel());
	}

	private Docker(PageView view, AlertPanel panel) {
		alertPanel = panel;
		name = view.vodel.getLabel(); // for debugging
		this.panel = new EyeBorderPanel();
		view.add(this.panel, BorderLayout.CENTER);

		// The field is static, so the value read by the most recently built docker applies to
		// every docker.
		Docker.supressAutoAdjust = SwingRenderingService.get().isSupressAutoAdjust();
		mgr = new EyeDockingManager(S.frame, this.panel, view);
		mgr.setPopupMenuCustomizer(new EyePopupMenuCustomizer());
		mgr.setInitSplitPriority(1);
		mgr.beginLoadLayoutData();
		mgr.setShowWorkspace(false);// workspace is a center dock, we use this
									// for easy dock-to-center operations.
		mgr.setUseGlassPaneEnabled(false);
		mgr.setCrossDraggingAllowed(false);
		mgr.setPreserveStateOnDragging(true);
		mgr.setContinuousLayout(false);
		mgr.setSteps(1);
		mgr.setSideDockAllowed(true);// allow them to drop frames on the west/east panels.
		mgr.setSidebarRollover(true);
		mgr.setInitDelay(200);
		mgr.setAutohidable(true);
		mgr.setHideFloatingFramesWhenDeactivate(true);
		mgr.setHideNewlyAddedFrames(false);
		mgr.setHideFloatingFramesWhenDeactivate(true);
		mgr.setHideFloatingFramesOnSwitchOutOfApplication(true);
		mgr.setNestedFloatingAllowed(false);
		mgr.setRearrangable(true);

		mgr.setTabDockAllowed(true);// whether they can tab 2 floating frames together

		mgr.addDockableFrameListener(new HideToolTip());

		// This is a static setting and affects every docking manager, not only this one.
		DefaultDockingManager.setExclusive(true);
		createContentPanel();

		// The login page has a docker but no side alert panel.
		if (!(Env.getPage() instanceof LoginPage)) {
			alertPanel.show(this);// every page has a docker, but only authenticated ones have a side panel.
		}
	}

	/**
	 * Dock a new dockable frame to the 'center' (workspace) location.
	 */
	public EyeDock center(String name, String iconUrl, JComponent component) {
		// The constructor turns the workspace off. It is turned on only once a center frame is
		// added.
		mgr.setShowWorkspace(true);
		EyeDock frame = createDockableFrame(name, iconUrl, component);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(16);
		frame.getContext().setInitIndex(0);
		dockedFrame(frame);
		return frame;
	}

	/**
	 * debugging utility
	 */
	public void debug() {
	}

	public void destroy(String key) {
		EyeDock frame = (EyeDock) mgr.getFrame(key);
		if (frame != null) {
			mgr.removeFrame(key);
			frame.dispose();
		}
	}

	/**
	 * Force focus on one of the adjacent frames.
	 */
	public void focusOnNext(boolean next) {
		EyeDock d = getNextFrame(next);
		showFrame(d);
	}

	public EyeDock getActiveFrame() {
		if (current == null) {
			// The active frame is looked up only when no current frame is cached. showFrame and
			// onChangeFrame keep the cache up to date.
			current = (EyeDock) mgr.getFrame(mgr.getActiveFrameKey());
		}
		return current;
	}

	public EyeDock getNextFrame(boolean ahead) {
		String name1 = getActiveFrame().getKey();
		if (ahead) {
			return (EyeDock) S.docker.mgr.getFrame(mgr.getNextFrame(name1));
		} else {
			return (EyeDock) S.docker.mgr.getFrame(mgr.getPreviousFrame(name1));
		}
	}

	/**
	 * Get the current schema tied to the docker. can be null.
	 */
	public Vodel getVodel() {
		// This returns the vodel of the first showing frame, in visible-key order, that has one.
		for (String name : mgr.getAllVisibleFrameKeys()) {
			Object f = mgr.getFrame(name);
			if (f instanceof EyeDock) {
				EyeDock dock = (EyeDock) f;
				if (dock.isShowing() && dock.vodel != null) {
					return dock.vodel;
				}
			}
		}
		return null;
	}

	public void hideAlert() {
		alertPanel.hideAlert();
	}

	public void hideAutohideFrame() {
		mgr.stopShowingAutohideFrameImmediately();
	}

	public void hideFrame(String name) {
		mgr.hideFrame(name);
	}

	public boolean isReady() {
		return S.root != null && S.root.vodel != null && S.root.vodel.isRendered() && !clearing;// AND
																								// rendered.
	}

	public boolean isShowing(String key) {
		return mgr.getFrame(key) != null;
	}

	public boolean isShowing(EyeDock.Type pls) {
		for (String key : mgr.getAllVisibleFrameKeys()) {
			EyeDock frame = (EyeDock) mgr.getFrame(key);
			if (frame.getResultType() == pls && frame.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tear down the docker, releasing its frames and widgets.
	 */
	public void kill() {
		// Does nothing when there is no root.
		if (S.root == null) {
			return;
		}
		Log.config("Killing Docker", "memory");
		// Setting clearing first makes isReady false, so tab changes caused by removing frames
		// below do not reach onTabSwitch.
		clearing = true;
		if ( Vodel.CLEAN_MEMORY) {
			for (String f : mgr.getAllFrames()) {
				EyeDock frame = (EyeDock) mgr.getFrame(f);
				// Autohidable frames, the west side panels, are not killed here. They go only
				// through removeAllFrames.
				if (frame.isAutohidable()) {
					continue;
				}
				frame.kill();
			}
		}
		// Undo edits, frames and extra contexts are released before the manager is disposed.
		mgr.discardAllUndoEdits();
		mgr.removeAllFrames();
		mgr.removeExtraContexts();

		SwingRenderingService.killWidget(panel);
		alertPanel.hideAlert();
		mgr.dispose();

		S.refresh();
		panel.removeAll();
		panel = null;
		// After this point report and hideAlert cannot be used, because alertPanel is cleared
		// below.
		S.docker = null;
		// Focus moves to the main frame and the global owner is then cleared, so no disposed
		// component keeps keyboard focus.
		S.frame.requestFocus();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();

		alertPanel = null;
		panel = null;
		topTrailing = null;
		help = miniHelp = null;
		current = null;
	}

	public void maybeAdjustTabs(EyeDock d) {
		if (supressAutoAdjust) {
			return;
		}
		// A frame's parent is its frame container, whose parent is the container that owns the
		// split dividers.
		Object container = d.getParent().getParent();
		if (container instanceof EyeContainerContainer) {
			((EyeContainerContainer) container).maybeAdjustTabs(d);
		}
	}

	/**
	 * Hide the docker, but don't kill it.
	 */
	public void mothball() {
		// mothball keeps frames and the alert panel, so restore can bring the docker back as it
		// was.
		panel.setVisible(false);
		mgr.setActive(false);
		mgr.setFloatingFramesVisible(false);
		S.docker = null;
	}

	/**
	 * Move this dock to the last spot in the tab list.
	 */
	public void moveToEnd(EyeDock frame) {
		S.docker.removeFrame(frame, false);
		// A fresh context discards the old position, so the init side and index below decide where
		// the frame is re-added.
		frame.setContext(new DockContext());
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(2);
		frame.getContext().setInitIndex(1);
		mgr.addFrame(frame);
	}

	/**
	 * Dock a new dockable panel at the north location. In this case, the
	 * location is relative to the workspace panel, NOT to the dock as a whole.
	 * 
	 * @param name
	 * @param iconUrl
	 */
	public EyeDock north(String name, String iconUrl) {
		return north(name, iconUrl, (JComponent) null);
	}

	public EyeDock north(String key, String iconUrl, JComponent component) {
		if (component != null) {
			// North content never takes focus, and the frame is created with lazy set to false.
			component.setFocusable(false);
		}
		EyeDock frame = createDockableFrame(key, iconUrl, component, false);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(1);
		frame.getContext().setInitIndex(0);
		dockedFrame(frame);
		return frame;
	}

	/**
	 * Dock a new dockable panel at the north location. In this case, the
	 * location is relative to the workspace panel, NOT to the dock as a whole.
	 * The content is supplied later by the runnable.
	 * 
	 * @param key
	 * @param runnable
	 */
	public EyeDock north(String key, String iconUrl, Runnable runnable) {
		EyeDock frame = createDockableFrame(key, iconUrl, null);
		frame.setDelayedContent(runnable);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(1);
		frame.getContext().setInitIndex(0);
		dockedFrame(frame);
		return frame;
	}

	public void removeFrame(EyeDock dock, boolean preserveState) {
		mgr.removeFrame(dock.getKey(), preserveState);
		assert mgr.getFrame(dock.getKey()) == null;
	}

	public void report(Throwable e) {
		// The loop stops at the first cause that is not an Interupt. That cause is null when the
		// chain ends in an Interupt.
		while (e instanceof Interupt) {
			e = e.getCause();
		}
		alertPanel.addAlert(e);
	}

	public void resetToDefault() {
		mgr.resetToDefault();
		// The trailing component is attached again after the reset rebuilds the layout.
		configureTrailing();
	}

	/**
	 * Unhide the docker, making it visible, active.
	 */
	public void restore() {
		panel.setVisible(true);
		S.docker = this;
		mgr.setActive(true);
		mgr.setFloatingFramesVisible(true);
		alertPanel.restore(this);
	}

	public void revalidate() {
		panel.revalidate();
	}

	public void save() {
		String key = getPrefKey();
		// The key is "Docker/" + page type + perspective + user name, with no separator before the
		// user name. For type T, perspective "charts" and user u1 this gives "Docker/T/chartsu1";
		// with the default perspective "/" it gives "Docker/T/u1".
		mgr.saveLayoutDataAs(key);
	}

	public void setFrameAvailable(String name) {
		mgr.setFrameAvailable(name);
	}

	/**
	 * Make every frame available or unavailable. Lazy panels are not
	 * initialised while frames are being made unavailable.
	 * 
	 * @param available
	 */
	public void setFramesAvailable(boolean available) {
		for (String key : mgr.getAllFrameNames()) {
			if (available) {
				mgr.setFrameAvailable(key);
			} else {
				// Lazy panels are kept from initialising only for the duration of each
				// setFrameUnavailable call.
				LazyPanel.doNotInit = true;
				mgr.setFrameUnavailable(key);
				LazyPanel.doNotInit = false;
			}
		}
	}

	public void setFrameUnavailable(String f2) {
		mgr.setFrameUnavailable(f2);
	}

	/**
	 * Kind of like hover: notify the dock the mouse has moved onto it.
	 * 
	 * @param dock
	 */
	public void setMousedOver(EyeDock dock) {
		// Repeat or null notifications are ignored. The new dock receives the previously hovered
		// dock, which is null the first time.
		if (mousedOver == dock || dock == null) {
			return;
		}
		dock.doMouseEnter(mousedOver);
		mousedOver = dock;
	}

	/**
	 * This key is the other key used to control 'which layout is used' apart
	 * from the page name.
	 * 
	 * @param name
	 */
	public void setPersective(String name) {
		// A leading slash is added so the perspective joins the page type in the preference key.
		perspective = "/" + name;
	}

	public void setTrailing(Callable<JComponent> create) {
		topTrailing = create;
		configureTrailing();
	}

	public void showFrame(EyeDock resultDock) {
		showFrame(resultDock.getKey());
	}

	public void showFrame(String key) {
		// Must be called on the event dispatch thread.
		assert SwingUtilities.isEventDispatchThread();
		Log.config("Show frame " + key, "nav");
		DockableFrame frame = mgr.getFrame(key);

		// With assertions off, a missing key logs a warning that lists the known frame names, and
		// nothing is shown.
		assert frame != null : key + " is not currently a frame";
		if (frame == null) {
			Log.warning(new IllegalStateException("Could not show " + key + " tab. Tabs are " + mgr.getAllFrameNames()));
			return;
		}
		mgr.showFrame(key, true);
		if (frame instanceof EyeDock) {
			// current is updated only for EyeDock frames.
			current = (EyeDock) frame;
		}
	}

	public void showHelp() {
		showHelp(getActiveFrame());
	}

	/**
	 * Show help for the dock. Can be null.
	 * 
	 * @param d
	 */
	public void showHelp(EyeDock d) {
		// A null dock reopens the last full help browser, if one was ever shown.
		if (d == null) {
			if (help != null) {
				help.showPopup();
			} else {
				// this shouldn't really happen.
				Log.info("Showing help with null dock, why?");
			}
		} else {
			String key = d.getHelpKey();
			showHelp(key);
		}
	}

	public final void showHelp(String key) {
		if (key == null) {
			// A null key is passed on to getHelpUrl and shown in the full help browser rather than
			// the mini one.
			showUrl(HelpService.get().getHelpUrl(key));// blank
		} else {
			miniHelp = new HelpBrowser(HelpService.get().getHelpUrl(key));
			miniHelp.showPopup();
		}
	}

	public final void showUrl(String url) {
		help = new HelpBrowser(url);
		help.showPopup();
	}

	/**
	 * Dock a new dockable panel at the south location. In this case, the
	 * location is relative to the workspace panel, NOT to the dock as a whole.
	 * 
	 * @param name
	 * @param iconUrl
	 */
	public EyeDock south(String name, String iconUrl) {
		return south(name, iconUrl, (JComponent) null);
	}

	public EyeDock south(String key, String iconUrl, JComponent component) {
		EyeDock frame = createDockableFrame(key, iconUrl, component);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(2);
		frame.getContext().setInitIndex(1);
		dockedFrame(frame);
		return frame;
	}

	/**
	 * Dock a new dockable panel at the south location. In this case, the
	 * location is relative to the workspace panel, NOT to the dock as a whole.
	 * The content is supplied later by the runnable.
	 * 
	 * @param key
	 * @param runnable
	 */
	public EyeDock south(String key, String iconUrl, Runnable runnable) {
		EyeDock frame = createDockableFrame(key, iconUrl, null);
		frame.setDelayedContent(runnable);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(2);
		frame.getContext().setInitIndex(1);
		dockedFrame(frame);
		return frame;
	}

	/**
	 * Dock a new autohidden dockable frame to the west location.
	 * 
	 * @param name
	 * @param iconUrl
	 * @param view
	 * @param width
	 */
	public EyeDock west(String name, String iconUrl, JComponent view, int width) {
		EyeDock frame = createDockableFrame(name, iconUrl, view, true);
		frame.includedInExport = false;
		frame.setInitIndex(westIndex);
		// West frames get init indices 0, 20, 40 and so on in call order.
		westIndex += 20;// spread out the init indices of west frames
		frame.getContext().setInitSide(8);
		frame.getContext().setInitMode(2);
		// The autohide width is applied both before and after addFrame. Keep both places in step
		// when changing it.
		frame.setAutohideWidth(width);
		frame.getContext().setAutohideWidth(width);
		mgr.addFrame(frame);

		// The autohide and floating settings are applied after the frame has been added to the
		// manager.
		frame.setAutohideWidth(width);
		frame.getContext().setAutohideWidth(width);
		frame.setAutohidable(true);
		frame.setDockable(false);
		frame.setShowTitleBar(true);
		frame.setAlwaysStayInGroup(true);
		frame.setFloatable(false);
		return frame;
	}

	/**
	 * Apply the common settings for docked frames and add the frame to the
	 * manager.
	 * 
	 * @param frame
	 */
	protected void dockedFrame(EyeDock frame) {
		// Docked frames have no title bar and can neither float nor autohide.
		frame.setShowTitleBar(false);

		frame.setAlwaysStayInGroup(true);
		frame.setAutohidable(false);
		frame.setFloatable(false);

		mgr.addFrame(frame);
	}

	private void configureTrailing() {
		if (topTrailing == null) {
			return;
		}
		try {
			JComponent c = topTrailing.call();
			// The trailing component goes on the container holding the first frame. Any exception
			// from the callable or the lookup is sent to report.
			DockableFrame x = mgr.getFrame(mgr.getFirstFrameKey());
			FrameContainer cc = (FrameContainer) x.getParent();
			cc.setTabTrailingComponent(c);
		} catch (Exception e) {
			report(e);
		}
	}

	private void createContentPanel() {
		panel.setFocusable(false);
		panel.setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, Sizes.PAGE_HEIGHT));
	}

	private EyeDock createDockableFrame(String key, String iconUrl, JComponent component) {
		return createDockableFrame(key, iconUrl, component, true);
	}

	/**
	 * All dockable frames should call this method so that we can apply per app
	 * decisions uniformly to all docked frames.
	 * 
	 * @param component
	 */
	private EyeDock createDockableFrame(final String key, String iconUrl, JComponent component, boolean lazy) {
		if (component == null) {
			// add a temporary, 'loading' icon.
			if (Env.getPage().isNewRecord()) {
				component = new EyePanel();
			} else {
				component = new EyePanel(new JLabel(ImageUtil.getIcon("loading.gif")), new BorderLayout());
			}
		} else {
			component.setFocusable(false);
		}
		assert key != null;
		EyeDock dock = new EyeDock(key, iconUrl, component, lazy);
		return dock;
	}

	private String getPrefKey() {
		AuthService auth = AuthService.get();
		// unique per user, pageType, and perspective.
		return "Docker/" + Env.getPage().getType() + perspective + auth.getUserName();
	}

	/**
	 * This callback tells us when a frame is shown.
	 * 
	 * @param d
	 */
	private void onChangeFrame(EyeDock d) {
		// Both the frame container's change listener and showFrame call this. The current != d
		// check makes the tab switch fire once per change, and isReady keeps it from firing while
		// the docker is clearing or before the root is rendered.
		if (isReady() && current != d) {
			S.root.onTabSwitch(current, d);
			current = d;
			// activate the new frame's default listener, if any
			if (d.getDefaultListener() != null) {
				// The default listener is activated with a null event.
				d.getDefaultListener().dockableFrameActivated(null);
			}
		}
	}

}
