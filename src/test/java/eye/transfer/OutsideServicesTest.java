package eye.transfer;

import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.startProgram;
import static eye.swing.UserActions.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.HelpService;
import eye.client.service.stock.TickerSorterService;
import eye.client.service.wizard.TipRotatorService;
import eye.client.service.wizard.UISmokeTestService;
import eye.client.service.wizard.WalkthroughService;
import eye.service.integration.BrokerageService;
import eye.service.integration.RequestOrder;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.TickerService;
import eye.service.stock.report.EyePublisher;
import eye.util.DateUtil;
import eye.util.charactoristic.Callback;
import eye.util.swing.BrowserUtil;

/**
 * The jobs that fetch from outside hosts (price, help, walkthroughs, report templates), with -Deye.outside pointing
 * them at the server stand-in, in the program started with --login (needs xvfb-run).
 */
class OutsideServicesTest {

	@BeforeAll
	static void start() throws Exception {
		startServer();
		startProgram("--login=demo:demo");
		awaitHome();
	}

	@Test
	void buysAtTheLastClose() throws Exception {
		SimBrokerageService sim = BrokerageService.configure(SimBrokerageService.class);
		sim.loadPortfolio(ClientConnectionService.get().get("PortfolioWorld/create", "label", "Outside"));
		SimBrokerageService.OVERRIDE_MARKET_IS_OPEN = true; // the test hook for the market's hours
		TickerService.Ticker jpm = TickerService.get().getTickerBySymbol("JPM");
		CompletableFuture<RequestOrder> done = new CompletableFuture<>();
		// checkBuy runs on the EDT and hands back the priced order; the test then sets 5 shares
		// and recomputes estimateTotal from the per-share estimate, because the share count
		// changed after pricing.
		SwingUtilities.invokeAndWait(() -> sim.checkBuy(jpm, sim.getBuy(), new Callback<RequestOrder>() {
			@Override
			public void call(RequestOrder order) {
				order.setShares(5);
				order.estimateTotal = order.estimatePerShare * order.getShares();
				sim.submitEnterOrder(order, new Callback<RequestOrder>() {
					@Override
					public void call(RequestOrder submitted) {
						done.complete(submitted);
					}
				});
			}
		}));
		// A submission that does not finish within 30 seconds throws and fails the test.
		double price = done.get(30, TimeUnit.SECONDS).estimatePerShare;
		assertEquals(lastClose("JPM"), price, 1e-9);

		// The first row is the JPM buy because the portfolio was created empty above.
		EyeTable held = sim.updatePortfolio().require("tradeTable"); // the portfolio as the server keeps it
		assertEquals(jpm.getId(), held.getValueAt(0, "TickerId"));
		assertEquals(5, held.getDouble(0, held.findColumn("Shares")), 1e-9);
		// With a close of 150, for example, buying power is 100000 - 5 * 150 = 99250.
		assertEquals(100000 - 5 * price, sim.buyingPower, 0.01);
	}

	@Test
	void loadsTheSortingTableAndTheHelpPages() {
		assertNotNull(TickerSorterService.get().getDefaultSort("Market_Rank"), "the wiki's sorting table is read");
		assertEquals("Explorer", FetchService.get().getDoc(HelpService.get().getHelpUrl("Explorer")).title());
	}

	@Test
	void stepsThroughTheWalkthroughsAndRotatesTips() {
		UISmokeTestService smoke = UISmokeTestService.get();
		// ready() comes before hasNext(), and tips.ready() before getHtml().
		smoke.ready();
		assertTrue(smoke.hasNext());
		TipRotatorService tips = TipRotatorService.get();
		tips.ready();
		String first = TipRotatorService.getHtml();
		tips.gotoNext();
		assertNotEquals(first, TipRotatorService.getHtml());
	}

	@Test
	void reopensAWalkthroughAtItsStepAndReplacesItWithAnother() throws Exception {
		WalkthroughService walkthrough = onEdt(WalkthroughService::get);
		// Seven items less the one VERIFY give the 6 steps that steps() counts.
		open(walkthrough, "TEMPLATE_DOCUMENT_ID"); // the homework template: 7 items, one a VERIFY of the step before
		assertEquals(6, steps(walkthrough));
		SwingUtilities.invokeAndWait(() -> {
			// The index is moved to 2 before the same link is clicked, so the assert can tell a
			// reopen from a reload at the first step.
			walkthrough.index = 2;
			BrowserUtil.clickOnLink("https://walkthrough.docs.google.com/document/d/TEMPLATE_DOCUMENT_ID/edit");
		});
		assertEquals(2, walkthrough.index, "the same link opens it again at its step");
		open(walkthrough, "1TBA3TBtGNT3N_6tznYftE60KLKjmWMugkauDuzBnm5E"); // the tips: 7 items
		// A different doc replaces the walkthrough and starts it at step 0.
		assertEquals(0, walkthrough.index);
		assertEquals(7, steps(walkthrough));
	}

	@Test
	void fillsTheDefaultReportTemplate() {
		// An anonymous subclass reaches the publisher's fields and methods: Screener type, the
		// default template URL and three globals, then the generated report.
		String report = new EyePublisher() {
			String fill() {
				reportType = ReportType.Screener;
				templateUrl = getDefaultUrl();
				emitGlobal("screener-title", "Low PE");
				emitGlobal("report-date-range", "Jan 3, 2022 - Dec 4, 2026");
				emitGlobal("report-description", "Cheap stocks");
				return generateReport();
			}
		}.fill();
		assertTrue(report.contains("<h1>Low PE</h1>"), report);
		// No "${" left means the template has no placeholder that was not filled.
		assertFalse(report.contains("${"), report);
	}

	/** clicks the walkthrough link of the Google doc, as a homework's description does, and waits until it is loaded */
	private static void open(WalkthroughService walkthrough, String doc) throws Exception {
		CompletableFuture<Void> loaded = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> {
			// onLoad is set in the same EDT task as the click, before the load starts, so the
			// completion cannot be missed.
			walkthrough.onLoad = () -> loaded.complete(null);
			BrowserUtil.clickOnLink("https://walkthrough.docs.google.com/document/d/" + doc + "/edit");
		});
		loaded.get(30, TimeUnit.SECONDS);
	}

	/** the steps of the walkthrough: one more than those with a next one */
	private static int steps(WalkthroughService walkthrough) throws Exception {
		return onEdt(() -> {
			int count = 1;
			// Walks the index from 0 and adds one for each step that has a next one: with 6 steps,
			// hasNext holds at indexes 0 to 4, so count is 1 + 5 = 6. The index is then set back
			// to 0.
			for (walkthrough.index = 0; walkthrough.hasNext(); walkthrough.index++) {
				count++;
			}
			walkthrough.index = 0;
			return count;
		});
	}

	/** the close of the last day on or before today in the stand-in's prices */
	private static double lastClose(String symbol) throws Exception {
		List<String> lines = Files.readAllLines(new File("stubs/server-data/prices.tsv").toPath());
		int column = List.of(lines.get(0).split("\t")).indexOf(symbol + ".Close:Float");
		double close = Double.NaN;
		// Data rows start on the third line of the file.
		for (String line : lines.subList(2, lines.size())) {
			String[] cells = line.split("\t");
			// Each row dated no later than now overwrites close, so the last such row in file
			// order wins; if there is none, NaN is returned.
			if (!DateUtil.parseServer(cells[0]).after(new Date())) {
				close = Double.parseDouble(cells[column]);
			}
		}
		return close;
	}
}
