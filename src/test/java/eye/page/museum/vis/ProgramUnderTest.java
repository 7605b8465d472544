package eye.page.museum.vis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.HoldingPage;
import eye.stub.server.EyeServerStub;
import eye.swing.S;
import eye.util.EncryptUtil;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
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
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * For the tests of the jobs: the program started as a user starts it (--login) against a server stand-in of its own on a
 * free port, and a user's clicks on what it shows. Needs a display (xvfb-run); the window stays open until the JVM ends.
 */
public class ProgramUnderTest {

	public static int port;

	/** the stand-in, with the sign-in kept apart from the other tests' settings */
	public static void startServer() throws Exception {
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		new EyeServerStub(new File("stubs/server-data"), null, Files.createTempDirectory("batch").toFile()).start(port);
	}

	/** signs in as user:password, and waits for the home page */
	public static void login(String login) throws Exception {
		EquitiesLab.main(new String[] { "http://localhost:" + port + "/", "--login=" + login });
		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady() && S.frame.isShowing());
	}

	/** what another account does meanwhile: a GET of the stand-in as that account */
	public static String call(String user, String password, String pathAndQuery) throws Exception {
		HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port
				+ "/" + pathAndQuery + "&userName=" + user + "&password=" + EncryptUtil.encrypt(password))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(answer.statusCode() == 200, answer.body());
		return answer.body();
	}

	/** waits up to a minute for the condition, checked on the event thread */
	public static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		for (long end = System.currentTimeMillis() + 60000; !met[0] && System.currentTimeMillis() < end; Thread.sleep(250)) {
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T) result[0];
	}

	/** waits for a shown component of the type whose text or tool tip has the given text, or any of the type for null */
	public static <T extends Component> T find(Class<T> type, String text) throws Exception {
		List<T> found = new ArrayList<>();
		await(() -> {
			for (Window window : Window.getWindows()) {
				collect(window, type, text, found);
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static <T extends Component> void collect(Component c, Class<T> type, String text, List<T> found) {
		if (!c.isShowing()) {
			return;
		}
		String shown = c instanceof AbstractButton ? ((AbstractButton) c).getText() : c instanceof JLabel ? ((JLabel) c).getText() : null;
		String tip = c instanceof JComponent ? ((JComponent) c).getToolTipText() : null;
		if (type.isInstance(c) && (text == null || shown != null && shown.contains(text) || tip != null && tip.contains(text))) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collect(child, type, text, found);
			}
		}
	}

	/** clicks the shown button with the text, once there is one */
	public static void click(String text) throws Exception {
		AbstractButton button = find(AbstractButton.class, text);
		SwingUtilities.invokeLater(button::doClick);
	}

	/** a click of the mouse at x, y of the component */
	public static void press(Component c, int x, int y) {
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false,
						MouseEvent.BUTTON1));
			}
		});
	}

	/** clicks the row of the shown table that has the text in a cell */
	public static void pressRow(String text) throws Exception {
		JTable[] table = new JTable[1];
		int[] row = { -1 };
		await(() -> {
			for (Window window : Window.getWindows()) {
				List<JTable> tables = new ArrayList<>();
				collect(window, JTable.class, null, tables);
				for (JTable t : tables) {
					for (int r = 0; r < t.getRowCount(); r++) {
						for (int col = 0; col < t.getColumnCount(); col++) {
							if (String.valueOf(t.getValueAt(r, col)).contains(text)) {
								table[0] = t;
								row[0] = r;
							}
						}
					}
				}
			}
			return table[0] != null;
		});
		Rectangle cell = onEdt(() -> table[0].getCellRect(row[0], 0, true));
		press(table[0], cell.x + cell.width / 2, cell.y + cell.height / 2);
	}
}
