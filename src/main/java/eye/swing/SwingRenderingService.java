/*
 * Connects page models ("Vodels") to Swing: it registers view and renderer classes, installs the
 * look and feel, and renders the current page through the renderer chosen for each vodel. Most
 * page lifecycle work (render, restore, mothball, kill) and every dialog is funnelled onto the
 * Swing event thread through doRunOnEventThread or runEager. Lazily queued work is tied to the
 * page that was current when it was scheduled, and is dropped if that page stops running. Errors
 * go through report(Throwable), which shows them through S.docker once the page is rendered and
 * holds them in pendingAlerts until then. The onRender hook installed by renderPage replays those
 * held alerts after the first render. init must run first: it fills the view and renderer maps
 * that renderVodel relies on.
 */
package eye.swing;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.synthetica.SyntheticaCustomizer;
import com.jidesoft.plaf.synthetica.SyntheticaInitializer;
import com.jidesoft.utils.ColorUtils;

import de.javasoft.plaf.synthetica.SyntheticaLookAndFeel;
import de.javasoft.plaf.synthetica.SyntheticaStandardLookAndFeel;

import eye.EyeConstants;
import eye.client.batch.BatchPickFilterPage;
import eye.client.batch.BatchPickFilterView;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.EditorPage;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.service.integration.TradeKingLoginView;
import eye.swing.common.ButtonView;
import eye.swing.common.CashBoxView;
import eye.swing.common.ComboBoxView;
import eye.swing.common.DateBoxView;
import eye.swing.common.DateRangeView;
import eye.swing.common.NumberView;
import eye.swing.common.RefListView;
import eye.swing.common.TextAreaView;
import eye.swing.common.TextBoxView;
import eye.swing.common.graph.StockChartView;
import eye.swing.common.graph.TimeChartView;
import eye.swing.common.screen.BreadCrumbsView;
import eye.swing.common.screen.SectionView;
import eye.swing.common.screen.controltree.AutosaveView;
import eye.swing.common.screen.controltree.ControlTreeCellRenderer;
import eye.swing.common.screen.controltree.ControlTreeView;
import eye.swing.common.screen.controltree.CuzTreeView;
import eye.swing.common.screen.controltree.CuzView;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.common.screen.controltree.TableReportCompareView;
import eye.swing.common.screen.controltree.ToolTreeView;
import eye.swing.common.table.TableView;
import eye.swing.folio.OrderTableView;
import eye.swing.folio.PortfolioChartView;
import eye.swing.folio.PortfolioMapView;
import eye.swing.folio.PortfolioSummaryView;
import eye.swing.folio.PortfolioView;
import eye.swing.pick.AssignmentFilterView;
import eye.swing.pick.BacktestListView;
import eye.swing.pick.HoldingView;
import eye.swing.pick.PickFilterSummaryView;
import eye.swing.pick.PickFilterView;
import eye.swing.pick.PickMapView;
import eye.swing.pick.WatchSummaryView;
import eye.swing.pick.WatchlistView;
import eye.swing.school.CourseSummaryView;
import eye.swing.school.CourseView;
import eye.swing.school.HomeReqView;
import eye.swing.school.HomeworkBacktestView;
import eye.swing.school.HomeworkFilterView;
import eye.swing.school.HomeworkSummaryView;
import eye.swing.stock.AccountSummaryView;
import eye.swing.stock.AccountView;
import eye.swing.stock.AdminView;
import eye.swing.stock.BacktestView;
import eye.swing.stock.EditorView;
import eye.swing.stock.FormulaView;
import eye.swing.stock.NavTreeView;
import eye.swing.stock.OrderByTotalView;
import eye.swing.stock.OrderView;
import eye.swing.stock.TickerListView;
import eye.swing.stock.UpdateOrderView;
import eye.swing.strack.FakeTickersView;
import eye.swing.strack.PageSummaryView;
import eye.swing.strack.RefView;
import eye.swing.strack.SecView;
import eye.swing.strack.StockPickSecView;
import eye.swing.strack.StockPickSummaryView;
import eye.swing.strack.StockPickView;
import eye.swing.strack.StrackSummaryView;
import eye.swing.strack.StrackView;
import eye.swing.strack.TradingModelView;
import eye.swing.strack.TradingRefView;
import eye.swing.strack.TradingRulesView;
import eye.swing.term.StrategyJ;
import eye.swing.term.widget.ChoiceSummaryView;
import eye.swing.treemap.BackMapView;
import eye.swing.treemap.EyeTreeMapUI;
import eye.swing.treemap.HoldingMapView;
import eye.swing.treemap.TickerMapView;
import eye.swing.treemap.WatchMapView;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.util.ClassMap;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.ObjectUtil;
import eye.util.ReflectUtil;
import eye.util.StopWatch;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ImageUtil;
import eye.util.swing.ScreenshotUtil;
import eye.util.swing.SwingUtil;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Painter;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;
import javax.swing.text.DefaultCaret;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swinghelper.debug.CheckThreadViolationRepaintManager;
import org.jdesktop.swingx.color.ColorUtil;

public class SwingRenderingService extends RenderingService {

	/**
	 * Selects which look and feel setLookAndFeel installs; any value other than nimbus or
	 * nativelook, jgoodies included, falls through to the Synthetica setup.
	 */
	public static enum LookAndFeel {
		nimbus, synthetica, nativelook, jgoodies
	}

	/** the look and feel installed on startup */
	public static LookAndFeel LOOK = LookAndFeel.synthetica;

	/**
	 * System key whose string value "true" marks auto-adjusting of windows as suppressed; it is
	 * read by isSupressAutoAdjust and written by addViews and toggleAutoAdjust.
	 */
	private final static String SUPPRESS_AUTO_ADJUST = "suppressAdjustWindows";

	/**
	 * Static so the look and feel and tooltip timings are installed at most once per JVM, even if
	 * this service is created and initialized again.
	 */
	public static boolean swingInitted;

	public static boolean HD = true;

	/**
	 * Timers for whole-page rendering and for each individual vodel render; both only log elapsed
	 * times and have no effect on behaviour.
	 */
	StopWatch renderingWatch = new StopWatch("Rendering", false);
	StopWatch viewWatch = new StopWatch("View", false);

	/**
	 * Turns on quality and anti-aliasing hints for shapes and text; a Graphics that is not a
	 * Graphics2D fails the cast and is returned untouched.
	 */
	public static void antiAlias(Graphics g) {
		try {
			final Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
		} catch (ClassCastException e) {
			// not a Graphics2D, leave it as is
		}
	}

	public static void applyFix() {
		ClassLoader mainClassLoader = Thread.currentThread().getContextClassLoader();
	    Thread.currentThread().setContextClassLoader(mainClassLoader);
	}

