/*
 * Wraps supplied content in a scrolling panel inside a dockable frame, and can defer installing
 * that content until the frame is first activated, shown or auto-hide-shown while the docker is
 * ready. The constructor builds a scroll pane around a wrapper panel. The overridden
 * setContentPane then either puts the component into the wrapper or, while delayRender is set and
 * the wrapper is empty, registers a one-shot listener that calls init. configureTitle classifies
 * the frame into a Type from its title, builds an HTML tab title and a translucent tab color, and
 * counts result docks on the shared docker. configure later switches each result tab between that
 * full title and a colored blank short tab. Screenshots go through an optional ScreenShotter and
 * otherwise fall back to the wrapper.
 */
package eye.swing;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import eye.service.ServiceEnv;
import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jdesktop.swingx.color.ColorUtil;
import org.jsoup.Jsoup;

// TODO: eliminate setContentPane by forcing results to be wrapped
public class EyeDock extends DockableFrame {

	/**
	 * Tab color for Positions docks; passed to Color.decode, so it must stay in "#RRGGBB" form.
	 */
	private static final String POSITION_Color = "#58911C";

	/* The first time this component is shown, the content pane will be created. */
	public boolean delayRender = true;

	/**
	 * Restored as the tooltip whenever the full tab title is shown.
	 */
	private String helpText;

	public String iconUrl;

	public Vodel vodel;

	/**
	 * Last component handed to setContentPane, kept even while rendering is deferred so init can
	 * install it later.
	 */
	private JComponent target;

	/**
	 * Run once by init while delayRender is set; init clears delayRender before running it.
	 */
	private Runnable delayedContent;

	public Type type;

	private ScreenShotter screenshotter;

	public JScrollPane pane;

	public Object view;

	public boolean supressZoom;

	private DockableFrameListener defaultListener;

	public boolean dirty;

	/* For results ONLY... by default */
	public boolean includedInExport = true;

	public Callable<JComponent> defaultFocus;

	private EyePanel wrapper;

	/**
	 * Translucent tab background used by the short title; while null, configure leaves the title
	 * alone because useFullTitle(boolean) returns early. emitTitle sets it for Results, Backtest
	 * and Positions titles, while Explorer, Messages and editor titles leave it null.
	 */
	Color shortColor;

	/**
	 * Full, possibly HTML, tab title built by configureTitle; shown again by useFullTitle and
	 * moved into the tooltip by useShortTitle.
	 */
	private String orig;

	private static ImageIcon getIcon(final String iconUrl) {
		// Without a URL the frame is built with no icon.
		if (iconUrl != null)
			return ImageUtil.getScaledIcon(iconUrl, 20, 20);
		return null;
	}

	/**
	 * Order matters here: wrapper and pane must exist before the final setContentPane(c), because
	 * the override adds content into wrapper or reads its child count.
	 */
	protected EyeDock(final String title, String iconUrl, final JComponent c, final boolean delayContent) {
		super(title, getIcon(iconUrl));
		this.configureTitle(title);
		this.iconUrl = iconUrl;

		getContentPane().setLayout(new BorderLayout());
		this.delayRender = delayContent;
		setHidable(false);
		wrapper = new EyePanel(new BorderLayout());
		wrapper.setName(title);

		pane = new JScrollPane(wrapper);
		pane.setFocusable(false);

		// With horizontal scrolling disabled, content is laid out to the viewport width.
		final int horiz = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;

		pane.setHorizontalScrollBarPolicy(horiz);
		setOpaque(true);

		pane.getVerticalScrollBar().setUnitIncrement(14); // speed up scrolling
		setCursor(null); // no wait cursor here
		// Calls the superclass directly so the scroll pane becomes the real content pane; the
		// override would instead place it inside wrapper.
		super.setContentPane(pane);

		// HelpButton reads the help key once, here, so later changes to vodel do not change which
		// help it opens.
		final AbstractAction act = new HelpButton(this);
		act.putValue("icon", Styles.Images.info);
		act.putValue(Action.SMALL_ICON, Styles.Images.info);
		act.putValue(Action.SHORT_DESCRIPTION, "Help");
		// TODO: probably don't want to show the X close button on editor -- this
		// DUPLICATES the help icon
		addAdditionalButtonActions(act);

		setContentPane(c);
		setFocusable(false);
	}

