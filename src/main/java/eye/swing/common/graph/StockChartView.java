/*
 * Stock price chart built on the time chart, adding a candlestick slave, an OHLC and volume
 * tooltip, "Edit Notes" and "Tear Sheet" buttons, and highlights on points near dated security
 * notes. createChart switches to layer 1, finds the model for the security's ticker into
 * tickerModel, then loads the note text either from the security or by a background fetch.
 * annotateLine parses that text into timed notes, builds the scrollable note widget shown in
 * tooltips, and registers a model listener so updateNotes reapplies the highlights whenever the
 * ticker model changes. Most methods cast Env.getPage() to StrackPage, HasAccountPage,
 * StockPickPage or DataEditorPage, so the view depends on the current page being of the right
 * type.
 */
package eye.swing.common.graph;

import eye.client.yaml.HasAccountDataService;
import eye.client.yaml.TimeTableModel;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorDataService;
import eye.page.stock.HasAccountPage;
import eye.page.stock.SecNoteVodel;
import eye.page.stock.SecVodel;
import eye.page.stock.StockPickPage;
import eye.page.stock.StrackPage;
import eye.page.stock.StrackSummaryVodel;
import eye.service.ServiceEnv;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeWorker;
import eye.swing.JEditorDisplay;
import eye.swing.Styles;
import eye.swing.strack.SecNoteDialog;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.layout.CC;

public class StockChartView extends TimeChartView {

	/**
	 * Static and shared by every instance; when false, no Tear Sheet button is added even on a
	 * StockPickPage.
	 */
	public static boolean SHOW_TEARSHEET_FEATURE = true;

	CandlestickSlave candleSlave;
	private TimeChartModel tickerModel;
	/**
	 * Parsed from note text that contains "<h4>"; updateNotes only moves forward through this
	 * list, so its highlighting assumes the notes are in ascending date order.
	 */
	private ArrayList<SecNoteVodel.TimedNote> notes;
	private JEditorDisplay<?> noteWidget;
	private EyeButton editNotes;

	/**
	 * Appends "$"-prefixed High/Low and Open/Close row pairs and a Volume row for one table row;
	 * the caller wraps the result in a JLabel.
	 */
	public static void createStockTip(int index, EyeTableModel model,
			StringBuilder accum) {
		accum.append("<HTML><table><High>");
		HtmlUtil.emitRow("High", accum, true, "$" + getVal("High", index, model), "Low", "$"
				+ getVal("Low", index, model));
		HtmlUtil.emitRow("Open", accum, false, "$" + getVal("Open", index, model), "Close",
				"$" + getVal("Close", index, model));
		HtmlUtil.emitRow("Volume", accum, true, getVal("Volume", index, model));
	}

	/**
	 * Uses the model's own display formatting for the named column.
	 */
	private static String getVal(String col, int index, EyeTableModel model) {
		int yIndex = model.findColumn(col);
		return model.formatValueAt(index, yIndex);
	}

	@Override
	public void createSlaves() {
		super.createSlaves();
		candleSlave = new CandlestickSlave(this);
	}

	/**
	 * Reads the date from column 0 of the current point as epoch milliseconds; when the dialog
	 * saves, doUpdate passes the new text to annotateLine, which rebuilds the note widget and
	 * highlights.
	 */
	public void editNotes() {
		StrackPage page = (StrackPage) Env.getPage();
		TimeTableModel model = vodel.getSource();
		Date startDate = new Date((Long) model.getValueAt(curIndex, 0));
		new SecNoteDialog(((StrackSummaryVodel) page.summary).sec, startDate) {
			@Override
			protected void doUpdate(String text) {
				annotateLine(text);
			}
		}.display();
	}

	public SecVodel getSec() {
		StrackPage page = (StrackPage) Env.getPage();
		return ((StrackSummaryVodel) page.summary).sec;
	}

	public final String getTickerId() {
		return getSec().tickerId.getValue();
	}

	@Override
	public void setOutOfDate(boolean outOfDate) {
		super.setOutOfDate(outOfDate);
		if (chart != null) {
			chart.setEnabled(!outOfDate);
		}
		if (candleSlave != null) {
			candleSlave.setOutOfDate(outOfDate);
		}
	}

