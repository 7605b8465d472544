package eye.swing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.TickerTableModel;
import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.AccountPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.stub.server.EyeServerStub;
import eye.swing.common.ComboBoxView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.EncryptUtil;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapView;

/** What the tests do as a user of the program does: start it against a server stand-in, find and click by text. */
public class UserActions {

	/** the port of the server stand-in started last */
	public static int port;

	/** starts a server stand-in on a free port and the program against it with the arguments */
	public static void start(String... args) throws Exception {
		startServer();
		startProgram(args);
	}

	/** starts a server stand-in on a free port */
	public static EyeServerStub startServer() throws Exception {
		// the sign-in is stored, and files kept in ~/.equitieslab: keep them apart from the other tests' and the user's
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		// Set before the program starts, since anything that reads user.home earlier keeps the old
		// value.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		return startServer(Files.createTempDirectory("batch").toFile());
	}

	/** starts a server stand-in on a free port with the batch dir, and points the outside hosts at it (-Deye.outside) */
	public static EyeServerStub startServer(File batch) throws Exception {
		port = freePort();
		// Set before the stub and the program start, so both see the outside address.
		System.setProperty("eye.outside", "http://localhost:" + port + "/outside/");
		// Reads stubs/server-data relative to the working directory.
		EyeServerStub stub = new EyeServerStub(new File("stubs/server-data"), null, batch);
		stub.start(port);
		return stub;
	}

	/** a free port of this machine */
	public static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes on return, so the stub binds
		// the port afresh.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	/** starts the program against the server stand-in with the arguments */
	public static void startProgram(String... args) throws Exception {
		for (String arg : args) {
			if (arg.startsWith("--login=")) {
				// the user answered the tutorial nag (TutorialNagTest's job) "no" before
				String[] account = arg.substring(8).split(":");
				// The path ends in "?", so the "&userName=" that call appends makes a valid query.
				call(account[0], account[1], "AccountControl/stopNaggingLesson?");
			}
		}
		String[] all = new String[args.length + 1];
		all[0] = "http://localhost:" + port + "/";
		System.arraycopy(args, 0, all, 1, args.length);
		EquitiesLab.main(all);
	}