	/**
	 * Throwables that arrived before the page could show them; report(Throwable) fills this list
	 * and the onRender hook from renderPage drains it, reporting each entry once and then clearing
	 * it.
	 */
	List pendingAlerts = new ArrayList();

	public ControlTreeCellRenderer cellRenderer;


	/**
	 * a map that correlates various 'Vodels' to their appropriate 'renderers',
	 * which are 'Views'.
	 */
	public final ClassMap<AbstractView> views = new ClassMap<AbstractView>("View");

	/**
	 * Renderers keyed by vodel; the "J" passed here matches the suffix of the classes registered
	 * in addRenderers (VodelJ, StrategyJ), and renderVodel asks this map to create one for each
	 * vodel it renders.
	 */
	public final ClassMap<SwingRenderer> renderers = new ClassMap<SwingRenderer>("J");

	/**
	 * Format and size used for screenshots; when it is null, createScreenshotFileFor falls back to
	 * currentSize to pick the file extension.
	 */
	public ScreenshotUtil.Options screenshotOptions = ScreenshotUtil.Options.currentSize;

	/**
	 * Registers as the global rendering service and turns lazy init off, so init runs when the
	 * service starts rather than on first use.
	 */
	public SwingRenderingService() {
		setGlobalService(true);
		useLazyInit = false;
	}

	/**
	 * One clone of the look-and-feel defaults, taken on the first setScale call that scales; later
	 * calls read original sizes from it, so fonts are never scaled twice.
	 */
	private static UIDefaults defaults;

	/** creates a read-only, transparent HTML pane showing the given text */
	public static JEditorPane createInstructionPane(String label) {
		// Starts with empty HTML content and sets the label only when it is non-empty, so a null
		// or empty label leaves a blank pane.
		JEditorPane toolTipBox = new JEditorPane("text/html", "");
		toolTipBox.setRequestFocusEnabled(false);
		toolTipBox.setEditable(false);
		toolTipBox.setOpaque(false);
		toolTipBox.setBorder(new EmptyBorder(4, 4, 4, 4));
		toolTipBox.setBackground(ColorService.transparent);
		toolTipBox.setAlignmentY(0.0f);
		toolTipBox.getCaret().setSelectionVisible(true);
		toolTipBox.setFocusable(false);
		if (!StringUtil.isEmpty(label)) {
			toolTipBox.setText(label);
		}
		// NEVER_UPDATE keeps the caret from moving when text is set, so replacing the content does
		// not scroll the pane.
		DefaultCaret caret = (DefaultCaret) toolTipBox.getCaret();
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		return toolTipBox;
	}

	public static SwingRenderingService get() {
		return (SwingRenderingService) RenderingService.get();
	}

	/**
	 * Detaches a widget so it can be discarded: it drops the children, clears the action map and
	 * removes the widget from its parent; null is ignored.
	 */
	public static void killWidget(JComponent widget) {
		if (widget == null)
			return;
		widget.removeAll();
		widget.getActionMap().clear();
		if (widget.getParent() != null)
			widget.getParent().remove(widget);
	}

