/*
 * Ordered tests share one program session signed in as demo and the screener page that
 * goForward(1001L) opens. backtest() records the chart's source, runs the dialog and waits for a
 * different source, so a test never reads the previous run's results. Test 2 saves reports that
 * test 3 reaches through the compare tree's first report. Test 4 expects its background run to be
 * the only task in the backtest list.
 */
package eye.swing.stock;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.yaml.TimeTableModel;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.swing.S;
import eye.swing.UserActions;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.vodel.backtest.BackFilterPage;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.common.TableVodel;
import eye.vodel.common.graph.TableReportCompareVodel;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.page.Env;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Backtests of the sample screener Large Cap and their reports, as a user runs them from the program against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BacktestJobsTest {

	/**
	 * The user's home directory, set once before any test; test 2 looks for saved report files
	 * under it.
	 */
	static Path home;

	@BeforeAll
	static void openTheScreener() throws Exception {
		UserActions.start("--login=demo:demo");
		UserActions.awaitHome();
		home = Path.of(System.getProperty("user.home"));
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(1001L));
		// Also waits for the Backtest button, which every backtest() call clicks first.
		await(() -> Env.getPage() instanceof FilterPage && find(AbstractButton.class, "Backtest") != null);
	}

	@Test
	@Order(1)
	void backtestOverARangeGivesTheReturnOfThePricesAndShowsTheMonteCarloDock() throws Exception {
		backtest("2023-01-03", "2025-06-30");
		TimeTableModel chart = page().backtest.chart.getSource();
		// The chart must end on the range's last date; column 2 of its last row is checked against
		// (1027.14 / 526.75 − 1) · 100 ≈ 94.996, within 0.01.
		assertEquals("2025-06-30", DateUtil.serverFormat.format(chart.getLastDate()));
		// SPY closed at 526.75 on Jan 3, 2023 and at 1027.14 on Jun 30, 2025 (stubs/server-data/prices.tsv)
		assertEquals((1027.14 / 526.75 - 1) * 100, chart.getLastValue(2), 0.01);
		// re-screened by the trading rules' default, Rebalance Quarterly: a trade sold before the end lasts whole quarters
		EyeTable trades = page().backtest.map.getTable();
		int sold = 0;
		for (int i = 0; i < trades.getRowCount(); i++) {
			// Trades still open end on the chart's last date and are skipped; each other trade's
			// Trading_Days must divide by 63, so 126 passes and 100 fails.
			if (((Number) trades.getValueAt(i, "End_Date")).longValue() != chart.getLastDate()) {
				assertEquals(0, ((Number) trades.getValueAt(i, "Trading_Days")).intValue() % 63);
				sold++;
			}
		}
		// Requires at least one sold trade, so the quarter check above actually ran.
		assertTrue(sold > 0);
		await(() -> S.docker.mgr.getFrame("Backtest Monte") != null);
		// resampled from the strategy's daily returns: the median run ends near the strategy's return
		EyeTable monte = ((TableVodel) Env.require("monteTable")).getTable();
		// Row 3 is the median run (column 2 is 50), and its value in column 1 must lie within 10
		// of the chart's column 1 return.
		assertEquals(50d, monte.getDouble(3, 2));
		assertEquals(chart.getLastValue(1), monte.getDouble(3, 1), 10);
		// The run in row 0 must end strictly below the median and the run in row 6 strictly above
		// it.
		assertTrue(monte.getDouble(0, 1) < monte.getDouble(3, 1) && monte.getDouble(3, 1) < monte.getDouble(6, 1));
	}

	@Test
	@Order(2)
	void reportsOfTwoRangesAreSavedAndListedForCompare() throws Exception {
		for (String from : new String[] { "2023-01-03", "2024-01-02" }) {
			backtest(from, "2025-06-30");
			// the report saves itself when shown
			SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Backtest Report"));
			File report = new File(home.toFile(), "EquitiesLab/reports/backtest/Samples_Large_Cap-from-" + from + "-to-2025-06-30.html");
			// The file name joins the screener's label and the range, e.g.
			// Samples_Large_Cap-from-2024-01-02-to-2025-06-30.html; saving happens after the frame
			// shows, so the test waits for the file.
			await(report::exists);
		}
		click("compare");
		await(() -> Env.get("time-report") != null);
		// Under the root, the first child is the screener, and its children are the saved reports,
		// each named "from to to".
		ControlNode screener = ((TableReportCompareVodel) Env.get("time-report")).root.getChildAt(0);
		List<String> ranges = new ArrayList<>();
		for (ControlNode report : screener) {
			ranges.add(report.getName());
		}
		assertEquals("Samples Large Cap", screener.getName());
		// containsAll lets the list hold further reports besides these two.
		assertTrue(ranges.containsAll(List.of("2023-01-03 to 2025-06-30", "2024-01-02 to 2025-06-30")), ranges.toString());
		// Closing the dialog lets the next test's click("compare") open it afresh.
		click("Done");
	}

	/** a report listed for compare, clicked, shows its positions' differences from the current backtest */
	@Test
	@Order(3)
	void aComparedReportClickedShowsItsPositionDifferences() throws Exception {
		click("compare");
		await(() -> Env.get("time-report") != null && find(JTree.class, null) != null);
		JTree tree = onEdt(() -> find(JTree.class, null));
		ControlNode report = ((TableReportCompareVodel) Env.get("time-report")).root.getChildAt(0).getChildAt(0);
		// The press lands at the centre of the first report's row: bounds at x 20 with width 100
		// give x 70.
		Rectangle row = onEdt(() -> tree.getPathBounds(new TreePath(report.getPath())));
		press(tree, row.x + row.width / 2, row.y + row.height / 2);
		// The description is filled only after the press is handled, so the test waits for it.
		await(() -> String.valueOf(report.getDescription()).contains("Position Differences"));
		click("Done");
	}

	@Test
	@Order(4)
	void backtestRunInTheBackgroundIsQueuedLoadedAndRemoved() throws Exception {
		click("Backtest");
		await(() -> find(AbstractButton.class, "Run in Background") != null);
		SwingUtilities.invokeAndWait(() -> page().backtest.dialogRange.setValue(DateUtil.toDate("2024-01-02"),
				DateUtil.toDate("2025-06-30"), true));
		click("Run in Background");
		click("OK"); // under the screener's name
		click("Yes"); // "... backtest is ready. Load it?"
		await(() -> Env.getPage() instanceof BackFilterPage && page().backtest.chart.getSource() != null
				&& "2024-01-02".equals(DateUtil.serverFormat.format(page().backtest.chart.getSource().getFirstDate())));

		// Only one task is expected, since this is the only background run in the class; column 0
		// holds its state and column 1 the key that removeTask takes.
		EyeTable tasks = ClientBacktestService.get().getTableForBacktestList();
		assertEquals(1, tasks.getRowCount());
		assertEquals("ready", tasks.getValueAt(0, 0));
		ClientBacktestService.get().removeTask((String) tasks.getValueAt(0, 1));
		assertEquals(0, ClientBacktestService.get().getTableForBacktestList().getRowCount());
	}

	/** Backtest, the range in the dialog, Run; waits for the new results */
	private static void backtest(String from, String to) throws Exception {
		// A one-element array lets the event-thread lambda hand back the chart source held before
		// the run; it can be null before the first backtest.
		TimeTableModel[] before = new TimeTableModel[1];
		SwingUtilities.invokeAndWait(() -> before[0] = page().backtest.chart.getSource());
		click("Backtest");
		await(() -> find(AbstractButton.class, "Run") != null);
		SwingUtilities.invokeAndWait(() -> page().backtest.dialogRange.setValue(DateUtil.toDate(from), DateUtil.toDate(to), true));
		click("Run");
		// The wait checks the source by identity and requires every BacktestDialog to be closed,
		// so it never passes on the old chart.
		await(() -> page().backtest.chart.getSource() != before[0]
				&& Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof BacktestDialog && w.isShowing()));
		assertEquals(from, DateUtil.serverFormat.format(page().backtest.chart.getSource().getFirstDate()));
	}

	/**
	 * Casts the current page, so calling it while another kind of page is shown throws
	 * ClassCastException.
	 */
	private static FilterPage page() {
		return (FilterPage) Env.getPage();
	}
}