	public static EyeDock getDockFor(Component c) {
		// The component itself is tested first; the walk stops at a component with no parent, and
		// the method returns null when no EyeDock is found. c must not be null.
		for (; c.getParent() != null; c = c.getParent()) {
			if (c instanceof EyeDock)
				return (EyeDock) c;
		}
		return null;
	}

	public final void callScreenshot(boolean wantsClipboard) {
		// The screenshot file name comes from the dock key in normalized form.
		final String shortName = StringUtil.javaNormalForm(this.getKey());
		final File file = SwingRenderingService.get().createScreenshotFileFor(shortName);
		callScreenshot(file, wantsClipboard);
	}

	public final boolean callScreenshot(File file, boolean wantsClipboard) {
		// A null layer means the whole screenshot component is captured.
		return callScreenshot(null, file, wantsClipboard);
	}

	/**
	 * Show old positions or new?
	 */
	public void configure(EyeDock lastFocused) {
		// Three cases. A Positions dock whose content is still deferred keeps its full title when
		// the last focused dock is a Backtest. With more than six result docks, the full title
		// shows only when nothing was focused or the last focused dock has the same type.
		// Otherwise the title is full. Example: with 7 result docks, a Screener dock whose last
		// focused dock is a Backtest gets the short title.
		final String key = getKey();

		boolean deactivatePositions = key.equals("Positions") && (target instanceof LazyPanel || delayRender);
		if (deactivatePositions && lastFocused != null && lastFocused.type == Type.Backtest) {
			useFullTitle(true);
			return;
		} else if (S.docker.numResultsDocks > 6) {
			boolean types = lastFocused == null || lastFocused.type == this.type;
			useFullTitle(types);
		} else {
			useFullTitle(true);
			return;
		}

	}

	/**
	 * Test order matters: "Backtest " is checked before the bare "Backtest" prefix, and exact
	 * "Positions" before other "Positions" prefixes. Every branch except Explorer, Messages and
	 * the editor fallback increments numResultsDocks. Explorer and Messages leave type null.
	 */
	public void configureTitle(String title) {
		String s;
		if (title.startsWith("Results ")) {
			s = emitTitle(title, "Results ", ColorService.scoredOnColor, "Results");

			this.type = Type.Screener;
			S.docker.numResultsDocks++;
		} else if (title.equals("Results")) {
			// A bare "Results" gets the fixed body "Results Map"; emitTitle strips "Results " and
			// leaves "Map".
			s = emitTitle("Results Map", "Results ", ColorService.scoredOnColor, "Results");
			this.type = Type.Screener;
			shortColor = ColorUtil.setAlpha(Color.decode(ColorService.scoredOnColor), 30);
			S.docker.numResultsDocks++;
		} else if (title.startsWith("Backtest ")) {
			s = emitTitle(title, "Backtest ", ColorService.filteredOnColor, "Backtest");
			this.type = Type.Backtest;
			S.docker.numResultsDocks++;
		} else if (title.startsWith("Backtest")) {
			// Any title starting with "Backtest" but not "Backtest " gets the fixed body "Graph".
			s = emitTitle("Backtest Graph", "Backtest ", ColorService.filteredOnColor, "Backtest");
			this.type = Type.Backtest;
			shortColor = ColorUtil.setAlpha(Color.decode(ColorService.filteredOnColor), 30);
			S.docker.numResultsDocks++;
		} else if (title.equals("Positions")) {
			s = emitTitle("Positions Map", "Positions ", POSITION_Color, "Positions");
			shortColor = ColorUtil.setAlpha(Color.decode(POSITION_Color), 30);
			this.type = Type.Positions;
			S.docker.numResultsDocks++;
		} else if (title.startsWith("Positions")) {
			s = emitTitle(title, "Positions ", POSITION_Color, "Positions");
			this.type = Type.Positions;
			shortColor = ColorUtil.setAlpha(Color.decode(POSITION_Color), 30);
			S.docker.numResultsDocks++;
		} else if (title.equals("Explorer") || title.equals("Messages")) {
			s = title;
		} else {
			this.type = Type.Editor;
			s = title;
		}

		this.orig = s;
		// getFullTitleText and the short tooltip both depend on this non-empty title.
		assert StringUtil.hasContent(orig);

		try {
			super.setTabTitle(s);
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
		}
	}

	public void doMouseEnter(EyeDock before) {
		S.docker.maybeAdjustTabs(this);
	}

