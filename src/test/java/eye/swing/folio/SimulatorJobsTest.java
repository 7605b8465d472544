package eye.swing.folio;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.awaitServer;
import static eye.swing.UserActions.chooseBrokerage;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.clickTile;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.onMap;
import static eye.swing.UserActions.position;
import static eye.swing.UserActions.pressRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.connection.ClientConnectionService;
import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeTableModel;
import eye.page.folio.PortfolioPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.OrderVodel;
import eye.service.integration.BrokerageService;
import eye.service.integration.RequestOrder;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.UserActions;
import eye.swing.strack.SecNoteDialog;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.charactoristic.Callback;
import eye.vodel.page.Env;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Simulator brokerage of demo in the program against the server stand-in: trades
 * imported from the home page shown as positions, the portfolio page's summary of them, its trades exported and
 * imported again as TSV, a sell, a stock note from the page's map, a trade modified and one deleted, and trades
 * imported on the page with the last ticker left blank. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SimulatorJobsTest {

	static SimBrokerageService sim;

	@BeforeAll
	static void start() throws Exception {
		UserActions.start("--login=demo:demo");
		awaitHome();
		// the brokerage chosen in Account Settings; then "Create Portfolio" of its connect dialog
		chooseBrokerage("Simulator");
		await(() -> BrokerageService.get() instanceof SimBrokerageService);
		sim = SimBrokerageService.get();
		sim.loadPortfolio(ClientConnectionService.get().get("PortfolioWorld/create", "label", "Test Growth"));
		SwingUtilities.invokeAndWait(() -> NavService.get().goHome());
		await(() -> Env.getPage() instanceof HoldingPage && find(AbstractButton.class, "Portfolio Analysis") != null);
	}

	@Test
	@Order(1)
	void importedTradesAreShownAsPositions() throws Exception {
		click("Import Trades");
		dialog("Import Trades");
		order("AAPL", 10, 100);
		click("Add More");
		await(() -> ((OrderVodel) Env.get("import-order")).ticker.getValue() == null);
		order("MSFT", 5, 200);
		click("OK");
		await(() -> position("AAPL") != null && position("MSFT") != null);
		assertEquals(10, position("AAPL").getShares(), 1e-9);
		assertEquals(100000 - 1000 - 1000, sim.buyingPower, 0.01);
		// the home page's map shows them
		await(() -> onMap("AAPL") && onMap("MSFT"));
	}

	@Test
	@Order(2)
	void thePortfolioPageSumsUpItsPositions() throws Exception {
		click("Portfolio Analysis");
		await(() -> Env.getPage() instanceof PortfolioPage && Env.getPage().isRendered() && find(PortfolioSummaryView.class, null) != null);
		String summary = onEdt(() -> find(PortfolioSummaryView.class, null).createHighlightReport()).replaceAll("<[^>]*>", " ")
				.replaceAll("\\s+", " ");
		assertTrue(summary.contains("Positions 2 Invested $2,000.00 "), summary);
		// its chart, whose last row the report's Total Returns reads, runs from the trades' day, Jun 2, 2025, to the last
		// close, Dec 4, 2026 (stubs/server-data/prices.tsv)
		await(() -> ((PortfolioPage) Env.getPage()).backtest.chart.getSource() != null);
		TimeTableModel chart = onEdt(() -> ((PortfolioPage) Env.getPage()).backtest.chart.getSource());
		assertEquals("2026-12-04", DateUtil.serverFormat.format(chart.getLastDate()));
		double bought = 100000 + 10 * (490.37 - 100) + 5 * (799.92 - 200);
		assertEquals(((100000 + 10 * (602.59 - 100) + 5 * (720.98 - 200)) / bought - 1) * 100, chart.getLastValue(1), 0.01);
		assertEquals((998.11 / 1005.99 - 1) * 100, chart.getLastValue(2), 0.01);
	}

	@Test
	@Order(3)
	void exportsItsTradesAndImportsThemAgainAsTsv() throws Exception {
		File tsv = Files.createTempFile("trades", ".tsv").toFile();
		click("Debug", "Export Trades");
		choose(tsv);
		await(() -> tsv.length() > 0);
		EyeTable exported = TsvLoader.load(FileUtil.load(tsv), false);
		assertEquals(2, exported.getRowCount());
		assertEquals("AAPL", exported.getValueAt(0, "Symbol"));
		assertEquals(10, Double.parseDouble(exported.getValueAt(0, "Quantity") + ""), 1e-9);
		assertEquals(1000, Double.parseDouble(exported.getValueAt(0, "Value") + ""), 1e-9);
		double cash = sim.buyingPower;

		click("Debug", "Import Eye Trades");
		choose(tsv);
		await(() -> position("AAPL") != null && position("AAPL").getShares() == 20 && position("MSFT").getShares() == 10);
		assertEquals(cash - 2000, sim.buyingPower, 0.01);
	}

	@Test
	@Order(4)
	void sellsAPositionThroughTheSimulator() throws Exception {
		double cash = sim.buyingPower;
		EyePosition aapl = position("AAPL");
		sim.overrideNextPrice = 120; // the test hook in place of the real time quote
		sim.overrideNextDate = DateUtil.parseUserDate("12/1/2026");
		// Sell: the order priced by the brokerage for the whole position, then submitted, as BrokerageExit does
		CompletableFuture<RequestOrder> done = new CompletableFuture<>();
		SwingUtilities.invokeAndWait(() -> sim.checkSell(aapl, new Callback<RequestOrder>() {
			@Override
			public void call(RequestOrder order) {
				sim.submitSellOrder(aapl, order, new Callback<RequestOrder>() {
					@Override
					public void call(RequestOrder submitted) {
						done.complete(submitted);
					}
				});
			}
		}));
		done.get(30, TimeUnit.SECONDS);
		sim.updatePortfolio(); // the portfolio as the server keeps it
		assertNull(position("AAPL"), "sold");
		assertEquals(cash + aapl.getShares() * 120, sim.buyingPower, 0.01);
	}

	@Test
	@Order(5)
	void aNoteFromThePortfolioMapIsSaved() throws Exception {
		// the page anew, with the one position left, MSFT
		SwingUtilities.invokeAndWait(() -> Env.getPage().reload());
		await(() -> Env.getPage() instanceof PortfolioPage && Env.getPage().isRendered());
		clickTile("MSFT");
		click("Add Note");
		SecNoteDialog note = dialog(SecNoteDialog.class);
		assertTrue(note.getTitle().contains("Microsoft"));
		await(() -> find(note, JTextComponent.class, null) != null && find(note, JTextComponent.class, null).isEditable());
		SwingUtilities.invokeAndWait(() -> {
			try {
				Document text = find(note, JTextComponent.class, null).getDocument();
				text.insertString(text.getLength(), "Hold through the split", null);
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
		click("OK");
		// as the page's popups ask for it
		awaitServer(() -> String.valueOf(HasAccountDataService.get().getNote(TickerService.get().getTickerBySymbol("MSFT").getId()))
				.contains("Hold through the split"));
	}

	@Test
	@Order(6)
	void modifiedAndDeletedTradesGiveTheirCashChange() throws Exception {
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Trades"));
		pressRow("MSFT"); // the MSFT trade imported again, 5 shares at $200
		click("Modify Trade");
		await(() -> ((PortfolioPage) Env.getPage()).orders.editOrder != null);
		SwingUtilities.invokeAndWait(() -> ((PortfolioPage) Env.getPage()).orders.editOrder.shares.setValue(8d, true));
		click("OK");
		await(() -> Env.getPage() instanceof PortfolioPage && Env.getPage().isRendered() && orders().contains("\t8.0\t"));
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Trades"));
		pressRow("AAPL"); // the sale
		click("Delete Trade");
		await(() -> Env.getPage() instanceof PortfolioPage && Env.getPage().isRendered() && !orders().contains("-20.0"));

		EyeTable orders = onEdt(() -> ((PortfolioPage) Env.getPage()).orders.getTable());
		double cash = 100000;
		for (int i = 0; i < orders.getRowCount(); i++) {
			cash += orders.getDouble(i, orders.findColumn("available-change"));
		}
		assertEquals(100000 - 1000 - 1000 - 1000 - 8 * 200, cash, 0.01);
		assertEquals(cash, sim.buyingPower, 0.01);
		String summary = onEdt(() -> find(PortfolioSummaryView.class, null).createHighlightReport()).replaceAll("<[^>]*>", " ")
				.replaceAll("\\s+", " ");
		assertTrue(summary.contains(String.format("Buying Power $%,.2f ", cash)) && summary.contains(String.format("Cash $%,.2f ", cash)), summary);
	}

	@Test
	@Order(7)
	void ordersAddedWithAddMoreAreImportedWhenTheLastTickerIsBlank() throws Exception {
		click("Import Trades"); // the portfolio page's
		dialog("Import Trades");
		order("JPM", 3, 150);
		click("Add More");
		await(() -> ((OrderVodel) Env.get("import-order")).ticker.getValue() == null);
		click("OK");
		await(() -> position("JPM") != null);
		assertEquals(3, position("JPM").getShares(), 1e-9);
	}

	/** the orders table of the portfolio page as yaml */
	private static String orders() {
		PortfolioPage page = (PortfolioPage) Env.getPage();
		return page.orders.getTable() == null ? "" : page.orders.getTable().toYaml();
	}

	/** fills the Import Trades dialog's order: types the ticker in its field, which has the focus, then the others */
	private static void order(String symbol, double shares, double price) throws Exception {
		await(() -> find(JTextField.class, null) != null && find(JTextField.class, null).isShowing());
		SwingUtilities.invokeAndWait(() -> {
			find(JTextField.class, null).setText(symbol);
			S.setEditor(null); // on to the next field
			OrderVodel order = (OrderVodel) Env.get("import-order");
			order.shares.setValue(shares, true);
			order.date.setValue(DateUtil.parseUserDate("6/2/2025"), true);
			order.price.setValue(price, true);
		});
	}

	/** picks the file in the file chooser that shows */
	private static void choose(File file) throws Exception {
		await(() -> find(JFileChooser.class, null) != null);
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = find(JFileChooser.class, null);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
