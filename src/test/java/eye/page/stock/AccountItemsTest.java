package eye.page.stock;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.service.ConnectionService;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.UserActions;
import eye.swing.common.screen.controltree.LoadTreeView;
import eye.swing.stock.NavTreeView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.swing.BrowserUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.common.graph.TimeIndicator;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Explorer and the account's items as a user works with them in the program, started as a user starts it (--login) against
 * the server stand-in; each test goes on from the page the one before left. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccountItemsTest {

	@BeforeAll
	static void start() throws Exception {
		// This runs once for the whole class. Every test after it works in this one program and
		// its login.
		UserActions.start("--login=demo:demo");
		awaitHome();
	}

	/** Open Explorer, clicked with the mouse on the home page, shows the Explorer */
	@Test
	@Order(0)
	void openExplorerClickedShowsTheExplorer() throws Exception {
		// a click of the mouse: the button's action shows the Explorer, then the click reaches the program's own listener
		Point button = onEdt(() -> find(AbstractButton.class, "Open Explorer").getLocationOnScreen());
		// The Robot sends a real OS mouse event rather than doClick, so the program's own mouse
		// listener sees the click too. The 5 px offset lands inside the button, not on its edge.
		Robot mouse = new Robot();
		mouse.mouseMove(button.x + 5, button.y + 5);
		mouse.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		mouse.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		await(() -> "Explorer".equals(S.docker.mgr.getAutohideShowingFrame()));
	}

	/** Explorer edits show at once, its search finds them, and Withdraw removes a course */
	@Test
	@Order(1)
	void explorerShowsEachEditAtOnce() throws Exception {
		onEdt(() -> S.docker.showFrame("Explorer"));
		await(() -> S.root.home.getContent() instanceof NavTreeView);
		NavTreeView explorer = (NavTreeView) S.root.home.getContent();
		NavService nav = NavService.get();
		// item() matches by suffix. Before the copy exists, "Samples:Low PE" can only be the
		// Global item.
		nav.groupCopy(new ArrayList<>(List.of(item("Samples:Low PE").createRef())));
		await(() -> shown(explorer).contains("My Stock Screeners:Samples:Low PE"));
		LoadNode copy = item("My Stock Screeners:Samples:Low PE");
		nav.rename(copy.getName(), "Cheap", copy.createRef());
		await(() -> shown(explorer).contains("My Stock Screeners:Samples:Cheap"));

		onEdt(() -> explorer.searchBox.getTextField().setText("cheap"));
		await(() -> shown(explorer).contains("My Stock Screeners:Samples:Cheap") && !shown(explorer).contains("Global Stock Screeners:Samples:Low PE"));
		onEdt(() -> explorer.searchBox.getTextField().setText(""));
		nav.deleteGroup(new ArrayList<>(List.of(item("Samples:Cheap").createRef())));
		await(() -> !shown(explorer).contains("My Stock Screeners:Samples:Cheap") && shown(explorer).contains("Global Stock Screeners:Samples:Low PE"));

		// Withdraw, chosen on a course of My Courses that is right-clicked, removes that course
		UserActions.call("demo", "demo", "CourseControl/createCourse?name=demo.econ101");
		click("Window", "Refresh Explorer");
		await(() -> shown(explorer).contains("My Courses:demo.econ101"));
		TreePath course = new TreePath(item("My Courses:demo.econ101").getPath());
		// Row geometry is read on the EDT. makeVisible expands the parents first; otherwise
		// getPathBounds would have no row to measure.
		Point row = onEdt(() -> {
			explorer.tree.makeVisible(course);
			Rectangle bounds = explorer.tree.getPathBounds(course);
			Point tree = explorer.tree.getLocationOnScreen();
			return new Point(tree.x + bounds.x + 5, tree.y + (int) bounds.getCenterY());
		});
		Robot mouse = new Robot();
		mouse.mouseMove(row.x, row.y);
		// A right click opens the row's context menu that holds Withdraw, and Yes answers its
		// confirmation.
		mouse.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		mouse.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		click("Withdraw");
		click("Yes");
		await(() -> !shown(explorer).contains("My Courses:demo.econ101"));
	}

	/** File > New on a saved screener, then Save, makes a second record; its two clauses both count */
	@Test
	@Order(2)
	void newThenSaveMakesASecondRecord() throws Exception {
		open(EyeType.pickFilter, null);
		ValueTermVodel filter = (ValueTermVodel) Env.require("filter");
		onEdt(() -> filter.callSetValue("Close > 100"));
		save();
		PageVodel saved = Env.getPage();
		Long first = saved.getRecordId();

		click("File", "New"); // after the page asks whether to leave it
		// This waits for a different, rendered screener page, not the one just saved.
		await(() -> Env.getPage() instanceof PickFilterPage && Env.getPage() != saved && Env.getPage().isRendered());
		closeDialogs();
		assertTrue(Env.getPage().isNewRecord() && ((ValueTermVodel) Env.require("filter")).isEmptyValue(), "a blank screener");
		onEdt(() -> ((ValueTermVodel) Env.require("filter")).callSetValue("Close > 100"));
		List<String> overHundred = screen();
		onEdt(() -> {
			// After callToExpr the filter is an AND whose second clause is blank, and that clause
			// gets "PE < 30".
			TermVodel clauses = ((TermVodel) Env.require("filter")).callToExpr(Ops.AND, true); // the editor's "add clause"
			((ValueTermVodel) clauses.getChild(1)).callSetValue("PE < 30");
		});
		List<String> both = screen();
		// Adding a clause must give a strict, non-empty subset of the single-clause screen.
		assertTrue(both.size() > 0 && both.size() < overHundred.size() && overHundred.containsAll(both), both + " of " + overHundred);
		save();

		assertNotEquals(first, Env.getPage().getRecordId());
		EyeRecord kept = ConnectionService.get().get("PickFilterControl/load", new java.util.HashMap<>(Map.of("id", first + "")));
		// The first record keeps only its own clause: the 100 is there and PE never reached it.
		assertTrue(kept.toYaml().contains("value: 100.0") && !kept.toYaml().contains("PE"), kept.toYaml());
	}

	/** A watchlist lists the stocks of its screener and its handpicked ones, less its blacklist, also reopened */
	@Test
	@Order(3)
	void watchlistListsItsStocks() throws Exception {
		open(EyeType.watchlist, null);
		WatchlistPage page = (WatchlistPage) Env.getPage();
		TickerService tickers = TickerService.get();
		onEdt(() -> {
			// Each list change is followed by maybeFireValueChange(true); that is what makes the
			// page rescreen.
			page.inFilters.addValue(item("Samples:Low PE").createRef());
			page.inFilters.maybeFireValueChange(true);
			page.whitelist.addValue(tickers.getTickerBySymbol("AAPL"));
			page.whitelist.maybeFireValueChange(true);
			page.blacklist.addValue(tickers.getTickerBySymbol("MSFT"));
			page.blacklist.maybeFireValueChange(true);
		});
		// MSFT is blacklisted, so it is absent even if the screener matches it. symbols() sorts,
		// so the list compares in alphabetical order.
		await(() -> List.of("AAPL", "XOM").equals(symbols(page)));
		Long id = page.getRecordId();

		// Going home and reopening by id checks that all three lists were saved and load back.
		onEdt(() -> NavService.get().goHome());
		open(EyeType.watchlist, id);
		WatchlistPage reopened = (WatchlistPage) Env.getPage();
		await(() -> List.of("AAPL", "XOM").equals(symbols(reopened)));
		onEdt(() -> reopened.neverBuy(tickers.getTickerBySymbol("XOM").getId())); // the map's "never buy"
		// The list only drops XOM after this update.
		onEdt(() -> HasAccountDataService.get().update());
		await(() -> List.of("AAPL").equals(symbols(reopened)));
	}

	/** A saved trading model chosen with File > Open draws its chart */
	@Test
	@Order(4)
	void openedTradingModelDrawsItsChart() throws Exception {
		open(EyeType.tradingModel, null);
		onEdt(() -> ((TradingModelPage) Env.getPage()).summary.sec.tickerName.setValue("AAPL", true));
		onEdt(() -> ((ValueTermVodel) Env.require("buy_criteria")).callSetValue("PE < 35"));
		save();
		Long saved = Env.getPage().getRecordId();

		open(EyeType.tradingModel, item("Samples:PE Swing").id);
		await(() -> chart().contains("GE"));
		PageVodel shown = Env.getPage();
		// The load runs off the EDT, as the Open worker runs it. The check waits for the new page
		// rather than the shown one.
		new Thread(() -> shown.load(saved)).start(); // as File > Open's worker does
		await(() -> Env.getPage() != shown && chart().contains("AAPL"));
	}

	/** Results > Refresh of the trading model while its chart paints the indicators */
	@Test
	@Order(5)
	void refreshedTradingModelRepaintsItsChart() throws Exception {
		TimeChartVodel chart = ((TradingModelPage) Env.getPage()).viewGraph;
		await(() -> !chart.indicators.isEmpty());
		TimeIndicator shown = onEdt(() -> chart.indicators.get(0));
		// While the EDT is blocked here, the refresh runs on another thread and is joined, so
		// update must finish without needing the EDT. next() on an iterator taken before the
		// refresh checks that a paint in progress still sees a usable list.
		onEdt(() -> {
			// the chart's paint goes through the indicators (TimeChartView.IndicatorMarker) while the refresh loads
			Iterator<TimeIndicator> painting = chart.indicators.iterator();
			CompletableFuture.runAsync(() -> HasAccountDataService.get().update(CompletableFuture.completedFuture(null))).join();
			painting.next();
		});
		// After the refresh the indicators are new objects, not the ones shown before.
		await(() -> !chart.indicators.isEmpty() && chart.indicators.get(0) != shown);
	}

	/** The wizard links of the sample items open their wizards; the screener follower saves a watchlist */
	@Test
	@Order(6)
	void wizardLinksOpenWizardsThatSaveWatchlists() throws Exception {
		// TreeMap keeps the links sorted, so the list comparison does not depend on the order of
		// refs.
		Map<String, String> links = new TreeMap<>();
		for (LoadNode node : NavService.get().refs.values()) {
			String description = String.valueOf(node.getDescription());
			if (description.contains("programRef")) {
				// This keeps only what follows programRef inside the href's single quotes.
				links.put(description.replaceAll(".*href='programRef([^']*)'.*", "$1"), node.getName());
			}
		}
		assertEquals(List.of("watchlist/new/Finder", "watchlist/new/Monitor", "watchlist/new/Segment"), new ArrayList<>(links.keySet()));
		for (String link : links.keySet()) {
			onEdt(() -> NavService.get().goHome());
			// invokeLater is used because the click opens a dialog, and the test thread must not
			// wait for the click to return.
			SwingUtilities.invokeLater(() -> BrowserUtil.clickOnLink("programRef" + link));
			// the wizard's dialog: a screener picker, or the ticker list of the stock monitor
			await(() -> Env.getPage() instanceof WatchlistPage && link.endsWith(String.valueOf(((WatchlistPage) Env.getPage()).wizard))
					&& (dialogTree() != null || link.endsWith("Monitor") && dialog(AbstractButton.class) != null));
			if (link.endsWith("Finder")) {
				LoadTreeView<?> picker = onEdt(() -> dialogTree());
				onEdt(() -> ((LoadNode) picker.vodel.require("Large Cap", EyeType.pickFilter)).run()); // a click on it
				await(() -> Env.getPage().getRecordId() != null && "My Large Cap".equals(Env.getPage().getLabel()));
				await(() -> symbols(Env.getPage()).contains("MSFT"));
			}
			// The dialogs of each wizard are closed before the next goHome.
			closeDialogs();
		}
	}

	// ****************************************** helpers

	private static LoadNode item(String label) {
		for (LoadNode node : NavService.get().refs.values()) {
			// The first suffix match in refs order wins. Once a copy exists, a label such as
			// "Samples:Low PE" matches both the Global item and the My item.
			if (node.toString().endsWith(label)) {
				return node;
			}
		}
		throw new AssertionError("no item " + label);
	}

	/** the page of a new (id null) or saved record as the explorer opens it, rendered, its name asked if new */
	private static void open(EyeType type, Long id) throws Exception {
		PageVodel before = Env.getPage();
		onEdt(() -> NavService.get().teleportTo(type, id));
		// This also waits out any update the page starts on opening, so the name dialog is the
		// only thing left to close.
		await(() -> Env.getPage() != before && Env.getPage().isRendered() && !S.root.isPreparingUpdate());
		closeDialogs();
	}

	/** File > Save without its name dialog: the data service's save, as the save worker runs it */
	private static void save() throws Exception {
		PageVodel page = Env.getPage();
		HasAccountDataService.get().save();
		// For a new record this waits for the id the server gives. For a record already saved it
		// returns at once.
		await(() -> page.getRecordId() != null);
	}

	/** Results > Refresh, once an update that the page started itself is done: the tickers of the screen */
	private static List<String> screen() throws Exception {
		// The page's own update has to finish first, or the refresh would overlap it. After the
		// refresh the test waits again before reading the results.
		await(() -> !S.root.isPreparingUpdate());
		onEdt(() -> S.root.updatePage(true));
		await(() -> !S.root.isPreparingUpdate());
		return symbols(Env.getPage());
	}

	private static List<String> symbols(PageVodel page) {
		TickerMapVodel map = ((FilterPage<?>) page).tickers;
		// With no source or no table yet, the result is an empty list.
		EyeTable table = map.getSource() == null ? null : map.getSource().getTable();
		List<String> symbols = new ArrayList<>();
		for (int i = 0; table != null && i < table.getRowCount(); i++) {
			symbols.add((String) table.getValueAt(i, "Ticker"));
		}
		// Sorting makes the comparisons with List.of independent of the table's row order.
		symbols.sort(null);
		return symbols;
	}

	/** the columns of the trading model's chart */
	private static List<String> chart() {
		EyeTable table = Env.getPage() instanceof TradingModelPage ? ((TradingModelPage) Env.getPage()).viewGraph.getTable() : null;
		return table == null ? List.of() : table.getColumnNames();
	}

	private static List<String> shown(NavTreeView explorer) {
		List<String> labels = new ArrayList<>();
		addLabels(explorer.tree.getModel(), explorer.tree.getModel().getRoot(), labels);
		return labels;
	}

	private static void addLabels(TreeModel model, Object node, List<String> labels) {
		labels.add(String.valueOf(node));
		for (int i = 0; i < model.getChildCount(node); i++) {
			addLabels(model, model.getChild(node, i), labels);
		}
	}

	/** the tree of the dialog shown (a wizard's screener picker), if any */
	private static LoadTreeView<?> dialogTree() {
		return (LoadTreeView<?>) dialog(LoadTreeView.class);
	}

	/** a component of the type (a button: Done) in a dialog shown, if any */
	private static <T extends Component> T dialog(Class<T> type) {
		for (Window window : Window.getWindows()) {
			// Only buttons are looked up by the name Done. Any other type is matched whatever its
			// name.
			T found = window instanceof JDialog && window.isShowing() ? find(window, type, type == AbstractButton.class ? "Done" : null) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** presses Done on the dialogs shown (the name of a new record, a wizard's ticker list) */
	private static void closeDialogs() throws Exception {
		// The 1 s pause gives a dialog opened by the previous step time to appear. The loop then
		// repeats until no dialog shows a Done button.
		Thread.sleep(1000);
		for (AbstractButton done = onEdt(() -> dialog(AbstractButton.class)); done != null; done = onEdt(() -> dialog(AbstractButton.class))) {
			// The click is posted with invokeLater, so a Done that opens or closes a dialog never
			// holds the test thread.
			SwingUtilities.invokeLater(done::doClick);
			Thread.sleep(1000);
		}
	}

}