	public void focusOnDefault() {
		Log.config(() -> {
			return "Eye Dock " + this + " Focus gained with default focus: " + getDefaultFocusComponent()
					+ " is allow focus:" + S.isAllowFocus();
		}, "focus");

		// Nothing happens while focus is disallowed. The defaultFocus supplier takes priority, and
		// a null result from it requests no focus. Its checked exceptions are rethrown wrapped.
		if (S.isAllowFocus()) {
			if (defaultFocus != null) {
				try {
					JComponent defaultF = defaultFocus.call();
					if (defaultF != null)
						defaultF.requestFocus();
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			} else if (getDefaultFocusComponent() instanceof JComponent) {
				((JComponent) getDefaultFocusComponent()).requestFocus();
			}
		}
	}

	public JComponent getContent() {
		// The wrapper holds at most one child, the installed content, so this is null while
		// content is still deferred.
		if (wrapper == null || wrapper.getComponentCount() == 0)
			return null;
		return (JComponent) (wrapper.getComponent(0));
	}

	public DockableFrameListener getDefaultListener() {
		return defaultListener;
	}

	public Runnable getDelayedContent() {
		return delayedContent;
	}

	public String getFullTitle() {
		return this.orig;
	}

	/**
	 * With markup stripped
	 */
	public String getFullTitleText() {
		// For an emitTitle result this yields the type label followed by the body text, with the
		// markup removed.
		return Jsoup.parse(orig).text();
	}

	// TODO: handle <>... removing html tags...
	public String getHelpKey() {
		String key;
		// A root term whose op is VAR_ROOT uses the "Editor" help entry instead of the dock key.
		if (vodel instanceof RootTermVodel && ((RootTermVodel) vodel).op == Ops.VAR_ROOT)
			key = "Editor";
		else
			key = this.getKey();
		return key;
	}

	// TODO: walk up / down for vodels
	public Type getResultType() {
		// Positions docks report Backtest, consistent with Type.isBacktest counting Positions.
		if (Type.Positions.equals(type))
			return Type.Backtest;
		return type;
	}

	public ScreenShotter getScreenshotter() {
		return screenshotter;
	}

	public void goTo(KeyEvent e) {
		EyeDock dock;
		// Right and Tab step forward, Left and Shift+Tab step backward; other keys are ignored.
		// The next frame is shown only if its vodel is a TermVodel.
		switch (e.getKeyCode()) {
		case KeyEvent.VK_RIGHT:
			dock = S.docker.getNextFrame(true);
			break;
		case KeyEvent.VK_LEFT:
			dock = S.docker.getNextFrame(false);
			break;
		case KeyEvent.VK_TAB:
			// problem, shouldn't we be using focus manager to step in and
			// understand direction instead?
			dock = S.docker.getNextFrame(!e.isShiftDown());
			break;
		default:
			return;
		}
		if (dock.vodel instanceof TermVodel)
			S.docker.showFrame(dock);
	}

	public void init() {
		assert checkReady();

		// delayRender must be cleared before setContentPane(target); otherwise that call would
		// register another deferral listener instead of installing the content.
		if (delayRender) {

			// One reason this "hard" render happens is due to application
			// startup. initial docks is NOT yet initialized. Hence, this
			// super render can be problematic.
			if (getDelayedContent() != null) {
				// Cleared first so that a setContentPane call made inside the runnable installs
				// directly.
				delayRender = false;
				getDelayedContent().run();
			}

			// Installs the stored target only if the delayed runnable did not already fill the
			// wrapper.
			if (wrapper.getComponentCount() == 0 && target != null) {
				delayRender = false;
				setContentPane(target);
			}
		}
	}

	public boolean isInOverview() {
		String key = getTitle();
		return key.equals("Overview") || key.equals("Trading Rules");
	}

	public boolean isReady() {
		PageVodel page = Env.getPage();
		// Docks named in the page's initial docks may render before the docker itself is ready.
		return S.docker.isReady() || (page != null && page.getInitialDocks().contains(getKey()));
	}

	public void kill() {
		// After this the frame is disposed and should not be used again.
		SwingRenderingService.get().killWidget(pane);
		SwingRenderingService.get().killWidget(wrapper);
		super.removeAll();
		super.dispose();
	}

	public void refresh() {
		if (wrapper != null) {
			wrapper.refresh();
		}
	}

	/**
	 * new screenshot code does not need this... tables don't properly render without it...
	 */
	public void removeScroller() {
		// Swaps the scroll pane out for the bare wrapper, using the superclass call so the
		// override does not nest the wrapper inside itself.
		super.setContentPane(wrapper);
		wrapper.setOpaque(true);
	}

	@Override
	public void requestFocus() {
		// Routes frame focus requests to the default focus component, and only while focus is
		// allowed.
		if (S.isAllowFocus()) {
			Log.fine(this + " request focus", "focus");
			focusOnDefault();
		}
	}

	/**
	 * Provides the ability to delay content.
	 */
	@Override
	public void setContentPane(final Container c) {

		// An AbstractView passed in is linked to this dock and supplies the dock's vodel.
		this.checkForSetDock(c);

		// The cast means a non-JComponent container throws ClassCastException here.
		target = (JComponent) c;
		// Deferral applies only while the wrapper is still empty; once content is installed, later
		// calls replace it immediately.
		if (delayRender && wrapper.getComponentCount() == 0) {
			/*
			 * Delay processing until the dock is shown for the very first time.
			 */
			this.addDockableFrameListener(new DockableFrameAdapter() {

				@Override
				public void dockableFrameActivated(DockableFrameEvent e) {
					// If the docker is not ready yet, the listener stays registered and tries
					// again on the next event; after init it removes itself, so it acts at most
					// once.
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}

				@Override
				public void dockableFrameAutohideShowing(DockableFrameEvent e) {
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}

				@Override
				public void dockableFrameShown(DockableFrameEvent e) {
					if (isReady()) {
						init();
						removeDockableFrameListener(this);
					}
				}
			});
		} else {
			// Clearing first keeps the wrapper to a single child, which getContent relies on.
			wrapper.removeAll();

			wrapper.add(c);
			wrapper.refresh();
		}

	}

	public void setDefaultListener(DockableFrameListener defaultListener) {
		// A default listener may be set only once; a second call fails the assertion when
		// assertions are enabled.
		assert this.defaultListener == null : this + " already has default listener:" + defaultListener;
		this.defaultListener = defaultListener;
	}

	public void setDelayedContent(Runnable content) {
		this.delayedContent = content;
		// Re-enables delayed rendering so the next init runs this content.
		this.delayRender = true;
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
		this.setToolTipText(this.helpText);
	}

	public void setOutOfDate(final boolean now) {
		if (now != this.dirty) {
			this.dirty = now;
		}
	}

	public void setScreenshot(final Callable<JComponent> c) {
		// Adapts the callable into a ScreenShotter with no layers; exceptions from the callable
		// are rethrown wrapped.
		screenshotter = new EyeDock.ScreenShotter() {
			@Override
			public JComponent getComponent() {
				try {
					return c.call();
				} catch (Exception e) {
					throw ExceptionUtil.wrap(e);
				}
			}

			@Override
			public List<String> getLayers() {
				return null;
			}
		};
	}

	/**
	 * Determines how to take a screenshot of this component.
	 */
	public void setScreenshotter(EyeDock.ScreenShotter screenshotter) {
		this.screenshotter = screenshotter;
	}

	/**
	 * Primarily for debugging the UI.
	 */
	public void showLabeledBorder() {
		if (wrapper != null) {
			// Labels the wrapper with the frame name and the target with the name plus "-panel".
			Border b = new TitledBorder(getName());
			wrapper.setBorder(b);
			if (target != null)
				target.setBorder(new TitledBorder(getName() + "-panel"));
		}
	}

	@Override
	public String toString() {
		return this.getKey();
	}

	protected void checkForSetDock(Container c) {
		// Only AbstractView content updates vodel; other containers leave the previous vodel in
		// place.
		if (c instanceof AbstractView) {
			AbstractView view = (AbstractView) c;
			view.setDock(this);
			vodel = view.getVodel();
		}
	}

	@Override
	protected void paintComponent(final Graphics g) {
		/*
		 * For performance reasons we avoid painting inactive panels.
		 */
		if (this.isActive()) {
			super.paintComponent(g);
		} else {
			Log.fine("Skip repaint of " + this, "render");
		}
	}

	private final boolean callScreenshot(String layer, File file, boolean includeClipboard) {
		JComponent c = getScreenshotComponent(layer);
		// A missing component returns false and is reported only when clipboard copying was
		// requested. A component that is not showing is always reported before returning false.
		if (c == null) {
			if (includeClipboard)
				ServiceEnv.report("Sorry, Could not screenshot " + this);
			return false;
		}
		if (!c.isShowing()) {
			ServiceEnv.report("Sorry, our screenshot failed for some reason");
			return false;
		}
		return SwingRenderingService.get().screenshot(file, c, includeClipboard);
	}

	/**
	 * Called only inside an assert and returns true in every case; checking happens through the
	 * inner assertions. Before the docker is ready, the page must exist and, unless side docks are
	 * allowed, this key must be one of its initial docks.
	 */
	private boolean checkReady() {
		PageVodel page = Env.getPage();
		if (!S.docker.isReady()) {
			assert page != null : "Page is null";
			if (isSideDockAllowed()) {
				return true;
			}
			assert page.getInitialDocks().contains(this.getKey()) : " Initial docks do not contain " + this.getKey();
		}
		return true;
	}

	/**
	 * Example: title "Results by Sector", old "Results ", type "Results". The remainder "by
	 * Sector" turns type into "Results by" and leaves " Sector". The output is an HTML tab with
	 * the colored type label on a non-breaking first line and " Sector" below it. shortColor gets
	 * the same color at alpha 30 of 255.
	 */
	private String emitTitle(String title, String old, String color, String type) {
		assert title.startsWith(old);
		title = title.substring(old.length());
		if (title.startsWith("by")) {
			type += " by";
			title = title.substring("by".length());
		}
		StringBuilder accum = new StringBuilder();

		// not sure if this is good need something else
		int scale = Sizes.scale(4);
		accum.append("<HTML><body style='padding:0;margin-top:-" + scale + "'><nobr> " + Styles.Fonts.s2(type, color)
				+ "</nobr><br/>");

		accum.append(title);
		title = accum.toString();

		shortColor = ColorUtil.setAlpha(Color.decode(color), 30);

		return title;
	}

	/**
	 * Uses the screenshotter if there is one, otherwise the wrapper.
	 */
	private JComponent getScreenshotComponent(String layer) {
		JComponent c = null;

		if (screenshotter == null)
			c = wrapper;
		else {
			c = screenshotter.getComponent();
		}
		return c;
	}

	private void useFullTitle() {
		// Restores the full title and default background only for docks that have a short form;
		// the tooltip goes back to the help text in every case.
		if (this.shortColor != null) {
			super.setTabTitle(orig);
			setTabBackground(null);
		}
		setToolTipText(helpText);
	}

	private void useFullTitle(boolean b) {

		if (shortColor == null)
			return;
		if (b) {
			useFullTitle();
		} else {
			useShortTitle();
		}
	}

	private void useShortTitle() {
		// Blanks the tab text and colors it instead, moving the full title into the tooltip;
		// two-line titles also drop the frame icon.
		if (this.shortColor != null) {
			if (orig.contains("<br"))
				this.setFrameIcon(null);

			setTabTitle("");
			setTabBackground(this.shortColor);
			this.setToolTipText(orig);
		}

	}

	/**
	 * Positions counts as both a backtest and a result; Editor is the only type that is not a
	 * result.
	 */
	public enum Type {
		Backtest, Screener, Editor, Positions;

		public boolean isBacktest() {
			return this == Backtest || this == Positions;
		}

		public boolean isEditor() {
			return this == Editor;
		}

		public boolean isResult() {
			return this == Backtest || this == Screener || this == Positions;
		}

		public boolean isScreener() {
			return this == Screener;
		}
	}

	/**
	 * Only getComponent and getLayers must be implemented; the layer-specific methods throw unless
	 * overridden.
	 */
	public abstract static class ScreenShotter {
		public abstract JComponent getComponent();

		public String getLayerLabel(String layer) {
			throw new UnsupportedOperationException("Not supported yet.");
		}

		/**
		 * @return null if no layers
		 */
		public abstract List<String> getLayers();

		public boolean screenshotLayers(File file, String key, Set<String> useLayers) {
			throw new UnsupportedOperationException("Not supported yet.");
		}
	}

	/**
	 * Opens help for the key captured when the dock was built.
	 */
	private static final class HelpButton extends AbstractAction {
		public String help;

		public HelpButton(EyeDock dock) {
			help = dock.getHelpKey();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			S.docker.showHelp(help);
		}

		@Override
		public String toString() {
			return "Help";
		}
	}
}
