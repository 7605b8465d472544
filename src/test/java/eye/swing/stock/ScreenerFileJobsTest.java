package eye.swing.stock;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.clipboard;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.openScreener;
import static eye.swing.UserActions.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.swing.UserActions;
import eye.transfer.HttpConnectionService;
import eye.vodel.page.Env;

import java.awt.event.KeyEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Screeners of demo in the program against the server stand-in: next and previous item of a
 * group, the internal link and id; save as, save, reload, restore from autosave, the leave-page prompt's save, delete.
 * Needs a display (xvfb-run).
 */
class ScreenerFileJobsTest {

	/**
	 * Started once. The tests are unordered and each opens its screener itself.
	 */
	@BeforeAll
	static void start() throws Exception {
		UserActions.start("--login=demo:demo");
		awaitHome();
	}

	@Test
	void goesToTheNextAndPreviousScreenerOfTheGroupAndCopiesItsLinkAndId() throws Exception {
		// the group lists the one saved last first
		openScreener("Low PE");
		// Taken before leaving, to compare with the copied id and link.
		long id = onEdt(() -> Env.getPage().getRecordId());
		click("Window", "Next Stock Screener");
		await(() -> label().endsWith("Large Cap"));
		click("Window", "Previous Stock Screener");
		await(() -> label().endsWith("Low PE"));

		click("File", "Display Id");
		// The clipboard holds the id as plain digits.
		await(() -> (id + "").equals(clipboard()));
		click("File", "Generate Internal Link");
		// The link is the id between "stockscreener-" and "-link".
		await(() -> ("stockscreener-" + id + "-link").equals(clipboard()));
	}

	@Test
	void savesAsSavesReloadsRestoresAnAutosaveSavesOnLeavingAndDeletes() throws Exception {
		openScreener("Low PE");
		long sample = onEdt(() -> Env.getPage().getRecordId());
		click("File", "Save As");
		dialog("Save Stock Screener As");
		type("My Value Screen");
		click("OK");
		// A record id other than the sample's means Save As made a new record; not dirty means it
		// was saved.
		await(() -> "My Value Screen".equals(label()) && Env.getPage().getRecordId() != null
				&& Env.getPage().getRecordId() != sample && !Env.getPage().isDirty());
		long id = onEdt(() -> Env.getPage().getRecordId());

		Thread.sleep(1100); // autosaves are stamped to the second
		describe("first version");
		click("File", "Save");
		await(() -> !Env.getPage().isDirty());
		Thread.sleep(1100); // autosaves are stamped to the second
		describe("second version");
		click("File", "Save");
		await(() -> !Env.getPage().isDirty());
		// The server holds the last save.
		assertEquals("second version", saved(id));

		// Reload drops the unsaved description and brings back the saved one.
		describe("not saved");
		click("File", "Reload");
		await(() -> "second version".equals(description()));

		click("File", "Restore Autosave");
		dialog("Restore from autosave");
		SwingUtilities.invokeAndWait(() -> {
			JTree tree = find(JTree.class, null);
			tree.setSelectionRow(tree.getRowCount() - 2); // newest first, the last one is the copy saved as
			// Enter opens the selected autosave.
			tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
		});
		// The autosave is restored into the same record without saving: the server still holds the
		// second version.
		await(() -> "first version".equals(description()) && Long.valueOf(id).equals(Env.getPage().getRecordId()));
		assertEquals("second version", saved(id));

		// leaving the changed page through the bread crumbs, "Save, then leave"
		describe("saved on leaving");
		// invokeLater, because canLeavePage opens a modal prompt that dialog() waits for.
		SwingUtilities.invokeLater(() -> Env.getPage().canLeavePage(() -> NavService.get().goHome()));
		dialog("You have unsaved changes");
		click("Save, then leave");
		await(() -> Env.getPage() instanceof HoldingPage);
		assertEquals("saved on leaving", saved(id));

		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(id));
		await(() -> "My Value Screen".equals(label()));
		click("File", "Delete");
		dialog("Are you sure you want to delete me?");
		click("Yes");
		await(() -> Env.getPage() instanceof HoldingPage);
		// Deletion is checked in the server's home listing.
		assertFalse(HttpConnectionService.get().get("AccountControl/getHome").toYaml().contains("My Value Screen"));
	}

	private static String label() {
		return Env.getPage().getLabel();
	}

	private static String description() {
		return ((PickFilterSummaryVodel) ((PickFilterPage) Env.getPage()).summary).description.getValue();
	}

	/** as the user types the screener's description */
	private static void describe(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((PickFilterSummaryVodel) ((PickFilterPage) Env.getPage()).summary).description.setValue(text, true));
		// The page must be dirty, or Save and the leave prompt would have nothing to act on.
		assertTrue(onEdt(() -> Env.getPage().isDirty()));
	}

	/** the description the server keeps */
	private static String saved(long id) {
		// Read from the server, not from the page.
		return HttpConnectionService.get().get("PickFilterControl/load", "id", id).getDescription();
	}
}