	/**
	 * Extra buttons go only on the ticker's own model. The Edit Notes button is created once and
	 * reused on later calls, while a new Tear Sheet button is made on each call.
	 */
	@Override
	protected void addButtons(JPanel buttons, final TimeChartModel model) {

		if (tickerModel.equals(model)) {

			if (editNotes == null) {
				editNotes = new EyeButton("Edit Notes") {
					@Override
					public void actionPerformed(ActionEvent e) {
						editNotes();

					}
				};
				editNotes.setForeground(ColorService.action);

			}
			buttons.add(editNotes);
			if (SHOW_TEARSHEET_FEATURE) {
				if (Env.getPage() instanceof StockPickPage) {

					EyeButton tearSheet = new EyeButton("Tear Sheet") {

						@Override
						public void actionPerformed(ActionEvent e) {
							// The label shows "Loading..." while the worker runs, and doCleanup
							// puts back "Tear Sheet".
							setText("Loading...");
							new EyeWorker() {

								EyeMap historicTearSheet;

								@Override
								public void doCleanup() {
									setText("Tear Sheet");
								}

								@Override
								protected void doInBackground() {
									Log.config("Tear Data:start", "tearSheet");
									DataEditorPage page = (DataEditorPage) Env.getPage();
									// Loads the tear sheet chosen on the page as of the date under
									// the tooltip, which should yield one row.
									EyeTable table = EditorDataService.get().loadTearSheet(
											getTicker(), page.tearSheet.getValue().getRecordId(),
											new Date(tooltipDate));
									assert table.getRowCount() == 1 : "Table should only have one row:"
											+ table.toPrettyString();
									historicTearSheet = table.getRowAsMap(0);
									Log.config("Tear Data:end", "tearSheet");

								}

								@Override
								protected void done() {
									ServiceEnv.report("<HTML><h2>Tear Sheet as of "
											+ DateUtil.format(tooltipDate)
											+ "</h2>"
											+ StockPickTearSheet.createTearSheet(historicTearSheet));

								}
							}.execute();
						}
					};
					tearSheet.setToolTipText("Tear sheet as of the given day");
					tearSheet.setForeground(ColorService.action);
					buttons.add(tearSheet);
				}
			}

		}
		super.addButtons(buttons, model);
	}

	/**
	 * Clears noteWidget first, so text that is empty or has no "<h4>" leaves the tooltip without a
	 * note panel. Each successful call adds one more chart model listener.
	 */
	protected void annotateLine(String noteText) {
		noteWidget = null;
		if (StringUtil.hasContent(noteText)) {
			if (noteText.indexOf("<h4>") >= 0) {

				HasAccountPage page = (HasAccountPage) Env.getPage();
				notes = page.secNote.parseNote(noteText);
				if (notes.size() > 0) {
					tickerModel.addChartModelListener(() -> updateNotes(notes));

					noteWidget = new JEditorDisplay(page.secNote.noteBox) {

					};

					noteWidget.addMouseListener(new MouseAdapter() {

						@Override
						public void mousePressed(MouseEvent e) {
							editNotes();
						}
					});
					StringBuilder accum = new StringBuilder();
					accum.append("<HTML>");
					// The widget lists the notes in reverse of their parsed order, each under a
					// "<hr>" with its date in green above the grey text.
					for (SecNoteVodel.TimedNote note : ListUtil.reverse(notes)) {
						accum.append("<hr>");
						accum.append(Styles.Fonts.emitHtml(12,
								DateUtil.editFormat.format(note.date), "#388722"));
						accum.append(Styles.Fonts.emitHtml(12, note.content, "#666666"));
					}
					noteWidget.setText(accum.toString());
					// Applies the highlights at once, without waiting for the model listener to
					// fire.
					updateNotes(notes);
				}
			}
		}
	}

