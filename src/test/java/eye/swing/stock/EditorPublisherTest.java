package eye.swing.stock;

import static eye.swing.UserActions.await;
import static eye.swing.UserActions.awaitHome;
import static eye.swing.UserActions.click;
import static eye.swing.UserActions.clickTile;
import static eye.swing.UserActions.dialog;
import static eye.swing.UserActions.find;
import static eye.swing.UserActions.onEdt;
import static eye.swing.UserActions.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.common.graph.EyeChart;
import eye.swing.treemap.ScatterChartSlave;
import eye.transfer.EyeType;
import eye.util.DateUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publish > Create Report on a screener, then on its backtest, fills the stand-in's default template and writes
 * an image of each dock the template names, under the dock's name. Needs a display (xvfb-run). */
class EditorPublisherTest {

	@Test
	void createReportWritesAnImageOfEachDockTheDefaultTemplateNames(@TempDir File dir) throws Exception {
		start("--login=demo:demo");
		awaitHome();
		// Large Cap is opened by name, as a pickFilter.
		SwingUtilities.invokeAndWait(() -> NavService.get().goForward(NavService.get().getLoadNode("Large Cap", EyeType.pickFilter)));
		// The Results Breakdown frame must exist, since the report has an image of it.
		await(() -> Env.getPage() instanceof PickFilterPage && S.docker != null && S.docker.isReady()
				&& S.docker.mgr.getFrame("Results Breakdown") != null);
		// at the default dates, chosen on the day they are returned on, a stock has a return of 0%: its popup offers its
		// graph, and the scatter chart draws it
		clickTile("JPM");
		await(() -> find(AbstractButton.class, "View graph") != null);
		SwingUtilities.invokeAndWait(() -> S.docker.showFrame("Results Scatter"));
		// The scatter chart is built before the range changes.
		await(() -> ((ScatterChartSlave) ((EyeDock) S.docker.mgr.getFrame("Results Scatter")).view).scatterChart != null);
		// chosen a year before they are returned on, the stocks have returns for the charts to show
		SwingUtilities.invokeAndWait(() -> {
			DateRangeVodel range = ((PickMapVodel) ((PickFilterPage) Env.getPage()).tickers).range;
			// A range ending on its current high and starting 12 months earlier: a high of
			// 2025-06-30 gives 2024-06-30.
			range.setValue(DateUtil.addMonths(range.high.getValue(), -12), range.high.getValue(), true);
		});
		// A non-zero score in row 0 shows the results for the new range have arrived.
		await(() -> ((Number) ((PickFilterPage) Env.getPage()).tickers.getSource().getTable().getValueAt(0, "score"))
				.doubleValue() != 0);

		createReport(dir);
		List<String> images = List.of("Editor.png", "Results.png", "Results Breakdown.png", "Results by Category.png",
				"Results Scatter.png");
		// The five docks the default template names, each written under the dock's name.
		await(() -> List.of(dir.list()).containsAll(images));
		String report = Files.readString(new File(dir, "index.html").toPath());
		for (String image : images) {
			// The page refers to each image by its src attribute.
			assertTrue(report.contains("src=\"" + image + "\""), image);
		}

		// a backtest's report, its Positions Breakdown dock not opened before: the dock's pies have their size
		click("Backtest");
		click("Run");
		// The backtest's chart widget shows the run has finished.
		await(() -> ((PickFilterPage) Env.getPage()).backtest.chart.getWidget() != null);
		// A directory of its own, so this check sees only the backtest report's images.
		File backtestDir = new File(dir, "backtest");
		createReport(backtestDir);
		await(() -> new File(backtestDir, "Positions Breakdown.png").exists());
		// sized as the dock was when it was first shown, for the report
		assertTrue(onEdt(() -> find(S.docker.mgr.getFrame("Positions Breakdown"), EyeChart.class, null).getPreferredSize().width) > 0);
	}

	/** Publish > Create Report, then the dialog with its default template, to the directory, and OK */
	private static void createReport(File dir) throws Exception {
		// invokeLater, because init opens a modal dialog that would block invokeAndWait; dialog()
		// then waits for it.
		SwingUtilities.invokeLater(() -> ((HasAccountView<?>) S.root).createExporter().init());
		EyeDialog dialog = dialog(EyeDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			// The first text field found is the output directory.
			textFields(dialog, new ArrayList<>()).get(0).setText(dir.getPath());
			dialog.callRun();
		});
	}

	/**
	 * Depth-first in component order, so a field's index follows the dialog's layout.
	 */
	private static List<JTextField> textFields(Container c, List<JTextField> fields) {
		for (Component k : c.getComponents()) {
			if (k instanceof JTextField)
				fields.add((JTextField) k);
			else if (k instanceof Container)
				textFields((Container) k, fields);
		}
		return fields;
	}
}
