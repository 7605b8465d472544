package eye.swing.menu;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.awaitServer;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.freePort;
import static eye.swing.UserActions.menuItem;
import static eye.swing.UserActions.pressRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.command.EyeCommandService;
import eye.client.connection.ClientConnectionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.AccountPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.stub.server.EyeServerStub;
import eye.swing.S;
import eye.swing.UserActions;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.HttpConnectionService;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The admin and debug menus of the program started as a user starts it, as the admin account eq_robot, against the server
 * stand-in; a second stand-in is the other server that Debug copies to and from. Needs a display (xvfb-run).
 */
class AdminAndDebugJobsTest {

	static String otherUrl;
	/**
	 * Kept so the F2 test can build the help url on this port.
	 */
	static int commandPort;

	@BeforeAll
	static void start() throws Exception {
		int otherPort = freePort();
		commandPort = freePort();
		new EyeServerStub(new File("stubs/server-data"), null, Files.createTempDirectory("batch").toFile()).start(otherPort);
		// Debug's local host and testing servers are the second stand-in
		otherUrl = "http://localhost:" + otherPort + "/";
		System.setProperty("eye.server.localhost", otherUrl);
		System.setProperty("eye.server.testing", otherUrl);
		// as --use-commands sets it, on a free port
		EyeCommandService.PORT = commandPort;

		UserActions.start("--login=eq_robot:robot");
		awaitHome();
	}

	@Test
	void adminConsoleListsTheAccountsAndAnswersItsActions() throws Exception {
		admin();
		click("Show accounts");
		// column reads the table model, so it sees the values whatever order the view shows.
		await(() -> column(find(S.frame, JTable.class, null), "name").containsAll(List.of("demo", "prof", "student", "eq_robot")));

		// Admin Action and Apply Action to Account
		assertTrue(HttpConnectionService.get().getAdmin(false, "help").contains("checkStatus"));
		assertTrue(HttpConnectionService.get().getAdmin(true, "checkStatus", "account", "prof").contains("Professor Demo"));
	}

	@Test
	void renameCategoryAndDeleteUserTakeEffect() throws Exception {
		// A new account is made for deletion, so no account that the tests sign in as is removed.
		EyeRecord account = new EyeRecord();
		account.setName("leaver");
		account.setLabel("Leaving User");
		account.set("password", "leaver");
		HttpConnectionService.get().put("AccountControl/addAccount", account, new HashMap<>());
		admin();

		// the box's first line is the category, the second its new name: the samples' category
		SwingUtilities.invokeAndWait(() -> find(S.frame, JTextArea.class, null).setText("Samples\nExamples"));
		click("Rename Category");
		dialog("replace Samples with Examples?");
		click("Yes");
		// what the Explorer lists
		awaitServer(() -> HttpConnectionService.get().get("AccountControl/getHome").toYaml().contains("Examples:Low PE"));

		click("Show accounts");
		pressRow("leaver");
		click("Delete User");
		dialog("Are you sure you want to delete leaver?");
		click("Yes");
		awaitServer(() -> !HttpConnectionService.get().get("AccountControl/getAvailableRecords", "dataType", "account").toYaml()
				.contains("leaver"));
		// Show accounts again reloads the list after the delete.
		click("Show accounts");
		await(() -> column(find(S.frame, JTable.class, null), "name").contains("demo")
				&& !column(find(S.frame, JTable.class, null), "name").contains("leaver"));
	}

	@Test
	void debugCopiesAScreenerToTheOtherServerAndLoadsItBack() throws Exception {
		// an own copy of the sample screener Low PE
		EyeTable home = HttpConnectionService.get().get("AccountControl/getHome").require("home");
		// Searches backwards from the last row. If no label ends with "Low PE", the index falls
		// below zero and getValueAt fails.
		int sample = home.getRowCount() - 1;
		while (!((String) home.getValueAt(sample, "label")).endsWith("Low PE")) {
			sample--;
		}
		EyeRecord screener = HttpConnectionService.get().get("PickFilterControl/load", "id", home.getValueAt(sample, "id"));
		// Without its id, save stores a new record and returns its new id.
		screener.remove("id");
		screener.setLabel("Copy Test");
		long id = HttpConnectionService.get().put("PickFilterControl/save", screener, new HashMap<>()).getId();
		PickFilterPage opened = new PickFilterPage();
		opened.setRecordId(id);
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(opened));
		await(() -> Env.getPage() == opened && "Copy Test".equals(opened.getLabel()) && menuItem("Debug", "Save New Copy To Local Host") != null);

