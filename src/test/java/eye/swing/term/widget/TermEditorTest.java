package eye.swing.term.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.yaml.HasAccountDataService;
import eye.page.museum.vis.EquitiesLab;
import eye.page.stock.HoldingPage;
import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.prop.FredProp;
import eye.stub.server.EyeServerStub;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.common.AbstractNameDialog;
import eye.swing.stock.EditorView;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 29-31 in the term editor of a new stock screener, the program started as a user starts it against the
 * server stand-in. The term edits use the formula that the first test saves. Needs a display (xvfb-run). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TermEditorTest {

	static PickFilterPage page;

	@BeforeAll
	static void openANewScreener() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
		new EyeServerStub(new File("stubs/server-data"), null, Files.createTempDirectory("batch").toFile()).start(port);
		EquitiesLab.main(new String[] { "http://localhost:" + port + "/", "--login=demo:demo" });
		// the home page shown with its results: an update answer that came later would fill the next page
		await(() -> Env.getPage() instanceof HoldingPage && S.docker != null && S.docker.isReady() && S.frame.isShowing()
				&& ((HoldingPage) Env.getPage()).tickers.getSource() != null && !S.root.isPreparingUpdate());

		// Create Stock Screener, then Done in its name dialog
		SwingUtilities.invokeLater(() -> NavService.get().goForward(new PickFilterPage()));
		AbstractNameDialog name = awaitDialog(AbstractNameDialog.class);
		edt(name::callRun);
		await(() -> Env.getPage() instanceof PickFilterPage && view(filter()) != null);
		page = Env.getPage();
		edt(() -> S.docker.showFrame("Editor"));
	}

	@Test
	@Order(1)
	void saveVariableAsFormulaNeedsADescriptionAndKeepsTheLabel() throws Exception {
		edt(() -> view(filter()).callSetValue("Close > 100"));
		SwingUtilities.invokeLater(() -> new TermAction.SaveMacroAction().doAction(view(filter())));
		CreateFormulaDialog dialog = awaitDialog(CreateFormulaDialog.class);
		edt(() -> {
			dialog.labelBox.setText("Expensive");
			dialog.desc.setText("");
			dialog.callRun();
		});
		assertTrue(dialog.isShowing(), "a blank description is refused");

		edt(() -> {
			dialog.desc.setText("Priced over 100");
			dialog.callRun();
		});
		await(() -> NavService.get().getMyNode("Expensive", EyeType.macro) != null);
		assertEquals("Expensive", NavService.get().getMyNode("Expensive", EyeType.macro).getName());
	}

	@Test
	@Order(2)
	void cutAddFormulaUndoPasteAndDisable() throws Exception {
		edt(() -> view(filter()).callSetValue("Close > 1 and P/E > 50"));
		String typed = filter().toPrettyString();
		edt(() -> view(filter().getChild(1)).callCut(true));
		LoadNode expensive = NavService.get().getMyNode("Expensive", EyeType.macro);
		edt(() -> ((EditorView) S.root).insertFormula(expensive, view(filter().getChild(1)), false));
		// the formula's label makes it a number, which the hole compares
		assertEquals("Expensive > number", filter().getChild(1).toPrettyString());

		edt(() -> ((EditorView) S.root).undo());
		edt(() -> view(filter().getChild(1)).callPaste());
		assertEquals(typed, filter().toPrettyString(), "the cut term is still on the clipboard");

		edt(() -> view(filter().getChild(1).getChild(1)).callSetValue("60"));
		edt(() -> new TermAction.DisableAction().doAction(view(filter().getChild(1))));
		assertFalse(filter().getChild(1).isEnabled());
		edt(() -> ((EditorView) S.root).undo());
		assertTrue(filter().getChild(1).isEnabled());
		assertEquals(typed.replace("50", "60"), filter().toPrettyString());
		edt(() -> ((EditorView) S.root).undo());
		assertEquals(typed, filter().toPrettyString());

		// New Tab with the default name
		SwingUtilities.invokeLater(() -> ((EditorView) S.root).createVarTab());
		AbstractNameDialog tab = awaitDialog(AbstractNameDialog.class);
		edt(tab::callRun);
		assertFalse(tab.isShowing());
		assertTrue(Env.get("plot_var0") instanceof TermVodel);
	}

	@Test
	@Order(3)
	void pastedFredUrlIsALabelledPropertyThatScreens() throws Exception {
		edt(() -> view(filter()).callSetValue("https://fred.stlouisfed.org/series/DGS10"));
		FredProp fred = (FredProp) ((ValueTermVodel) filter().getChild(0)).getValue();
		edt(() -> view(filter().getChild(1)).callSetValue("1"));
		await(() -> !fred.isLoading());
		assertTrue(fred.getLabel().contains("DGS10 (stand-in series)"), fred.getLabel());

		// Results > Refresh
		HasAccountDataService.get().update(CompletableFuture.completedFuture(null));
		EyeTable results = page.tickers.getSource().getTable();
		assertTrue(results.getRowCount() > 0, "the yield is above 1% on the return date");
	}

	private static TermVodel filter() {
		return Env.get("filter");
	}

	private static TermView view(TermVodel term) {
		return term == null ? null : (TermView) term.getWidget();
	}

	private static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	private static <D extends EyeDialog> D awaitDialog(Class<D> type) throws Exception {
		Object[] found = new Object[1];
		await(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found[0] = w;
				}
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	/** waits up to a minute for the condition, checked on the event thread */
	private static void await(BooleanSupplier condition) throws Exception {
		boolean[] met = new boolean[1];
		for (long end = System.currentTimeMillis() + 60000; !met[0] && System.currentTimeMillis() < end; Thread.sleep(250)) {
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
		}
		assertTrue(met[0]);
	}
}
