package eye.swing.menu;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.clipboard;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.openScreener;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.connection.ClientConnectionService;
import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.page.stock.ResearchPage;
import eye.service.stock.TickerService;
import eye.swing.S;
import eye.swing.UserActions;
import eye.swing.common.TickerField;
import eye.swing.pick.PickMapView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.EncryptUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Page tools of demo in the program against the server stand-in: Window's font size and number/date
 * format; a saved trading model applied to a stock pick; a stock note kept over reopening; Publish's REST link, blog
 * link and page screenshot. Needs a display (xvfb-run).
 */
class PageToolsJobsTest {

	@BeforeAll
	static void start() throws Exception {
		UserActions.start("--login=demo:demo");
		awaitHome();
	}

	@Test
	void fontSizeAndNumberDateFormatChangeWhatThePageShows() throws Exception {
		home();
		// Read on the event thread. Font Reset has to bring back exactly this size.
		float size = onEdt(() -> find(AbstractButton.class, "Account Settings").getFont().getSize2D());
		click("Window", "Font +");
		await(() -> find(AbstractButton.class, "Account Settings") != null
				&& find(AbstractButton.class, "Account Settings").getFont().getSize2D() > size);
		awaitHome(); // the page is built anew, and signs in again
		click("Window", "Font Reset");
		await(() -> find(AbstractButton.class, "Account Settings") != null
				&& find(AbstractButton.class, "Account Settings").getFont().getSize2D() == size);
		awaitHome();

		openScreener("Large Cap");
		await(() -> find(S.frame, PickMapView.class, null) != null);
		PickMapView map = onEdt(() -> find(S.frame, PickMapView.class, null));
		// The screener's filter date, which the map shows formatted in the chosen locale.
		Date filtered = onEdt(() -> ((PickMapVodel) ((PickFilterPage) Env.getPage()).tickers).range.low.getValue());
		try {
			// Set back to the US format in finally, so a failure leaves no German dates for the
			// other tests.
			click("Window", "Germany/France/Spain/Canada(French)");
			// Compared against the MEDIUM date format of each locale.
			await(() -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMANY).format(filtered).equals(map.formatFilteredBy()));
		} finally {
			click("Window", "USA/UK/Canada(English)");
		}
		await(() -> DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(filtered).equals(map.formatFilteredBy()));
	}

	@Test
	void aStockNoteIsShownAgainAfterReopening() throws Exception {
		home();
		research("GE");
		click("Add Note");
		dialog("General Electric");
		await(() -> find(JTextComponent.class, null) != null && find(JTextComponent.class, null).isEditable());
		SwingUtilities.invokeAndWait(() -> {
			Document note = find(JTextComponent.class, null).getDocument();
			try {
				// Appends at the end, after any text the note already holds.
				note.insertString(note.getLength(), "Watch the spin-off", null);
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
		click("OK");
		home(); // at once: the note is saved all the same

		research("GE");
		click("Edit Notes");
		dialog("General Electric");
		await(() -> find(JTextComponent.class, null) != null && find(JTextComponent.class, null).getText().contains("Watch the spin-off"));
		click("OK");
		// Read back from the account data, which comes from the server.
		String kept = HasAccountDataService.get().getNote(TickerService.get().getTickerBySymbol("GE").getId());
		assertTrue(String.valueOf(kept).contains("Watch the spin-off"), "the server keeps the note");
	}

	@Test
	void aSavedTradingModelAppliedToAStockPickDrawsItsSignals() throws Exception {
		home();
		research("GE");
		ResearchPage pick = (ResearchPage) Env.getPage();
		// Trading Rules' "Buy and Hold Trading Model" picker, choosing the sample model; off the event thread, as the new page
		// asks the server for the model's rules at once and the client's assertions allow no server call on that thread
		new Thread(() -> pick.tradingModel.populate(NavService.get().getLoadNode("PE Swing", EyeType.tradingModel), true)).start();
		// Waits for a new page whose chart Holding column has both true and false rows.
		await(() -> Env.getPage() instanceof ResearchPage && Env.getPage() != pick && Env.getPage().isRendered()
				&& holding((ResearchPage) Env.getPage()).containsAll(List.of(true, false))); // buy and hold is always held
	}

	@Test
	void publishesTheRestLinkTheBlogLinkAndAPageScreenshot() throws Exception {
		openScreener("Low PE");
		long id = onEdt(() -> Env.getPage().getRecordId());
		click("Publish", "Publish For Rest API");
		// The clipboard must hold exactly this address, built from the encrypted key, the screener
		// id and the type.
		await(() -> (ClientConnectionService.get().getAddress() + "RestControl/get?key=" + EncryptUtil.encrypt("demo#demo")
				+ "&screener=" + EncryptUtil.encrypt(id + "#pickFilter") + "&date=today&metadata=false").equals(clipboard()));
		// a third party opens the address: the screener's tickers, one a line
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(clipboard())).build(),
				HttpResponse.BodyHandlers.ofString());
		EyeTable results = onEdt(() -> ((PickFilterPage) Env.getPage()).tickers.getSource().getTable());
		List<Object> tickers = new ArrayList<>();
		for (int i = 0; i < results.getRowCount(); i++) {
			tickers.add(results.getValueAt(i, "Ticker"));
		}
		// The order counts as well: the response lists the tickers in the order of the page's
		// table rows.
		assertEquals(tickers, List.of(answer.body().split("\n")));

		// the blog editor opens in the browser through the web site's login (with no browser, its link goes on the clipboard)
		List<String> launched = new CopyOnWriteArrayList<>();
		Log.setLevel(Log.Cat.BROWSER, Level.CONFIG);
		Log.addLogHandler(event -> launched.add(String.valueOf(event.getMessage())));
		click("Publish", "Write A Blog Post");
		await(() -> launched.stream().anyMatch(m -> m.startsWith("Launch:" + ClientConnectionService.get().getAddress()
				+ "AccountControl/websiteLogin?") && m.contains("post-new.php")));

		click("Publish", "Screenshot");
		// There must be exactly one file under this folder, so it has to hold no earlier
		// screenshot.
		Path shots = new File(System.getProperty("user.home"), "EquitiesLab/Screenshots").toPath();
		await(() -> shots.toFile().isDirectory() && files(shots).size() == 1 && files(shots).get(0).toFile().length() > 0);
		BufferedImage image = ImageIO.read(files(shots).get(0).toFile());
		assertNotNull(image);
		// The screenshot is taken of the frame's root pane, so their widths match.
		assertEquals(onEdt(() -> S.frame.getRootPane().getWidth()), image.getWidth());
	}

	private static void home() throws Exception {
		SwingUtilities.invokeAndWait(() -> NavService.get().goHome());
		awaitHome();
	}

	/** the home page's Chart Stock: box, given the ticker */
	private static void research(String symbol) throws Exception {
		// Adding a ticker to the box opens its research page.
		SwingUtilities.invokeAndWait(() -> find(S.frame, TickerField.class, null).addTicker(TickerService.get().getTickerBySymbol(symbol)));
		await(() -> Env.getPage() instanceof ResearchPage && Env.getPage().isRendered());
	}

	/** the chart's Holding column: when the model holds the stock */
	private static Set<Object> holding(ResearchPage page) {
		Set<Object> values = new HashSet<>();
		TimeTableModel chart = page.viewGraph.getSource();
		// With no chart or no Holding column yet, the set stays empty and the wait goes on.
		for (int row = 0; chart != null && chart.findColumn("Holding") != -1 && row < chart.getRowCount(); row++) {
			values.add(chart.getValueAt(row, chart.findColumn("Holding")));
		}
		return values;
	}

	/**
	 * Walks the folder's subfolders too. Any error, such as a missing folder, gives an empty list.
	 */
	private static List<Path> files(Path dir) {
		try (Stream<Path> all = Files.walk(dir)) {
			return all.filter(Files::isRegularFile).collect(Collectors.toList());
		} catch (Exception e) {
			return List.of();
		}
	}
}
