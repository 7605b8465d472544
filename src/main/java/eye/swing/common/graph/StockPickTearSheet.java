/*
 * Panel that wraps the page's tear-sheet selector (a RefView) and shows the chosen tear sheet for
 * a ticker in its description pane. display takes the data straight from the given table row when
 * the chosen sheet equals the summary view's filter tear sheet and the parent page has a watch
 * map. Otherwise it loads the sheet in the background, and loadSeq drops results from loads that a
 * newer call has replaced. The static createTearSheet builds the HTML and is also used by
 * StockChartView for historic tear sheets.
 */
package eye.swing.common.graph;

import eye.client.service.stock.TearSheetService;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.page.stock.StockPickPage;
import eye.service.ServiceEnv;
import eye.swing.EyeWorker;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.strack.RefView;
import eye.swing.strack.StockPickSummaryView;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.util.EyeMap;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.BorderLayout;
import java.awt.Cursor;

import javax.swing.JEditorPane;
import javax.swing.SwingConstants;

public class StockPickTearSheet extends EyePanel {
	public String demo = "<HTML><h1>Hello</h1>";
	private final RefView tearSheet;
	public boolean retrieveData = true;

	/**
	 * The sheet last shown as "Loading...", so moving between rows with the same sheet keeps the
	 * old content visible instead of blanking it.
	 */
	private EyeRef last;

	/**
	 * Raised on each display call; a background load applies its result only if this count is
	 * unchanged.
	 */
	private int loadSeq;

	StockPickSummaryView view;

	public StockPickTearSheet(final StockPickSummaryView view) {
		this.view = view;
		setLayout(new BorderLayout());
		StockPickPage page = (StockPickPage) Env.getPage();
		// A user change of tear sheet sets retrieveData, and while the page is live the summary
		// view's current row is refreshed.
		page.tearSheet.addValueChangeHandler(e -> {
			if (e.userInput) {
				retrieveData = true;
			}
			if (page.isLive()) {

				if (page instanceof StockPickPage) {
					view.refreshRow();
				}
			}
		});
		tearSheet = (RefView) SwingRenderingService.get().ensureWidget(page.tearSheet);
		tearSheet.setFilter("Tear Sheet");
		tearSheet.button.setHorizontalTextPosition(SwingConstants.LEFT);
		add(tearSheet, BorderLayout.CENTER);
	}

	/**
	 * Emits the full tear sheet, then keeps only the text from the first "<table" on, so callers
	 * can add their own header. If no "<table" appears, indexOf gives -1 and subSequence throws;
	 * populateTearSheet catches this.
	 */
	public static String createTearSheet(EyeMap map) {
		StringBuilder builder = new StringBuilder();
		String suffix = null;
		StockPickPage page = (StockPickPage) Env.getPage();
		RefView tearSheet = (RefView) page.tearSheet.getWidget();
		TearSheetService.emitTearSheet(map, builder, tearSheet.getVodel().getValue(), suffix);
		String result = builder.subSequence(builder.indexOf("<table"), builder.length()).toString();
		return result;
	}

	public void display(final String ticker, EyeTable table, int index) {
		final int seq = ++loadSeq;
		EyeRef val = tearSheet.vodel.getValue();
		JEditorPane content = tearSheet.getDescription();
		if (val == null || val.isEmpty()) {
			content.setText("Select a Tear Sheet to see data");
		} else {

			// The data is already in the displayed table, so no load is needed.
			if (val.equals(view.filterTearSheet)
					&& NavService.get().getParentPage() instanceof HasWatchMapPage) {

				EyeMap map = table.getRowAsMap(index);
				populateTearSheet(map);
			} else {
				if (!val.equals(last)) {
					last = val;
					content.setText("Loading...");
					content.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}

				new EyeWorker() {
					EyeTable myTable;

					@Override
					protected void doInBackground() {
						Log.config("Tear Data:start", "tearSheet");
						myTable = EditorDataService.get().loadTearSheet(
								ticker,
								((RefVodel) tearSheet.getVodel()).getValue().getRecordId(),
								null);
						assert myTable.getRowCount() > 0;
						Log.config("Tear Data:end", "tearSheet");
					}

					@Override
					protected void done() {
						// A newer display call began after this load, so its result is dropped and
						// the cursor is left to the newer load.
						if (seq != loadSeq) {
							return;
						}
						myTable.init();
						assert myTable.getRowCount() > 0;
						EyeMap map = myTable.getRowAsMap(0);
						assert map != null;
						populateTearSheet(map);
						Log.config("Tear populated", "tearSheet");
						content.setCursor(null);
					}
				}.execute();
			}
		}
	}

	/**
	 * Any failure while building or showing the sheet is reported to admins, and the pane shows a
	 * short error message instead.
	 */
	protected void populateTearSheet(EyeMap map) {
		try {
			String text = createTearSheet(map);
			StockPickPage page = (StockPickPage) Env.getPage();
			RefView tearSheet = (RefView) page.tearSheet.getWidget();
			JEditorPane content = tearSheet.getDescription();
			content.setText("<HTML>" + text);
			content.setFont(Styles.Fonts.instructions);
			refresh();
		} catch (Throwable e) {
			ServiceEnv.adminReport(e);
			tearSheet.getDescription().setText("Could not load, see logs for details");
		}
	}
}