		SwingUtilities.invokeAndWait(() -> menuItem("Debug", "Save New Copy To Local Host").doClick());
		long copyId = Long.parseLong((String) opened.getMeta("meta-page-id-localhost"));
		assertEquals(id, copyId, "the servers keep the same ids, as copies of one database do");
		// someone changes the copy on the other server
		ClientConnectionService.resetUrl(otherUrl);
		try {
			EyeRecord copy = HttpConnectionService.get().get("PickFilterControl/load", "id", copyId);
			assertEquals("Copy Test", copy.getLabel());
			copy.setDescription("Changed on the other server");
			HttpConnectionService.get().put("PickFilterControl/save", copy, new HashMap<>());
		} finally {
			// Restored in finally, so an assertion failure cannot leave later calls aimed at the
			// other server.
			ClientConnectionService.resetUrl(ClientConnectionService.PLAY_URL);
		}
		// Saves the account data holding the copy's meta id before Load From Testing reads it.
		HasAccountDataService.get().save(); // the meta id of the copy

		SwingUtilities.invokeAndWait(() -> menuItem("Debug", "Load From Testing").doClick());
		// Relies on the click having loaded the page before it returns.
		PickFilterPage loaded = (PickFilterPage) Env.getPage();
		assertTrue(loaded.summary.description.getValue().contains("Changed on the other server"));
		HasAccountDataService.get().save();
		// The description loaded from testing must have reached the main server under the original
		// id.
		assertTrue(HttpConnectionService.get().get("PickFilterControl/load", "id", id).getDescription().contains("Changed on the other server"));
	}

	@Test
	void aRemoteLogEntryReachesTheProgramsServerWithItsText() throws Exception {
		// Debug > Test Messages, while a copy talks to the other server
		ClientConnectionService.resetUrl(otherUrl);
		try {
			// Logged while the connection points at the other server, yet the entry must reach the
			// main server.
			Log.warning(null, new UserException("Should appear as remote message without stacktrace", false));
		} finally {
			ClientConnectionService.resetUrl(ClientConnectionService.PLAY_URL);
		}
		awaitServer(() -> HttpConnectionService.get().getAdmin(false, "checkStatus", "account", "eq_robot")
				.contains("Should appear as remote message without stacktrace"));
		ClientConnectionService.resetUrl(otherUrl);
		try {
			// The other server must not have the entry.
			assertFalse(HttpConnectionService.get().getAdmin(false, "checkStatus", "account", "eq_robot").contains("Should appear"));
		} finally {
			ClientConnectionService.resetUrl(ClientConnectionService.PLAY_URL);
		}
	}

	@Test
	void f2OpensTheCommandServiceHelpOnItsOwnPort() throws Exception {
		List<String> launched = new CopyOnWriteArrayList<>();
		// The BROWSER category at CONFIG lets the launch message reach the handler. The list is
		// copy-on-write because the handler may run on another thread while awaitServer reads it.
		Log.setLevel(Log.Cat.BROWSER, Level.CONFIG);
		Log.addLogHandler(event -> launched.add(String.valueOf(event.getMessage())));
		// processKeyBindings sends F2 to the root's key bindings without a real keyboard.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(
				new KeyEvent(S.root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
		String help = "http://localhost:" + commandPort + "/commands/help";
		awaitServer(() -> launched.contains("Launch:" + help));
		// The help page is fetched from the command service itself on its port.
		try (InputStream in = new URL(help).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("reload the current page"));
		}
	}

	/** Account Settings' Admin tab */
	private static void admin() throws Exception {
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(new AccountPage()));
		// Waits until the Admin frame exists, since showFrame needs it.
		await(() -> Env.getPage() instanceof AccountPage && S.docker.mgr.getFrame("Admin") != null);
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Admin"));
	}

	private static List<Object> column(JTable table, String name) {
		List<Object> values = new ArrayList<>();
		// Gathers the rows of every column with the name; a null table gives an empty list.
		for (int c = 0; table != null && c < table.getModel().getColumnCount(); c++) {
			for (int r = 0; name.equals(table.getModel().getColumnName(c)) && r < table.getModel().getRowCount(); r++) {
				values.add(table.getModel().getValueAt(r, c));
			}
		}
		return values;
	}
}