	/**
	 * Builds the chart on layer 1 and restores the previous layer afterwards, only if that layer
	 * was different.
	 */
	@Override
	protected void createChart() {
		int oldLayer = curLayer;
		curLayer = 1;
		super.createChart();
		// The ticker model is looked up by the security's ticker name.
		tickerModel = (TimeChartModel) chart.getModel(getTicker());
		assert tickerModel != null : chart.getModels() + " should include " + getTicker();

		String noteText = getSec().getNote();
		if (noteText == null) {
			// The note is not loaded yet, so it is fetched in the background; a failure is
			// reported to admins and leaves note null, which annotateLine treats as no note.
			new EyeWorker() {
				String note;

				@Override
				protected void doInBackground() {
					try {

						note = HasAccountDataService.get().getNote(getTickerId());
					} catch (Throwable e) {
						ServiceEnv.adminReport(e);
					}
				}

				@Override
				protected void done() {
					getSec().note.noteBox.setValue(note, false);
					annotateLine(note);
				}
			}.execute();
		} else {
			annotateLine(noteText);
		}
		// refresh runs at once, so when the note is fetched in the background, its highlights
		// arrive later through annotateLine.
		if (oldLayer != curLayer) {
			setLayer(oldLayer);
		}
		refresh();
	}

	protected void ensureNoteWidget() {
	}

	@Override
	protected void extraTooltipContent(EyePanel panel, int index) {
		// Adds stock details only when the point nearest the mouse belongs to the ticker model.
		TimeChartModel model = (TimeChartModel) chart.nearest;
		if (tickerModel != null && tickerModel.equals(model)) {
			StringBuilder accum = new StringBuilder();
			createStockTip(index, vodel.getSource(), accum);
			JLabel l = new JLabel(accum.toString());
			panel.add(l);
			if (noteWidget != null) {
				JScrollPane pane = new JScrollPane(noteWidget);

				// The note pane goes to the right of the price label, spanning three rows, capped
				// at 300 high and 500 wide.
				panel.add(pane, new CC().cell(1, 0).spanY(3).spanX().grow().gapBefore("10")
						.maxHeight("300").maxWidth("500"));

			}
		}
	}

	protected final String getTicker() {
		String ticker = getSec().tickerName.getValue();

		return ticker;
	}

	@Override
	protected boolean isWaiting() {
		// The chart waits until the security has a ticker name.
		return super.isWaiting() || getTicker() == null;
	}

	/**
	 * Highlights only when the ticker model has more than 10 points, and reads notes.get(0), so
	 * notes must be non-empty (annotateLine only calls with at least one). Points and notes are
	 * walked together in one pass.
	 */
	protected void updateNotes(final ArrayList<SecNoteVodel.TimedNote> notes) {
		if (tickerModel.getPointCount() > 10) {
			int timedIndex = 0;
			long timed = notes.get(0).date.getTime();
			// three days in milliseconds
			long offset = 259200000L;
			int timeCol = tickerModel.getXColumn();
			// A point is highlighted when its time falls in a note's window [note time, note time
			// + 3 days]; the first such point uses up that note. For example, a note on day 0 with
			// points on days 1 and 2 highlights day 1, and day 2 is then tested against the next
			// note.
			for (int i = 0; i < tickerModel.getPointCount(); i++) {
				long xValue = ((Long) chart.getTableModel().getValueAt(i, timeCol))
						.longValue();
				// Skips notes whose window ended before this point; after the last note, timed
				// becomes Long.MAX_VALUE, so the remaining points lose their highlights.
				while (xValue - offset > timed) {
					timedIndex++;
					timed = timedIndex >= notes.size() ? Long.MAX_VALUE
							: notes.get(timedIndex).date.getTime();
				}
				if (xValue >= timed && xValue - offset <= timed) {

					tickerModel.addHighlight(i, noteHighlight);
					timedIndex++;
					if (timedIndex >= notes.size()) {
						timed = Long.MAX_VALUE;
					} else {
						timed = notes.get(timedIndex).date.getTime();
					}
				} else {
					tickerModel.removeHighlight(i);
				}
			}
		}
		// Runs even when there are too few points to highlight.
		chart.update();
	}

	StrackPage getPage() {
		return (StrackPage) Env.getPage();
	}
}
