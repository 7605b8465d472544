package eye.swing.term.widget;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.FormulaPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.prop.FredProp;
import eye.swing.S;
import eye.swing.common.AbstractNameDialog;
import eye.swing.stock.EditorView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The term editor of a new stock screener, the program started as a user starts it against the
 * server stand-in. The term edits use the formula that the first test saves. Needs a display (xvfb-run). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TermEditorTest {

	/**
	 * Kept for test 3, which reads this page's results.
	 */
	static PickFilterPage page;

	@BeforeAll
	static void openANewScreener() throws Exception {
		start("--login=demo:demo");
		// the home page shown with its results: an update answer that came later would fill the next page
		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady() && S.frame.isShowing()
				&& ((HoldingPage) Env.getPage()).tickers.getSource() != null && !S.root.isPreparingUpdate());

		// Create Stock Screener, then Done in its name dialog
		SwingUtilities.invokeLater(() -> NavService.get().goForward(new PickFilterPage()));
		AbstractNameDialog name = dialog(AbstractNameDialog.class);
		// Runs the dialog with its default name, as Done does.
		onEdt(name::callRun);
		// Waits for the filter term's view, which every test edits.
		await(() -> Env.getPage() instanceof PickFilterPage && view(filter()) != null);
		page = Env.getPage();
		onEdt(() -> S.docker.showFrame("Editor"));
	}

	@Test
	@Order(1)
	void saveVariableAsFormulaNeedsADescriptionAndKeepsTheLabel() throws Exception {
		onEdt(() -> view(filter()).callSetValue("Close > 100"));
		SwingUtilities.invokeLater(() -> new TermAction.SaveMacroAction().doAction(view(filter())));
		CreateFormulaDialog dialog = dialog(CreateFormulaDialog.class);
		onEdt(() -> {
			dialog.labelBox.setText("Expensive");
			dialog.desc.setText("");
			dialog.callRun();
		});
		// Checked at once: a refused run leaves the dialog open.
		assertTrue(dialog.isShowing(), "a blank description is refused");

		onEdt(() -> {
			dialog.desc.setText("Priced over 100");
			dialog.callRun();
		});
		// The saved formula appears among the user's nodes after a round trip, so it is awaited.
		await(() -> NavService.get().getMyNode("Expensive", EyeType.macro) != null);
		assertEquals("Expensive", NavService.get().getMyNode("Expensive", EyeType.macro).getName());
	}

	@Test
	@Order(2)
	void cutAddFormulaUndoPasteAndDisable() throws Exception {
		// Child 1 of the "and" is "P/E > 50"; cutting it leaves a hole there.
		onEdt(() -> view(filter()).callSetValue("Close > 1 and P/E > 50"));
		String typed = filter().toPrettyString();
		onEdt(() -> view(filter().getChild(1)).callCut(true));
		LoadNode expensive = NavService.get().getMyNode("Expensive", EyeType.macro);
		// The formula goes into the hole left by the cut.
		onEdt(() -> ((EditorView) S.root).insertFormula(expensive, view(filter().getChild(1)), false));
		// the formula's label makes it a number, which the hole compares
		assertEquals("Expensive > number", filter().getChild(1).toPrettyString());

		// Undoing the insert leaves the hole again, so pasting the cut term gives back the typed
		// filter.
		onEdt(() -> ((EditorView) S.root).undo());
		onEdt(() -> view(filter().getChild(1)).callPaste());
		assertEquals(typed, filter().toPrettyString(), "the cut term is still on the clipboard");

		// The 50 of "P/E > 50" becomes 60.
		onEdt(() -> view(filter().getChild(1).getChild(1)).callSetValue("60"));
		onEdt(() -> new TermAction.DisableAction().doAction(view(filter().getChild(1))));
		assertFalse(filter().getChild(1).isEnabled());
		// Undo runs in reverse: first re-enabling, then back to 50.
		onEdt(() -> ((EditorView) S.root).undo());
		assertTrue(filter().getChild(1).isEnabled());
		assertEquals(typed.replace("50", "60"), filter().toPrettyString());
		onEdt(() -> ((EditorView) S.root).undo());
		assertEquals(typed, filter().toPrettyString());

		// New Tab with the default name
		SwingUtilities.invokeLater(() -> ((EditorView) S.root).createVarTab());
		AbstractNameDialog tab = dialog(AbstractNameDialog.class);
		onEdt(tab::callRun);
		assertFalse(tab.isShowing());
		// The default name var0 is registered as plot_var0.
		assertTrue(Env.get("plot_var0") instanceof TermVodel);
	}

	@Test
	@Order(3)
	void pastedFredUrlIsALabelledPropertyThatScreens() throws Exception {
		onEdt(() -> view(filter()).callSetValue("https://fred.stlouisfed.org/series/DGS10"));
		// After the URL is pasted, child 0 holds a FredProp as its value.
		FredProp fred = (FredProp) ((ValueTermVodel) filter().getChild(0)).getValue();
		onEdt(() -> view(filter().getChild(1)).callSetValue("1"));
		// The series' label arrives after loading, so it is awaited.
		await(() -> !fred.isLoading());
		assertTrue(fred.getLabel().contains("DGS10 (stand-in series)"), fred.getLabel());

		// Results > Refresh
		HasAccountDataService.get().update(CompletableFuture.completedFuture(null));
		EyeTable results = page.tickers.getSource().getTable();
		assertTrue(results.getRowCount() > 0, "the yield is above 1% on the return date");
	}

	/** The pages with term tabs, the screener and a formula, are left with nothing reported */
	@Test
	@Order(4)
	void leavingPagesWithTermTabsReportsNothing() throws Exception {
		// The handler may be called on other threads while the test reads the list.
		List<String> severe = new CopyOnWriteArrayList<>();
		Log.addLogHandler(event -> {
			if (event.getLevel() == Level.SEVERE) {
				severe.add(event.getMessage());
			}
		});
		// from the screener with its tab var0 to the shared formula Rebalance Quarterly (as the Explorer opens it), then home
		onEdt(() -> NavService.get().teleportTo(NavService.get().getLoadNode("Rebalance Quarterly", EyeType.macro)));
		await(() -> Env.getPage() instanceof FormulaPage && Env.getPage().isRendered());
		onEdt(() -> NavService.get().goHome());
		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady());
		// Any SEVERE message fails the test, and the messages are listed.
		assertEquals(List.of(), severe);
	}

	private static TermVodel filter() {
		return Env.get("filter");
	}

	private static TermView view(TermVodel term) {
		// Null before the term exists, so await conditions can poll safely.
		return term == null ? null : (TermView) term.getWidget();
	}
}