	/** what another account does meanwhile: a GET of the stand-in as that account */
	public static String call(String user, String password, String pathAndQuery) throws Exception {
		// The path must already hold "?". The password goes encrypted, as the program sends it.
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
				+ "/" + pathAndQuery + "&userName=" + user + "&password=" + EncryptUtil.encrypt(password))).build(),
				HttpResponse.BodyHandlers.ofString());
		// Any status but 200 fails the test, with the body as the message.
		assertTrue(answer.statusCode() == 200, answer.body());
		return answer.body();
	}

	/** waits for the home page with its welcome actions */
	public static void awaitHome() throws Exception {
		// The home page shows before its dock and the auth service are ready, so all of them are
		// awaited.
		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady()
				&& find(AbstractButton.class, "Account Settings") != null && EqClientAuthService.get() != null
				&& EqClientAuthService.get().isReady());
	}

	/** opens the screener of the label from the Explorer, as a double click there does */
	public static void openScreener(String label) throws Exception {
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(NavService.get().getLoadNode(label, EyeType.pickFilter)));
		// Display Id in the File menu marks the page's menus as built.
		await(() -> Env.getPage() instanceof PickFilterPage && Env.getPage().getLabel().endsWith(label) && Env.getPage().isRendered()
				&& menuItem("File", "Display Id") != null);
	}

	/** Account Settings' "Connect to brokerage" box, set to the brokerage as the user picks it */
	public static void chooseBrokerage(String brokerage) throws Exception {
		click("Account Settings");
		// the page shows before its Account dock
		await(() -> Env.getPage() instanceof AccountPage && Env.getPage().isRendered()
				&& ((AccountPage) Env.getPage()).summary.brokerage.isRendered());
		SwingUtilities.invokeAndWait(() -> ((ComboBoxView) ((AccountPage) Env.getPage()).summary.brokerage.getWidget()).combo
				.setSelectedItem(brokerage));
	}

	/** the position the program holds in the ticker, or null */
	public static EyePosition position(String symbol) {
		return ClientPositionService.get().getPosition(TickerService.get().getTickerBySymbol(symbol).getId());
	}

	/** true if the home page's map shows the ticker */
	public static boolean onMap(String symbol) {
		// Off the home page there are no tiles, and the answer is false.
		TickerTableModel tiles = Env.getPage() instanceof HoldingPage ? ((HoldingPage) Env.getPage()).tickers.getSource() : null;
		EyeTable map = tiles == null ? null : tiles.getTable();
		for (int i = 0; map != null && i < map.getRowCount(); i++) {
			if (symbol.equals(map.getValueAt(i, "Ticker"))) {
				return true;
			}
		}
		return false;
	}

	/** clicks the middle of the ticker's tile on the map showing, which opens the tile's popup */
	public static void clickTile(String symbol) throws Exception {
		// A tile has bounds only once the map shows and has laid it out.
		await(() -> map(S.frame) != null && cell((AbstractTreeMapNode) map(S.frame).getModel().getRoot(), symbol) != null);
		TreeMapView<?> map = onEdt(() -> map(S.frame));
		Rectangle2D cell = onEdt(() -> cell((AbstractTreeMapNode) map.getModel().getRoot(), symbol));
		// The centre is truncated to whole pixels.
		press(map, (int) cell.getCenterX(), (int) cell.getCenterY());
	}

	private static TreeMapView<?> map(Component c) {
		TreeMapView<?> found = c instanceof TreeMapView && c.isShowing() ? (TreeMapView<?>) c : null;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			// Depth first; after the first showing map, no further children are searched.
			found = found != null ? found : map(child);
		}
		return found;
	}

	private static Rectangle2D cell(AbstractTreeMapNode node, String symbol) {
		Rectangle2D found = node != null && node.isLeaf() && symbol.equals(node.getLabelName()) ? node.getBounds() : null;
		// A leaf matches by its label name; only inner nodes are searched further.
		for (Object child : node != null && !node.isLeaf() ? node.getChildren() : List.of()) {
			found = found != null ? found : cell((AbstractTreeMapNode) child, symbol);
		}
		return found;
	}

	/** waits for a message to the user, which the page's Messages panel keeps, that holds the text */
	public static void reported(String text) throws Exception {
		// S.docker is null until a page with a dock has been built.
		await(() -> S.docker != null && reported(S.docker.alertPanel, text));
	}

	private static boolean reported(Component c, String text) {
		boolean found = c instanceof JTextComponent && ((JTextComponent) c).getText().contains(text);
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			// Searches the whole tree, as |= does not stop at the first match.
			found |= reported(child, text);
		}
		return found;
	}

	/** waits up to a minute for the condition, checked on the event thread */
	public static void await(BooleanSupplier condition) throws Exception {
		boolean met = false;
		// Checks every 200 ms for up to 60 seconds, each time on the event thread. If the
		// condition is never met, the assert fails.
		for (long end = System.currentTimeMillis() + 60000; !met && System.currentTimeMillis() < end; Thread.sleep(200)) {
			met = onEdt(condition::getAsBoolean);
		}
		assertTrue(met);
	}

	/** waits up to a minute for the condition, checked on this thread, as calls to the server must be */
	public static void awaitServer(BooleanSupplier condition) throws Exception {
		boolean met = false;
		// Never on the event thread, so a blocking server call cannot freeze the UI.
		for (long end = System.currentTimeMillis() + 60000; !met && System.currentTimeMillis() < end; Thread.sleep(200)) {
			met = condition.getAsBoolean();
		}
		assertTrue(met);
	}

	public static <T> T onEdt(Supplier<T> value) throws Exception {
		// The list holds the result because the lambda cannot assign a local. invokeAndWait throws
		// if called on the event thread itself.
		List<T> result = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> result.add(value.get()));
		return result.get(0);
	}

	public static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/** the first component of the type whose text or tool tip is the text (any, if null) under c, menus left out */
	public static <T extends Component> T find(Component c, Class<T> type, String text) {
		// Hidden components never match. A text may match the tool tip instead, as for icon-only
		// buttons.
		if (type.isInstance(c) && c.isVisible() && (text == null || text.equals(text(c))
				|| c instanceof JComponent && text.equals(((JComponent) c).getToolTipText()))) {
			return type.cast(c);
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			T found = find(child, type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** the component in a dialog showing, else in the program's window */
	public static <T extends Component> T find(Class<T> type, String text) {
		// Dialogs first, so a modal dialog's button wins over a frame button of the same text.
		for (boolean dialogs : new boolean[] { true, false }) {
			for (Window w : Window.getWindows()) {
				T found = w.isShowing() && w instanceof Dialog == dialogs ? find(w, type, text) : null;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** the item of the menu bar's menu whose name ends with menu, also in its sub menus */
	public static JMenuItem menuItem(String menu, String item) {
		// S.root or its bar is null until the frame is built, and then the answer is null.
		for (int i = 0; S.root != null && S.root.bar != null && i < S.root.bar.getMenuCount(); i++) {
			JMenu found = S.root.bar.getMenu(i);
			if (found != null && found.getText().endsWith(menu)) {
				return item(found, item);
			}
		}
		return null;
	}

	private static JMenuItem item(JMenu menu, String text) {
		for (Component c : menu.getMenuComponents()) {
			// Sub menus are searched depth first; separators and other non-items are skipped.
			JMenuItem found = !(c instanceof JMenuItem) ? null
					: c instanceof JMenu ? item((JMenu) c, text) : text.equals(text(c)) ? (JMenuItem) c : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** waits for the menu's item and clicks it later on the event thread, as a dialog it opens blocks */
	public static void click(String menu, String item) throws Exception {
		await(() -> menuItem(menu, item) != null && menuItem(menu, item).isEnabled());
		JMenuItem found = onEdt(() -> menuItem(menu, item));
		// invokeLater, because invokeAndWait would block until a modal dialog opened by the click
		// closes.
		SwingUtilities.invokeLater(found::doClick);
	}

	/** waits for the button and clicks it later on the event thread, as a dialog it opens blocks */
	public static void click(String text) throws Exception {
		await(() -> find(AbstractButton.class, text) != null && find(AbstractButton.class, text).isEnabled());
		AbstractButton button = onEdt(() -> find(AbstractButton.class, text));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** waits for a dialog whose message or title holds the text */
	public static void dialog(String text) throws Exception {
		await(() -> dialogText(text) != null);
	}

	/** waits for a shown dialog of the type */
	public static <D extends Window> D dialog(Class<D> type) throws Exception {
		// Each poll may add the same windows again; only the first is returned.
		List<D> found = new ArrayList<>();
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found.add(type.cast(w));
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** types the text in the first text field of the dialog showing */
	public static void type(String text) throws Exception {
		await(() -> find(JTextComponent.class, null) != null);
		// The first text component of a showing dialog, else of the frame.
		SwingUtilities.invokeAndWait(() -> find(JTextComponent.class, null).setText(text));
	}

	/** a click of the mouse at x, y of the component */
	public static void press(Component c, int x, int y) {
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				// Pressed, released and clicked are dispatched in order with a click count of 1,
				// without moving the real mouse.
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
						MouseEvent.BUTTON1));
			}
		});
	}

	/** clicks the row of a shown table that has the text in a cell */
	public static void pressRow(String text) throws Exception {
		JTable[] table = new JTable[1];
		// Arrays hold the match, since the lambda cannot assign locals.
		int[] row = { -1 };
		await(() -> {
			List<JTable> tables = new ArrayList<>();
			for (Window window : Window.getWindows()) {
				tables(window, tables);
			}
			for (JTable t : tables) {
				for (int r = 0; r < t.getRowCount(); r++) {
					for (int col = 0; col < t.getColumnCount(); col++) {
						// Without a break, the last matching cell wins.
						if (String.valueOf(t.getValueAt(r, col)).contains(text)) {
							table[0] = t;
							row[0] = r;
						}
					}
				}
			}
			return table[0] != null;
		});
		Rectangle cell = onEdt(() -> table[0].getCellRect(row[0], 0, true));
		// Clicks the centre of the row's first column.
		press(table[0], cell.x + cell.width / 2, cell.y + cell.height / 2);
	}

	private static void tables(Component c, List<JTable> found) {
		if (c instanceof JTable && c.isShowing()) {
			found.add((JTable) c);
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			tables(child, found);
		}
	}

	/** the text on the system clipboard */
	public static String clipboard() {
		try {
			// Null when the clipboard holds no string or cannot be read.
			return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		} catch (Exception e) {
			return null;
		}
	}

	private static String dialogText(String text) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog && w.isShowing()) {
				StringBuilder all = new StringBuilder(((Dialog) w).getTitle());
				JOptionPane pane = find(w, JOptionPane.class, null);
				// Title and message are joined, so the text may be found in either.
				all.append('\n').append(pane == null ? "" : pane.getMessage());
				if (all.toString().contains(text)) {
					return all.toString();
				}
			}
		}
		return null;
	}

	private static String text(Component c) {
		// Button text is trimmed, and a null text becomes "null".
		return c instanceof AbstractButton ? String.valueOf(((AbstractButton) c).getText()).trim()
				: c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
	}
}