	/** shows a warning dialog on the UI thread, blocking until it is dismissed */
	public static void userWarning(final Object warning) {
		// On the event thread the dialog is shown directly; from any other thread invokeAndWait
		// blocks the caller until the user closes it, and any failure in doing so is only printed
		// to standard out.
		if (SwingUtilities.isEventDispatchThread()) {
			createPane(warning);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						createPane(warning);
					}
				});
			} catch (Exception e) {
				System.out.println(e);
			}
		}
	}

	/**
	 * whether the page with the given hash is still running and the root view
	 * is not dead
	 */
	protected static boolean isRunning(int pageHash) {
		// True while no root view exists or the root is not dead, and Env still treats the page
		// with this hash as running; doRunOnEventThread checks this for queued work at the moment
		// it runs.
		return (S.root==null || !S.root.isDead())
				&& Env.isRunning(pageHash);
	}

	/**
	 * prints the UI defaults, filtered by key or by value class name; for
	 * debugging only
	 */
	static void reportUIDefaults(UIDefaults defaults, String filter) {
		// With a null argument the current UIManager defaults are listed; values are always read
		// back through UIManager.get, not from the passed table.
		if (defaults == null) {
			defaults = UIManager.getDefaults();
		}
		for (Enumeration e = defaults.keys(); e.hasMoreElements();) {
			String key = e.nextElement().toString();
			// A key that does not contain the filter is still printed when its value's class
			// simple name contains it; for example, the filter "Font" lists every key whose value
			// is a Font or FontUIResource.
			if (filter != null && key.toLowerCase().indexOf(filter) < 0) {
				Object value = UIManager.get(key);
				if (value != null && value.getClass().getSimpleName().contains(filter)) {
					System.out.println(key + ":" + value);
				}
				continue;
			}
			Object value = UIManager.get(key);
			if (value == null) {
				System.out.println(key + ": null");
			} else if (value instanceof String) {
				System.out.println(key + ": '" + value.toString() + "'");
			} else if (value instanceof ColorUIResource) {
				System.out.println(key + ": ColorUI is "
						+ ColorUtil.toHexString((ColorUIResource) value));
			} else if (value instanceof FontUIResource) {
				System.out.println(key + ":" + ((FontUIResource) value).getSize());
			} else if (value instanceof Font) {
				System.out.println(key + ":" + ((Font) value).getSize());
			} else if (value instanceof Color) {
				System.out.println(key + "Color is :" + ColorService.getHTML((Color) value));
			} else {
				System.out.println(key + ": " + value);
			}
		}
	}

	/**
	 * Builds a modal warning with the frame as owner; when the formatted message holds an href, a
	 * click anywhere on the pane opens that link.
	 */
	private static void createPane(final Object warning) {
		String msg = ObjectUtil.format(warning);
		JOptionPane pane = new JOptionPane(msg, JOptionPane.WARNING_MESSAGE);
		if (msg.contains("href=")) {
			pane.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Takes the text between "href=" and the next ">" and strips quotes; for
					// example, <a href="x"> yields "x".
					String href = StringUtils.substringBetween(msg, "href=", ">");
					href = href.replace("\"", "").replace("'", "");
					BrowserUtil.launch(href);
				}
			});
		}
		JDialog dialog = pane.createDialog(S.frame, "Warning");
		dialog.setVisible(true);
	}

	/** NOTE: this implements an eager/blocking operation, if called. */
	@Override
	public boolean ask(final String question) {
		// On the event thread the confirm dialog is shown directly; elsewhere runEager blocks
		// until the user answers, and the result is true only for YES.
		if (SwingUtilities.isEventDispatchThread()) {
			int result = JOptionPane.showConfirmDialog(S.root, question, "", // title
					JOptionPane.YES_NO_OPTION);
			return result == JOptionPane.YES_OPTION;
		} else {
			// A one-element array carries the answer out of the anonymous Runnable; it stays false
			// if the dialog throws, because runEager catches and reports the error.
			final boolean result[] = { false };
			runEager(new Runnable() {
				public void run() {
					int answer = JOptionPane.showConfirmDialog(S.root, question, "", // title
							JOptionPane.YES_NO_OPTION);
					result[0] = answer == JOptionPane.YES_OPTION;
				}
			});
			return result[0];
		}
	}

	/** NOTE: this implements an eager/blocking operation, if called. */
	@Override
	public String ask(final String question, final String defaultValue) {
		// Returns the typed text or null when cancelled; off the event thread the answer comes
		// back through the array after runEager has finished.
		if (SwingUtilities.isEventDispatchThread()) {
			return (String) JOptionPane
					.showInputDialog(S.root, question, "", // title
							JOptionPane.QUESTION_MESSAGE, null, // icon
							null, // choices
							defaultValue);
		} else {
			// Seeded with defaultValue so that value comes back if the dialog code throws; a
			// cancel still stores null.
			final String result[] = { defaultValue };
			runEager(new Runnable() {
				public void run() {
					result[0] = (String) JOptionPane.showInputDialog(S.root, question, "", // title
							JOptionPane.QUESTION_MESSAGE, null, // icon
							null, // choices
							defaultValue);
				}
			});
			return result[0];
		}
	}

	@Override
	public void canLeavePage(final Runnable after) {
		// Runs after right away unless the current page is an EditorPage that is new and not
		// browsed, or dirty; a dirty page uses the more general message even when it is also new.
		assert SwingUtilities.isEventDispatchThread();
		S.setEditor(null);

		final PageVodel page = Env.getPage();
		if (!(page instanceof EditorPage)) {
			after.run();
			return;
		}
		String message = null;
		if (page.isNewRecord() && !page.browsing) {
			message = "<HTML>You have not saved  <b>" + page.getTitle() + "</b>. Leave anyway?";
		}
		if (page.isDirty()) {
			message = "You have unsaved changes on this page. Leave anyway?";
		}

		if (message == null) {
			after.run();
			return;
		}

		// The indices are fixed: 0 leaves, 1 stays and 2 saves then leaves; "Save, then leave" is
		// the default button.
		Object[] options = { "Leave without saving", "Remain on page",
				"Save, then leave" };

		int n = JOptionPane.showOptionDialog(S.frame, message,
				"You want to leave me?", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
		// A browsed record belongs to someone else, so saving is refused and after never runs;
		// otherwise the save happens only once the name dialog confirms.
		if (n == 2) {
			// save, then leave
			if (Env.getPage().browsing) {
				emergencyReport("Wait! This isn't your "
						+ Env.getPage().getRecordType().label()
						+ ", you can't just save it. \n" + "Use the Save As button "
						+ "to create your own copy.");
				return;
			}
			assert SwingUtilities.isEventDispatchThread();
			((EditorView) S.root).showNameDialog(new Runnable() {
				public void run() {
					assert SwingUtilities.isEventDispatchThread();
					// Builds an update record from the page's data service, clears its out-of-date
					// flag, saves it, and only then runs after, so navigation follows the save.
					final HasAccountDataService service = (HasAccountDataService) Env
							.getDataService();
					// The flag is set right before doSave, which is called here on the event
					// thread.
					HttpConnectionService.SUPRESS_EVENT_THREAD_WARNING = true;
					final EyeRecord record = service.createUpdateRecord();
					record.set("out-of-date", false);
					service.doSave(record);
					after.run();
				}
			});
		} else if (n == 0) {
			// leave without saving
			after.run();
			return;
		}

	}

	@Override
	/** do nothing */
	public void checkIfUIThread() {}

	/**
	 * Blocks the caller and parents the dialog to the active window; only YES returns true.
	 */
	public boolean confirmDialog(String title, String message) {
		int result = JOptionPane.showConfirmDialog(S.getActiveWindow(), message, // message
				title, // title
				JOptionPane.YES_NO_OPTION);
		return result == JOptionPane.YES_OPTION;
	}

	/** create a new, fairly unique file and capture the whole frame into it */
	public void createPageScreenshot() {
		// Captures the whole root pane, including the frame's menus and content, and also copies
		// the image to the clipboard.
		File file = createScreenshotFileFor("page");
		screenshot(file, S.frame.getRootPane(), true);
	}

	public File createScreenshotFileFor(String shortName) {
		Date date = new Date();

		// create new uniquish file in screenshot folder
		String name = Env.getPage().getSimpleLabel() + "/";
		// Builds a name of the form "<page label>/<shortName>.<month_day_hh_mm_ss,
		// lowercased>.<format>", so two captures taken within the same second share a name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM_d_HH_mm_ss");
		name += shortName + "." + dateFormat.format(date).toLowerCase() + "."
				+ (screenshotOptions == null ? ScreenshotUtil.Options.currentSize : screenshotOptions).format;

		// Saves under the Screenshots folder of the public directory; FileUtil.ensureFile returns
		// the File for that path, and the method reports that path to the user.
		String pubDir = EyeConstants.getPublicEqDir();
		String file = pubDir + "/Screenshots/" + name;
		File f = FileUtil.ensureFile(file);

		try {
			// The canonical path can throw IOException, which is wrapped unchecked and propagated
			// instead of returning a file.
			String absolutePath = f.getCanonicalPath();
			get().report(
					"<HTML><body> Paste <b>" + shortName + "</b> into paint, gmail, word, etc."
							+ " or upload the file below. <br><hr>  " + absolutePath);
		} catch (IOException e1) {
			throw ExceptionUtil.wrap(e1);
		}
		return f;
	}

	/** kills the root view of the dying page on the UI thread */
	@Override
	public void doKillPage() {
		// Expects the environment and page to already be marked dying; a page that never got a
		// root view or vodel has nothing to kill.
		assert Env.get().dying && Env.getPage().dying;
		if (S.root == null || S.root.vodel == null) {
			// page does not have a view
			assert !Env.getPage().isRendered();
			return;
		}
		try {
			// Runs eagerly with runOnDeadPage set, because the page is dying and the isRunning
			// check would otherwise drop the kill.
			doRunOnEventThread(new Runnable() {
				public void run() {
					Log.config("Start view kill " + S.root, "control.flow");
					assert S.root != null;
					if (S.root != null) {
						S.root.doKill();
					}
					Log.config("Finish view kill " + S.root, "control.flow");
				}
			}, true, 0, true);
		} catch (Throwable e) {
			// An Interupt only means the work was cut short and is ignored; any other throwable is
			// logged as a warning, not rethrown.
			if (e instanceof Interupt) {
				// fall through
			} else {
				Log.warning(e);
			}
		}
	}

	@Override
	/**
	 * asks the root view to mothball the page
	 */
	public void doMothballPage() {
		// Blocks until the root view has mothballed the page; with no root view nothing happens.
		runEager(new Runnable() {
			public void run() {
				Log.config("mothball page", "control.flow");
				if (S.root != null) {
					S.root.mothBallPage();
				}
			}
		});
	}

	@Override
	public void doRestorePage() {
		runEager(new Runnable() {
			public void run() {
				Log.config("Swing restore page", "control.flow");
				PageVodel page = Env.getPage();

				// A dead page cannot be restored: it navigates home and throws Interupt to abandon
				// the rest of the restore.
				if (!page.isLive()) {
					Log.warning("uh oh," + page.getLabel()
							+ " is dead, so we cannot restore it");
					NavService.get().goHome();
					throw new Interupt();
				}
				// An existing PageView is restored in place; with no widget the page is run again,
				// which renders it from scratch.
				PageView view = (PageView) page.getWidget();
				if (view != null) {
					view.doRestorePage();
				} else {
					page.run();
				}
				// updateOnReload is a one-shot flag: it is cleared before the non-manual update so
				// the update runs once per restore.
				if (page.updateOnReload) {
					page.updateOnReload = false;
					updatePage(false);
				}
			}
		});
	}

	/** one can call this at any time, in any state without much worry. */
	@Override
	public void emergencyReport(Object error) {
		final String msg = ObjectUtil.format(error);
		// Batch pick filter pages only log the error at severe level and never open a dialog.
		if (Env.getPage() instanceof BatchPickFilterPage) {
			Log.severe("emergency report:" + error);
			return;
		}
		Log.info("emergency report: " + error);

		// put it on the Swing thread.
		runOnEventThread(new Runnable() {
			public void run() {
				try {
					// Shown modally on the event thread, then recorded in the alert panel if there
					// is one; a failure here falls back to logging with the plain string form of
					// the error.
					JOptionPane.showMessageDialog(S.frame, msg);
					if (S.getAlertPanel() != null)
						S.getAlertPanel().recordAlert(msg);
				} catch (Throwable e) {
					String msg2 = "exception in to string";
					try {
						msg2 = error + "";
					} catch (Throwable e1) {}
					Log.severe("While trying to show " + msg2, e);
				}
			}

		}, true);
	}

	/** returns the existing widget of the vodel, rendering it if there is none */
	public <W extends JComponent> W ensureWidget(Vodel vodel) {
		// Renders only when the vodel has no widget yet, so a second call returns the same
		// component.
		if (vodel.getWidget() != null) {
			return (W) vodel.getWidget();
		} else {
			return renderVodel(vodel);
		}
	}

	public boolean isSupressAutoAdjust() {
		// False when the key is unset or holds anything but exactly "true".
		return getSystemBoolean(SUPPRESS_AUTO_ADJUST);
	}

	@Override
	public void lazyReport(final Throwable e) {
		// Queued lazily so the report happens later on the event thread, whatever thread calls
		// this.
		runOnEventThread(new Runnable() {
			public void run() {
				report(e);
			}
		}, false);
	}

	@Override
	public void refresh(final VodelRefreshEvent event) {
		// On the event thread the event runs inline; otherwise it is queued lazily and is dropped
		// if the page is no longer current when it comes up.
		ready();
		if (SwingUtilities.isEventDispatchThread()) {
			event.run();
		} else {
			runOnEventThread(event, false);
		}
	}

	@Override
	public void renderPage() {
		Log.config("Attempt to start render page " + Env.getPage(), "control.flow");

		// The watch restarts here so the timings reported during this render are measured from the
		// start of this page's render.
		renderingWatch.reset();
		// the page is up and running, time to set up the view
		runEager(new Runnable() {
			@Override
			public void run() {
				Log.config("On Swing render page " + Env.getPage(), "control.flow");
				assert Env.getPage().isLive();

				renderingWatch.report("Start init");
				ready();
				assert Env.getPage().isLive();

				// Wraps the page's existing onRender hook so alerts held before rendering are
				// shown first and the previous hook still runs afterwards.
				final Runnable old = Env.getPage().onRender;
				Env.getPage().onRender = new Runnable() {
					public void run() {
						Log.config("Running onRender", "control.flow");
						assert Env.getPage().isLive();

						// after we actually render, show the delayed alerts
						lastThrowable = null;
						// Entries are replayed through report; the page is now rendered, so they
						// reach the docker instead of being queued again.
						for (Object x : pendingAlerts) {
							if (x instanceof String) {
								report((String) x);
							} else {
								report((Throwable) x);
							}
						}
						pendingAlerts.clear();

						if (old != null)
							old.run();
					}
				};
				// Runs before rendering so the color service and the page-level constants of S and
				// T are reset before any view is built.
				ColorService.get();

				S.resetPageConstants();
				eye.swing.term.widget.T.resetConstants();

				renderingWatch.report("reset constants and renderers", false);

				// Clears duplicate suppression so the first error on the new page is never dropped
				// as a repeat of the last error on the old one.
				lastThrowable = null; // get ready for a new cycle of reporting
										// exceptions on this page

				final PageVodel page = Env.getPage();
				assert page.isCurrent();
				renderVodel(page);
				assert page.isCurrent();

				renderingWatch.report("renderPage", false);

			}
		});
	}

	/**
	 * render the view for the given vodel with its renderer. This call returns
	 * the Component so it can be used directly in lieu of its vodel whenever
	 * convenient.
	 */
	public final <W extends JComponent> W renderVodel(Vodel vodel) {
		// The asserts only fire with assertions enabled; they require a normalized, typed vodel, a
		// non-empty renderer map, the event thread, a live page, and that a page vodel be the
		// current page.
		assert vodel != null : "Vodel is null";
		assert vodel.isNormalized() : vodel 
				+ " should be normalized before being rendered";

		try {
			final long mark = System.nanoTime();
			assert vodel.getType() != null : vodel.toPrettyString() + " has no type";
			assert renderers != null && renderers.size() > 0 : "Renderers are not setup";
			assert SwingUtilities.isEventDispatchThread();
			assert Env.getPage().isLive();
			assert !(vodel instanceof PageVodel) || Env.getPage() == vodel :
				vodel +" is not current page";

			// The renderer class is chosen by the renderers map for this vodel; renderWidget
			// builds and returns the Swing component.
			SwingRenderer renderer = renderers.create(vodel);
			W view = (W) renderer.renderWidget(vodel, this);
			viewWatch.report(vodel.getName() + "(" + vodel.getType()
					+ ") took", mark);
			return view;
		} catch (Exception e) {
			// Checked exceptions from rendering are wrapped unchecked; assertion failures are
			// Errors, not Exceptions, so they pass through unwrapped.
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public final void report(final CharSequence message) {
		// An empty message, or one that is just "<HTML>", goes to the admin report together with a
		// stack trace instead of reaching the user.
		if (StringUtil.isEmpty(message + "") || message.equals("<HTML>")) {
			Env.adminReport("Should not be logging empty message",
					new Exception());
		} else {
			UserException e = new UserException(message + "", true);
			report(e);
		}
	}

	/**
	 * the last reported throwable, used to avoid reporting the same one twice
	 * in a row
	 */
	private Throwable lastThrowable;

	@Override
	public Interupt report(final Throwable e) {
		Log.config("Report triggered for " + ExceptionUtil.getMessage(e), "logging");
		// An Interupt marks an error that has already been handled, so it is returned as is and
		// never shown again.
		if (e instanceof Interupt) {
			return (Interupt) e;
		}

		// skip a throwable that was just reported, or one wrapping it
		if (lastThrowable != null
				&& (e == lastThrowable || e.getCause() == lastThrowable)) {
			return new Interupt(e);
		}

		// Recorded before the readiness checks so that a wrapper of this throwable, reported right
		// after, is skipped by the check above.
		lastThrowable = e;

		// Errors can be shown only once the current page is rendered and S.docker exists; in every
		// other case they are queued in pendingAlerts.
		boolean readyToReport = Env.getPage() != null && Env.getPage().isRendered()
				&& S.docker != null;

		// Unexpected throwables are logged at severe level, apart from LoginEx; expected ones that
		// cannot be shown yet are only logged as delayed.
		boolean isExpected = e instanceof UserException
				&& ((UserException) e).isExpected();

		if (!isExpected) {
			if (e instanceof LoginEx) {
				// eat it, if it gets this far
			} else {
				Log.severe(e);
			}
		} else {
			if (readyToReport) {
				// fall through
			} else if (Env.getPage() != null && !Env.getPage().isRendered()) {
				Log.info("Delaying user message:" + ExceptionUtil.getMessage(e));				
			} else  {
				Log.warning("Delaying user message:" + ExceptionUtil.getMessage(e));
			}
		}

		// The docker must be called on the event thread, so from any other thread the report is
		// handed to a LazyAction, which checks the docker again because it may be gone by the time
		// it runs.
		if (readyToReport) {
			if (SwingUtilities.isEventDispatchThread()) {
				Log.config("Docker reporting on "
						+ ExceptionUtil.getMessage(e), "logging");
				S.docker.report(e);
			} else {
				new LazyAction() {

					@Override
					public void run() {
						if (S.docker == null) {
							Log.severe(new IllegalStateException(
									"docker was null when reporting", e));
						} else {
							S.docker.report(e);
						}
					}
				};
			}
		} else if (pendingAlerts.indexOf(e) == -1
				&& (e.getCause() == null || pendingAlerts.indexOf(e.getCause()) == -1)) {

			// A throwable, or one whose cause, is already queued is not added twice; lastThrowable
			// is cleared so that a later report of the same error, once the page is ready, is
			// shown.
			Log.config("Pending message delayed " + ExceptionUtil.getMessage(e), "logging");
			pendingAlerts.add(e);
			lastThrowable = null;
		}
		

		// return a marker exception that signals the throwable was reported
		return new Interupt(e);
	}

	/** execute a block of code on the UI thread, ASAP */
	public final void runEager(final Runnable r) {
		// Logs which method asked for eager execution, then calls ready() before queuing.
		Log.fine("Started eager " + getName() + "using "
				+ ReflectUtil.getCallingMethod(), "control.flow");

		ready();

		// Blocks until r has run on the event thread, or runs it inline there; any throwable from
		// r is passed to ServiceEnv.report rather than to the caller.
		runOnEventThread(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable e) {
					ServiceEnv.report(e);
				}
			}
		}, true);
	}

	@Override
	public void runOnRenderingThread(Runnable r, boolean lazy) {
		// Delegates to the inherited static helper, with the same lazy or eager meaning.
		RenderingService.runOnEventThread(r, lazy);
	}


	/**
	 * save a screenshot of the given widget to the given file, and optionally
	 * into the system clipboard
	 */
	public boolean screenshot(File file, JComponent component,
			boolean captureToClipboard) {

		// Returns false for a null component or any capture failure; failures are also reported to
		// the user as a UserException that keeps the original cause.
		try {
			if (component == null)
				return false;
			ScreenshotUtil.captureExternal(component, file, screenshotOptions,
					captureToClipboard);
			return true;
		} catch (Throwable exception) {
			// this can fail, for instance if the file is already open
			get().report(
					new UserException("Failed to create screenshot, "
							+ "maybe the file " + file + " is already open?", exception));
			return false;
		}
	}

	@Override
	public void sendToBack() {
		// Run through a LazyAction; does nothing while there is no frame, and otherwise drops
		// always-on-top before moving the frame behind other windows.
		new LazyAction() {
			public void run() {
				if (S.frame == null) {
				} else {
					S.frame.setAlwaysOnTop(false);
					S.frame.toBack();
				}
			}
		};
	}

	public void setScale() {
		// Does nothing unless the styles are scaled or a snapshot was already taken on an earlier
		// call.
		if (Styles.isScaled() || defaults != null) {
			if (defaults == null) {
				defaults = (UIDefaults) UIManager.getLookAndFeelDefaults().clone();
			}

			Set<Object> keySet = defaults.keySet();
			// The keys are copied first because UIDefaults.get can store resolved lazy values back
			// into the table while it is being walked.
			Object[] keys = keySet.toArray(new Object[keySet.size()]);
			for (Object key : keys) {
				if (key != null && key.toString().toLowerCase().contains("font")) {
					Object font = defaults.get(key);
					if (font != null) {
						// Each key whose name contains "font" gets a new font at the size from
						// Sizes.scale, written to UIManager, while the clone keeps the original
						// size.
						if (font instanceof FontUIResource) {
							FontUIResource resource = (FontUIResource) font;
							int defaultSize = Sizes.scale(resource.getSize());
							resource = new FontUIResource(resource.getName(),
									resource.getStyle(), defaultSize);
							UIManager.put(key, resource);
						} else if (font instanceof Font) {
							Font oldFont = (Font) font;
							float newSize = Sizes.scale(oldFont.getSize());
							Font newFont = oldFont.deriveFont(newSize);
							UIManager.put(key, newFont);
						}
					}
				}
			}

			// The default font and the text field font are then overridden with a 12-point system
			// font, and Synthetica gets the same font, whatever the scaled values above were.
			Font system = Styles.Fonts.deriveSystem(12.0f);
			UIManager.put("defaultFont", system);
			UIManager.put("TextField.font", new FontUIResource(system));
			SyntheticaLookAndFeel.setFont(system);
		}
	}

	public void silentReport(Throwable e) {
		// Despite the name, these errors are logged at warning level.
		Log.warning(e); // no longer silent
	}

	public void toggleAutoAdjust() {
		String value;
		// Flips the stored flag: stored "true" writes "false", and anything else, an unset key
		// included, writes "true".
		if (isSupressAutoAdjust()) {
			// set it to false
			value = "false";
		} else {
			value = "true";
		}
		setSystemKey(SUPPRESS_AUTO_ADJUST, value);
		// Docker's static copy is refreshed from the stored value so the two stay in step.
		Docker.supressAutoAdjust = isSupressAutoAdjust();
	}

	@Override
	public void updatePage(boolean manual) {
		// Assumes a root view exists.
		S.root.updatePage(manual);
	}

	@Override
	public void waitUntilIdle() {
		assert !SwingUtilities.isEventDispatchThread() : "waitForActions should not be called on the rendering thread itself";
		// wait until the events already queued on the UI thread have run
		try {
			// An empty task run with invokeAndWait returns only after every event queued before it
			// has run; calling it on the event thread itself throws an Error, hence the assert.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		} catch (InterruptedException e) {
			// Interruption while waiting becomes an Interupt; a failure inside the task is wrapped
			// unchecked.
			throw new Interupt();
		} catch (InvocationTargetException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Fills the views class map; each class is put without an explicit key, and the map was
	 * created with the "View" suffix.
	 */
	protected void addViews() {
		// these just put down the class associations
		// between widgets and their respective views.
		views.put(SectionView.class);
		views.put(TimeChartView.class);
		views.put(ControlTreeView.class);
		views.put(LoadTreeView.class);
		views.put(TickerMapView.class);
		views.put(PickMapView.class);
		views.put(RefListView.class);
		views.put(TableView.class);
		views.put(PageSummaryView.class);

		views.put(BreadCrumbsView.class);

		views.put(ChoiceSummaryView.class);
		views.put(SecView.class);
		views.put(StockPickSecView.class);
		views.put(CheckBoxView.class);
		views.put(RefView.class);
		views.put(AccountSummaryView.class);
		views.put(WatchSummaryView.class);
		views.put(PickFilterSummaryView.class);
		views.put(StrackSummaryView.class);
		views.put(StockPickSummaryView.class);
		views.put(WatchMapView.class);
		views.put(HoldingMapView.class);
		views.put(NavTreeView.class);
		views.put(ToolTreeView.class);
		views.put(CuzTreeView.class);
		views.put(CuzView.class);

		views.put(TickerListView.class);
		views.put(BackChartView.class);
		views.put(DateRangeView.class);
		views.put(DateBoxView.class);
		views.put(NumberView.class);
		views.put(TextBoxView.class);
		views.put(TextAreaView.class);
		views.put(ButtonView.class);
		views.put(ComboBoxView.class);
		views.put(CashBoxView.class);
		views.put(VisualsView.class);

		views.put(StrackView.class);
		views.put(PickFilterView.class);
		views.put(HoldingView.class);
		views.put(LoginView.class);
		views.put(StockPickView.class);
		views.put(TradingModelView.class);
		views.put(WatchlistView.class);
		views.put(PortfolioView.class);
		views.put(PortfolioSummaryView.class);
		views.put(PortfolioMapView.class);

		views.put(AccountView.class);
		views.put(FormulaView.class);
		views.put(AdminView.class);
		views.put(StockChartView.class);
		views.put(BacktestView.class);
		views.put(AutosaveView.class);
		views.put(BackMapView.class);
		views.put(TradingRulesView.class);
		views.put(TradingRefView.class);
		views.put(TableReportCompareView.class);
		views.put(FakeTickersView.class);
		views.put(AssignmentFilterView.class);
		views.put(CourseView.class);
		views.put(CourseSummaryView.class);
		views.put(HomeworkFilterView.class);
		views.put(HomeworkBacktestView.class);
		views.put(HomeworkSummaryView.class);
		views.put(HomeReqView.class);
		views.put(BacktestListView.class);

		views.put(OrderView.class);
		views.put(OrderByTotalView.class);
		views.put(UpdateOrderView.class);
		views.put(PortfolioChartView.class);
		views.put(OrderTableView.class);
		views.put(TradeKingLoginView.class);

		// The logged count is taken before BatchPickFilterView is added, so it is one short of the
		// final total.
		Log.info("Finished loading " + views.size() + " views");

		views.put(BatchPickFilterView.class);

		// Each call of addViews stores "true", so auto-adjusting starts suppressed, whatever
		// toggleAutoAdjust saved before.
		setSystemKey(SUPPRESS_AUTO_ADJUST, "true");
	}

	@Override
	protected void doClose() {
		// Clears the global constants kept in S when the service closes.
		S.resetGlobalConstants();
	}

	@Override
	protected void doRunOnEventThread(final Runnable r, boolean eager, int millis,
			final boolean runOnDeadPage) {
		// Eager work on the event thread runs inline at once and skips the page-liveness check.
		if (SwingUtilities.isEventDispatchThread() && eager) {
			Log.fine("Eager Swing start ", Log.callFromWhere, "control.flow");
			r.run();
			Log.fine("Eager Swing end ", Log.callFromWhere, "control.flow");
			return;
		}
		final PageVodel page = Env.getPage();
		// Unless runOnDeadPage is set, work is dropped silently when there is no current page or
		// it is no longer current.
		if (!runOnDeadPage && (page == null || !page.isCurrent())) {
			return;
		}
		final int pageHash;

		assert RenderingService.get() instanceof SwingRenderingService;
		// Only the hash of the scheduling page is captured, and the wrapper checks at run time
		// that this same page is still running.
		pageHash = page.hashCode();
		final String pageInfo;
		// The page's description is built only when control.flow logging is at config level.
		if (Log.isConfig("control.flow")) {
			pageInfo = page.toString();
		} else {
			pageInfo = null;
		}

		final Runnable wrapper = new Runnable() {
			@Override
			public void run() {
				try {
					// Throwables from r are reported through the service when it is ready, and
					// otherwise logged, so they never escape onto the event thread.
					if (runOnDeadPage || isRunning(pageHash)) {
						r.run();
					} else {
						Log.config("Exiting " + pageInfo + " as not "
								+ "current page or is dying ", "control.flow");
					}
				} catch (Throwable e) {
					SwingRenderingService swing = SwingRenderingService.get();
					if (swing != null && swing.isReady()) {
						SwingRenderingService.get().report(e);
					} else {
						Log.severe("Missing Swing Rendering Service when "
								+ "reporting message", e);
					}
				}
			}
		};
		try {
			// Eager work blocks the caller through invokeAndWait; with a delay, a one-shot Timer
			// fires after millis and then queues the wrapper; otherwise it is queued right away.
			if (eager) {
				Log.fine("Eager Swing start ", Log.callFromWhere, "control.flow");
				SwingUtilities.invokeAndWait(wrapper);
				Log.fine("Eager Swing end", "control.flow");
			} else if (millis > 0) {
				// The Swing Timer already fires on the event thread; the wrapper is still queued
				// with invokeLater, so it runs after the events queued up to that point.
				Timer t = new Timer(millis, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						SwingUtilities.invokeLater(wrapper);
					}
				});
				t.setRepeats(false);
				t.start();
			} else { // lazy
				SwingUtilities.invokeLater(wrapper);
			}
		} catch (InterruptedException e) {
			// An interrupted wait becomes an Interupt, unless the exception carries a cause, in
			// which case it is wrapped; failures inside an eager task are wrapped unchecked.
			if (e.getCause() != null) {
				throw ExceptionUtil.wrap(e);
			} else {
				throw new Interupt();
			}
		} catch (InvocationTargetException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	protected Future doSubmitEager(final ServiceTask task) {
		// Errors from the task are reported and passed to onThrowable inside the call, so the
		// future always completes with null and get() does not throw them.
		FutureTask future = new FutureTask(new Callable() {
			@Override
			public Object call() {
				try {
					task.run();
				} catch (Throwable e) {
					report(e);
					onThrowable(e);
				}
				return null;
			}
		});
		// The FutureTask runs eagerly, so the returned future is already done when the caller gets
		// it.
		runOnEventThread(future, true);
		return future;
	}

	@Override
	protected Future doSubmitLazy(final ServiceTask task) {
		// Same wrapping as doSubmitEager, but queued lazily, so the future completes later, or
		// never if the page is no longer running when it comes up.
		FutureTask future = new FutureTask(new Callable() {
			@Override
			public Object call() {
				try {
					task.run();
				} catch (Throwable e) {
					report(e);
					onThrowable(e);
				}
				return null;
			}
		});
		// Queued lazily: the future may still be pending when returned, and it never completes if
		// the page stops running first.
		runOnEventThread(future, false);
		return future;
	}

	/**
	 * sets up styles, renderers and views, then installs the look and feel and
	 * finishes initialization on the UI thread
	 */
	@Override
	protected void init() {
		try {
			applyFix();
			// The Mac system properties are set before any Swing class loads, since they are read
			// when the toolkit starts.
			if (FileUtil.isMac()) {
				System.setProperty("apple.laf.useScreenMenuBar", "true");
				System.setProperty("com.apple.mrj.application.apple.menu.about.name",
						"Equities Lab");
				System.setProperty("apple.awt.application.name", "Equities Lab");
				System.setProperty("user.language", "en");
			}

			// Styles, images and both class maps are set up on the calling thread, before any UI
			// is built.
			Styles.init();

			ImageUtil.clear();

			addRenderers();
			addViews();
			eye.swing.term.widget.T.init();
			
			// The rest runs eagerly on the event thread; any failure there is logged as fatal, the
			// logging folder path is copied to the clipboard, the user is told, and the process
			// exits with -1.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						Log.config("Swing Start Lazy Init", "services");
						StopWatch copy = Env.getServiceWatch().copy();

						copy.report("start-init SwingRenderingService", false);
						// The look and feel and tooltip delays are set once per JVM, while
						// setScale runs on every init.
						if (!swingInitted) {
							swingInitted = true;
							setLookAndFeel();
							ToolTipManager.sharedInstance().setInitialDelay(100);
							ToolTipManager.sharedInstance().setDismissDelay(100000);
						}
						setScale();

						renderingWatch.mark();
						// An HTML label is built and thrown away between mark and report, so the
						// cost of building the first HTML label is logged as inited-jLabel.
						new JLabel("<HTML><u>init</u></HTML>");
						renderingWatch.report("inited-jLabel", false);
						copy.report("end-init SwingRenderingService", false);

						cellRenderer = new ControlTreeCellRenderer();

						Log.config("Swing end Lazy Init", "services");

						// FileUtil.getVersion is compared as a double; anything below 1.7, such as
						// 1.6, gets the warning and startup then continues.
						if (Double.compare(FileUtil.getVersion(), 1.7) < 0) {
							JOptionPane
									.showMessageDialog(
											null,
											"You are running " + FileUtil.getVersion()
													+ " which is NOT SUPPORTED. \n"
													+ " You can try to "
													+ "limp along, but expect to get "
													+ "random errors, alot...");
						}
					} catch (Throwable e) {
						Log.fatal(e);
						ClipboardUtil
								.copyToClipboard(Log.loggingDir.toPath().toString());
						emergencyReport("Sorry, we had a fatal error when "
								+ "initializing your UI:"
								+ ExceptionUtil.getMessage(e));
						System.exit(-1);
					}
				}
			};
			runOnEventThread(r, true);
		} catch (Throwable e) {
			// A failure before the event-thread part is reported, logged, and ends the process
			// with -1.
			emergencyReport("Sorry, we had a fatal error when initializing "
					+ "your UI:" + ExceptionUtil.getMessage(e));
			Log.warning(e);
			System.exit(-1);

		}
	}

	/**
	 * The two renderer classes; renderVodel asks this map to pick one of them for each vodel.
	 */
	private void addRenderers() {
		renderers.put(VodelJ.class);
		renderers.put(StrategyJ.class);
	}

	private boolean getSystemBoolean(String key) {
		String value = getSystemKey(key);
		// Only the exact string "true" counts; "TRUE" or "yes" read as false.
		if (value == null) {
			return false;
		} else {
			return value.equals("true");
		}
	}

	/**
	 * Installs Nimbus if it is among the installed looks, then applies button, tree, menu, border
	 * and header overrides; if Nimbus is missing, the current look stays and the overrides still
	 * apply.
	 */
	private void nimbus() {
		// Paints nothing; it replaces the border painters below so those fields and scroll panes
		// draw without a border.
		final Painter dummy = new Painter() {
			public void paint(Graphics2D g, Object object, int width, int height) {
			}

			public String toString() {
				return "dummy painter";
			}
		};

		try {
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {

				if ("Nimbus".equals(info.getName())) {
					UIManager.put("control", Color.white);
					UIManager.setLookAndFeel(info.getClassName());
				}
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}

		// The three button states are derived from one base color, using factors 0.5, 0.6 and 0.7.
		Color base = Color.decode("#39698a");
		ui("JideButton.selectedBackground", ColorUtils.getDerivedColor(base, 0.5f));
		ui("JideButton.focusedBackground", ColorUtils.getDerivedColor(base, 0.6f));
		ui("JideButton.selectedAndFocusedBackground", ColorUtils.getDerivedColor(
				base, 0.7f));
		ui("JideButton.background", base);
		renderingWatch.report("init-jide extention", false);

		// personalized settings
		UIManager.put("DockableFrame.activeTitleForeground", Color.white);
		UIManager.put("DockableFrame.inactiveTitleForeground", Color.white);

		ui("MenuItem.shadowWidth", 20);
		ui("MenuItem.shadowColor", new ColorUIResource(Color.white));

		ui("Tree.selectionBackground", Color.WHITE);
		ui("Tree.rendererFillBackground", false);

		ui("FormattedTextField[Enabled].borderPainter", dummy);
		ui("FormattedTextField[Focused].borderPainter", dummy);
		ui("ScrollPane[Enabled].borderPainter", dummy);

		ui("TitledBorder.position", 2);
		ui("nimbusAlertYellow", Color.decode("#FDFFF0"));
		ui("info", Color.decode("#FDFFF0"));

		ui("TableHeader.font", new Font("Bradley Hand ITC", Font.PLAIN, Sizes.scale(14)));
	}

	private void setLookAndFeel() {
		try {
			// The nimbus and nativelook branches each end by installing their look; every other
			// value goes to synthetica().
			if (LOOK == LookAndFeel.nimbus) {
				nimbus();

				UIManager.getLookAndFeelDefaults().put("defaultFont",
						new Font("Verdana", Font.PLAIN, 15));
			} else if (LOOK == LookAndFeel.nativelook) {
				System.setProperty("swing.plaf.metal.controlFont", "Verdana");
				System.setProperty("swing.plaf.metal.userFont", "Verdana");
				System.setProperty("swing.boldMetal", "false");
				MetalLookAndFeel.setCurrentTheme(new MyDefaults());
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
			} else {
				synthetica();
			}
			// sets up the JIDE library custom ui delegates on top of the
			// installed look and feel
			LookAndFeelFactory.installJideExtension(4);

			// The repaint manager that checks threads is installed only when assertions are
			// enabled, because the call sits inside an assert and returns true.
			assert useThreadChecking();

			// Maps the TreeMapUI key to EyeTreeMapUI, so tree map components use that UI class.
			UIManager.put("TreeMapUI", EyeTreeMapUI.class.getName());

			renderingWatch.report("init-UI Constants", false);

			// System properties for anti-aliased text, set after the look and feel is installed.
			System.setProperty("awt.useSystemAAFontSettings", "lcd");
			System.setProperty("swing.aatext", "true");
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Sets the licensing keys and window options in UIManager, then installs MySynthetica unless a
	 * Synthetica look is already current; any failure tells the user and exits with -2.
	 */
	private void synthetica() {
		try {
			// Set the License Info
			renderingWatch.mark();

			String[] li = new String[] {
					"Licensee=Example Licensee Corp",
					"LicenseRegistrationNumb" + "er=YOUR_REGISTRATION_NUMBER", "Product=Synthetica",
					"LicenseType=Small Business License", "ExpireDate=--.--.----",
					"MaxVersion=2.999.999" };
			UIManager.put("Synthetica.license.info", li);
			UIManager.put("Synthetica.license.key", "YOUR-SYNTHETICA-LICENSE-KEY");

			UIManager.put("Synthetica.font.respectSystemDPI", false);
			// Set the License Info Regarding the UI Extension
			String[] li2 = new String[] {
					"Licensee=Example Licensee Corp",
					"LicenseRegistrationNumb er=YOUR_REGISTRATION_NUMBER", "Product=SyntheticaAddons",
					"LicenseType=Small Business License", "ExpireDate=--.--.----",
					"MaxVersion=1.999.999" };
			UIManager.put("SyntheticaAddons.license.info", li2);
			UIManager.put("SyntheticaAddons.license.key",
					"YOUR-SYNTHETICA-ADDONS-LICENSE-KEY");

			// Set the Look and Feel
			renderingWatch.report("start-synthetica", false);
			// no decorated windows
			SyntheticaLookAndFeel.setWindowsDecorated(false);

			UIManager.put("Synthetica.window.decoration", false);
			UIManager.put("Synthetica.window.opaque", false);

			// The check uses the look's name, so a repeated call leaves an installed Synthetica
			// look and its initializer and customizer as they are.
			String name = UIManager.getLookAndFeel().getName();
			if (!name.toLowerCase().contains("synthetica")) {
				SyntheticaLookAndFeel.setLookAndFeel(
						MySynthetica.class.getName(), true, true);

				LookAndFeelFactory.addUIDefaultsInitializer(new SyntheticaInitializer());
				LookAndFeelFactory
						.addUIDefaultsCustomizer(new SyntheticaCustomizer());

				renderingWatch.report("end-synthetica", false);
			} else {
				Log.info("Synthetica already set up-skipping");
			}

			Log.info("Synthetica set up");
		} catch (Throwable e) {
			Log.severe(e);

			SwingUtil
					.emergencyStartupReport("Sorry, your client could not be "
							+ "initialized correctly. Please contact support.\n "
							+ " Message was " + ExceptionUtil.getMessage(e));
			System.exit(-2);
		}
	}

	/**
	 * Shorthand for UIManager.put.
	 */
	private void ui(String key, Object value) {
		UIManager.put(key, value);
	}

	private boolean useThreadChecking() {
		RepaintManager
				.setCurrentManager(new CheckThreadViolationRepaintManager() {
					{
						// Complete checking is switched on when the repaint manager is created.
						setCompleteCheck(true);
					}

					// Errors raised while painting are passed to report instead of propagating out
					// of the repaint cycle.
					public void paintDirtyRegions() {
						try {
							super.paintDirtyRegions();
						} catch (Throwable e) {
							report(e);
						}
					}
				});
		return true; // so it can be called inside an assert
	}

	/**
	 * Concrete Synthetica look that setLookAndFeel installs by class name through synthetica().
	 */
	public static class MySynthetica extends SyntheticaStandardLookAndFeel {

		public MySynthetica() throws ParseException {
			super();
		}
	}

	/**
	 * Metal theme set as the current theme in the nativelook branch of setLookAndFeel.
	 */
	public class MyDefaults extends OceanTheme {

		public MyDefaults() {
			super();
		}
	};

}
