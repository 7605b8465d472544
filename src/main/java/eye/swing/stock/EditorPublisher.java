/*
 * Publishes the current stock-picking page as an HTML report built from a template, with
 * screenshots of its docks. init chooses a Backtest or Screener report and opens a dialog, whose
 * run sets exportDir and templateUrl and calls publishReport. From there collectArtifacts clears
 * the export folder, saves the page's update record as YAML, shows every exported dock and sorts
 * the docks into editor, results, table and HTML lists. callGenerateReport then writes index.html
 * on a worker and screenshots queued docks one at a time before displayReport opens the result and
 * finish restores the view. The "Available Inputs" button runs the same collection but copies the
 * key listing to the clipboard; accum, lookup and used are shared through the inherited state.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.NameInfo;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.BackChartView;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickFilterSummaryVodel;
import eye.service.ServiceEnv;
import eye.service.stock.report.EyePublisher;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.DataSlave;
import eye.swing.common.graph.TimeChartView;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.FileUtil;
import eye.util.HasHtmlModel;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.swing.BrowserUtil;
import eye.util.swing.ClipboardUtil;
import eye.util.swing.ScreenshotUtil;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.VerticalLayout;

/** Publishes an editor page as an HTML report built from a template,
 *  together with screenshots of its docks.
 */
@SuppressWarnings("serial")
public class EditorPublisher<V extends PickFilterPage,
P extends PageView<V>> extends EyePublisher {

	/**
	 * Set in init from Env; the dialog reads its label and dirty flag.
	 */
	protected V page;
	/**
	 * Queue consumed from the front by publishNextScreenShot; every dock sorted into one of the
	 * other lists is also appended here, and isDockScreenshotted decides later which ones are
	 * really captured.
	 */
	protected ArrayList<EyeDock> needsCaptureDocks = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> editorDocks = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> resultsDocks = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> tableDocks = new ArrayList<EyeDock>();
	protected ArrayList<EyeDock> htmlDocks =new ArrayList<EyeDock>();
	private EyeDock currentDock; // the dock that was showing, shown again when done

	private EyeDialog dialog;
	private boolean SKIP_GENERATED_ARTIFACTS_DEBUG =
			false; // if true, previously generated files are kept in the export directory

	/** Writes the available keys into accum and fills the lookup.
	 *
	 * @return the list of available keys
	 */
	public String collect() {
		// Each emit call appends a key line to accum and stores the matching HTML or text in
		// lookup, so accum is the listing shown to the user and lookup feeds the template.
		accum.append("Use Keys in HTML.  Optional sections should be wrapped in div with \"eq-report-optional\" + class\n");
		emitSection("Globals", null);
		PickFilterPage page = (PickFilterPage) Env.getPage();
		emitGlobal("screener-title",
				page.getLabel());
		// Backtest reports take their dates from the backtest chart range, screener reports from
		// the page range.
		if (reportType== ReportType.Backtest)
			emitBacktestGlobals(page);
		else
			emitScreenerGlobals(page);

		emitGlobal("report-description",
				((PickFilterSummaryVodel)page.summary).description.getValue());

		emitSection("Models", "use .eq-editor-img class for css styling");
		for (EyeDock doc : editorDocks)
			emitDock(doc, "eq-editor-img");

		emitSection("Visuals", " models used within this report. Use .eq-results-img class for css styling");
		for (EyeDock dock : resultsDocks) {
			emitDock(dock, "eq-results-img");
		}

		emitSection("Info Sections", "You can use .eq-info class for css styling the entire section, or .eq-table for inidividual tables");
		for (EyeDock reportDock : htmlDocks) {
			emitHtmlDock(reportDock);
		}
		// Summary variables come last and appear only when the summary table has rows.
		checkForSummaryTable();
		return accum.toString();
	}

	/** establish default report file information */
	public void init() {
		page = (V) Env.getPage();
		BackChartView view = page.backtest.chart.getWidget();
		// A backtest chart widget existing is what marks the report as a backtest; otherwise it is
		// a screener report.
		if (view == null)
			reportType = ReportType.Screener;
		else {
			reportType = ReportType.Backtest;
		}
		String label = page.getLabel();
		super.init(label);
		dialog = new EditorPublisherDialog();
		dialog.display();
	}

	protected void collectArtifactsFrom(EyeDock dock) {
		if (!dock.includedInExport)
			return;

		// Docks in the overview are skipped, and screener docks are skipped in backtest reports;
		// e.g. a screener dock in a Backtest report makes the second clause false. showAllFrames
		// and isDockScreenshotted apply the same screener rule.
		if (!dock.isInOverview()
				&& (!dock.type.isScreener() || !ReportType.Backtest
				.equals(reportType))) {
			assert SwingUtilities.isEventDispatchThread();

			// Check order matters: a table slave wins even if it also has an HTML model, then
			// editor docks, and anything else counts as a result.
			if (dock.view instanceof DataSlave.IsTableSlave)
				tableDocks.add(dock);
			else if (dock.view instanceof HasHtmlModel) {
				htmlDocks.add(dock);
			}
			else if (dock.type.isEditor()) {
				editorDocks.add(dock);
			} else {

				resultsDocks.add(dock);
			}
				needsCaptureDocks.add(dock);
		}
	}

	/**
	 * Shows all exported docks, then sorts them into the artifact lists and runs
	 * afterCollect, later if the positions docks still have to render.
	 */
	protected void collectArtifactsFromDocks(Runnable afterCollect) {

		config(() ->"Collecting Artifacts from Docks");

		assert SwingUtilities.isEventDispatchThread(): "must be on event dispatch thread";
		// Charts drop their lower panel while being captured; the flag is cleared again in
		// displayReport's deferred action or in publishInputs.
		TimeChartView.SUPRESS_LOWER_PANEL = true;
		currentDock = S.docker.getActiveFrame();
		EditorView view = (EditorView) S.root;
		view.blockUpdate = true; // stop updates from roiling the charts
		// wait if the positions docks have not been created yet
		boolean needsLazy = reportType == ReportType.Backtest
				&& S.docker.mgr.getFrame("Positions by Category") == null;
		currentDock = S.docker.getActiveFrame();
		// The frame count before showing is compared afterwards: if showing created new docks, a
		// second pass shows those as well.
		int numFrames = S.docker.mgr.getAllFrameNames().size();
		showAllFrames();
		if (numFrames < S.docker.mgr.getAllFrameNames().size())
			showAllFrames(); // call again if any new docks came into existence

		S.docker.showFrame("Tools"); // restore default view
		if (needsLazy) {
			config(() ->"Waiting for positions docks to render before collecting artifacts");
			new LazyAction(500) {
				@Override
				public void run() {
					doCollectArtifacts(afterCollect);
				}
			};
		} else {
			doCollectArtifacts(afterCollect);
		}
	}

	@Deprecated
	void emitTableDock(EyeDock doc) {
		// Writes the key line to accum and puts the table's HTML in lookup; a missing widget is
		// reported instead of thrown.
		DataSlave.IsTableSlave slave = (DataSlave.IsTableSlave) doc.view;
		String key = getKey(doc);
		accum.append(getWrapped(key) + "\n");
		EyeTableWidget widget = slave.getTableWidget();
		if (widget == null) {
			RenderingService
			.get()
			.report("Somehow " + doc.getName()
					+ " was not rendered before " + reportType
					+ " report");
		} else {
			String html = widget.toHtml();
			lookup.put(key, html);
		}
	}

	private void callGenerateReport() {
		// collect and generateReport run off the event thread and write index.html into the export
		// folder; done then starts the screenshot chain.
		new EyeWorker() {
			@Override
			protected void doInBackground()  {
				collect();
				String report = generateReport();
				FileUtil.save(new File(exportDir.getAbsolutePath()
						+ File.separator + "index.html"), report);
			}

			@Override
			protected void done() {
				config(() ->"Got report, now collecting screenshots. Need "
						+ needsCaptureDocks.size() + " screenshots");
				publishNextScreenShot();
			}
		}.execute();
	}


	private void checkForSummaryTable() {
		TableVodel summaryData = (TableVodel) Env.require("summaryTable");
		EyeTable summaryTable = summaryData.getTable();
		// Only row 0 is read, since each summary variable holds one value for the whole backtest.
		if (summaryTable != null && summaryTable.getRowCount() > 0) {
			boolean first = true;

			for (String col : summaryTable.getColumnNames()) {
				if (NameInfo.isSummary(col)) {

					// The section header is emitted once, just before the first summary column; if
					// no column qualifies, no section appears.
					if (first) {
						emitSection("Summary Variables",
						"These are plot-summary variables. Each returns a single value for the entire backtest period.\n"
						+ "    Note, it will return the full backtest period even if you are zoomed in.");
						first = false;
					}
					// The key is the column's base name, and its value is row 0 formatted by
					// ObjectUtil.
					String key = NameInfo.getBaseName(col);


					Object value = summaryTable.getValueAt(0, col);
					emitGlobal(key, ObjectUtil.format(value));
					}
				}
			}
		}

	private void collectArtifacts(Runnable afterCollect)  {
		config(() ->"collecting artifacts");
		// The export folder is emptied first so files from an earlier report do not remain next to
		// the new ones.
		if (!SKIP_GENERATED_ARTIFACTS_DEBUG)
			FileUtil.ensureEmptyDir(exportDir.getAbsolutePath());

		HasAccountDataService service =  (HasAccountDataService) Env.getDataService();

		// The data service's update record is saved as YAML text alongside the report.
		EyeRecord r = service.createUpdateRecord();
		FileUtil.saveFile(exportDir.getAbsolutePath() + File.separator +
				"editor.yyml.txt", r.toYaml());

		collectArtifactsFromDocks(afterCollect);
	}


	private void displayReport() {
		config(() ->"Displaying report");

		// The folder is opened only on Mac or Windows; an IOException is reported and publishing
		// goes on.
		if (FileUtil.isMac() ||
				FileUtil.isWindows())
			try {
				Desktop.getDesktop().open(exportDir);
			} catch (IOException e) {
				ServiceEnv.adminReport(e);
			}
		// The browser launch and the flag reset are deferred, while finish runs right away on this
		// thread.
		new LazyAction() {
			@Override
			public void run() {
				BrowserUtil.launch(exportDir.toURI() + "index.html");
				TimeChartView.SUPRESS_LOWER_PANEL = false;
			}
		};
		finish();

	}


	private void doCollectArtifacts(Runnable afterCollect) {

		assert S.docker.top != null;
		// Top docks are collected before bottom docks, which fixes the order of entries within
		// each list; the bottom area may be absent.
		for (Component dock : S.docker.top.getComponents()) {
			if (dock instanceof EyeDock)
				collectArtifactsFrom((EyeDock) dock);
		}
		if (S.docker.bottom != null)
			for (Component dock : S.docker.bottom.getComponents()) {
				if (dock instanceof EyeDock)
					collectArtifactsFrom((EyeDock) dock);
			}
		config(() ->"Finished Collecting Artifacts from Docks.  Need screenshots of "
				+ needsCaptureDocks.size() + " docks");

		afterCollect.run();
	}

	private void emitBacktestGlobals(PickFilterPage page) {
		DateRangeVodel timeRange = page.backtest.chart.range;
		emitGlobal("report-begin-date", timeRange.getBeginDate());
		emitGlobal("report-end-date", timeRange.getEndDate());
		emitGlobal("report-date-range",
				DateUtil.format(timeRange.getBeginDate(),
						timeRange.getEndDate()));
	}

	private void emitDock(EyeDock doc, String clazz) {
		String key = emitKey(doc);

		// The img tag points at the file doScreenshot writes: for a dock named Chart and format
		// png, src='Chart.png'.
		String prefix = "<img class='" + clazz + "' ";
		String suffix = "."
				+ SwingRenderingService.get().screenshotOptions.format;
		prefix = prefix + "src='" + doc.getName() + suffix + "'/>";
		lookup.put(key, prefix);
		EyeDock.ScreenShotter shot = doc.getScreenshotter();
		if (shot != null
				&& shot.getLayers() != null) {

			// Each layer adds two keys, e.g. key PriceChart with layer vol yields PriceChart-vol
			// mapped to an img of Chart-vol.png and PriceChart-vol-label mapped to the layer
			// label.
			for (String layer : shot.getLayers()) {
				String layerKey = key + "-" + layer;
				String layerLabel = shot.getLayerLabel(layer);
				accum.append("\n\t\t" + getWrapped(layerKey));
				accum.append("\n\t\t" + getWrapped(layerKey + "-label")
				+ "\t" + layerLabel);
				String layerImg = "<img class='" + clazz + "' src='"
						+ doc.getName() + "-" + layer + suffix + "'/>";
				lookup.put(layerKey, layerImg);
				lookup.put(layerKey + "-label", layerLabel);
			}

		}
	}

	private void emitHtmlDock(EyeDock doc) {
		String key = emitKey(doc);
		HasHtmlModel report = (HasHtmlModel) doc.view;
		String html = report.toHtml();
		assert report != null : "Html model must not be null for dock: " + doc.getName();
		// The whole HTML is wrapped in an eq-info div, while addTablesToMapping also registers its
		// inner tables under their own keys.
		String fullReport = "<div class='eq-info'>" + html + "</div>";
		lookup.put(key, fullReport);
		addTablesToMapping(html, accum, lookup);
		accum.append("\teq-info");
	}

	private String emitKey(EyeDock doc) {
		String key = getKey(doc);
		accum.append("\n" + getWrapped(key) + "\t");
		return key;
	}

	private void emitScreenerGlobals(PickFilterPage screenerPage) {
		DateRangeVodel timeRange = page.getRange();
		emitGlobal("report-begin-date", timeRange.getBeginDate());
		emitGlobal("report-end-date", timeRange.getEndDate());
		emitGlobal("report-date-range",
				DateUtil.format(timeRange.getBeginDate(),
						timeRange.getEndDate()));
	}


	private void finish() {
		EditorView view = (EditorView) S.root;
		// Undoes the update block set in collectArtifactsFromDocks; the dock that was active
		// before is then shown again and the options dialog closed.
		view.blockUpdate = false;
		if (currentDock != null) {
			S.docker.showFrame(currentDock);
		}
		if (dialog != null)
			dialog.callCancel(); // close the options dialog
	}

	private String getKey(EyeDock doc) {
		String key = doc.getKey();
		// The "'s" is removed before title casing, then every non-word character is stripped, so
		// the key holds only letters, digits and underscores.
		key = key.replace("'s", "");
		return StringUtil.convertToTitleCase(key, "").replaceAll("\\W", "");
	}

	/**
	 * @return true if the specified docked was screenshotted and should expect
	 *         an eq variable mapping
	 */
	private boolean isDockScreenshotted(EyeDock dock) {
		if (dock != null && dock.includedInExport
				&& (!dock.type.isScreener()
				|| !ReportType.Backtest.equals(reportType))) {
			// A dock whose main key is in used needs a screenshot.
			boolean mainIncluded = used.containsKey(getKey(dock));
			if (mainIncluded)
				return true;
			EyeDock.ScreenShotter shot = dock.getScreenshotter();

			// Without its main key, a dock is still captured if its screenshotter has at least one
			// layer.
			return (shot != null && shot.getLayers() != null) && shot.getLayers().size() > 0;
		}
		return false;

	}

	private void publishNextScreenShot() {
		// Each screenshot calls back here when done, so docks are captured one at a time; an empty
		// queue ends the chain with displayReport.
		if (needsCaptureDocks.size() > 0) {
			publishScreenshot(needsCaptureDocks.remove(0));
		} else {
			displayReport();
		}
	}

	private void publishReport() {
		if (resultsDocks.size() == 0) {
			// High-resolution options are set before collecting, and emitDock and doScreenshot
			// read the same format for file suffixes.
			SwingRenderingService.get().screenshotOptions = ScreenshotUtil.Options.highRes;
			collectArtifacts(() -> callGenerateReport());
		}
	}

	private void publishScreenshot(final EyeDock next) {
		if (!isDockScreenshotted(next))
		{
			config(() ->"Skipping " + next.getName() + " for report");
			publishNextScreenShot();
			return;
		}

		config(() ->"Screenshooting " + next.getName() + " for report");
		// The dock must be on screen before it is captured.
		S.docker.showFrame(next);
		int delay = 0;
		// Backtest and result docks get 300 ms to render; others are captured on the next deferred
		// run.
		if (next.type.isBacktest() || next.type.isResult())
			delay = 300;
		new LazyAction(delay) {
			@Override
			public void run() {
				try
				{
					boolean screenshotted = doScreenshot(next);
					if (!screenshotted)
						RenderingService.get().report("Failed to screenshot "
								+ next.getName());
				}
				finally {
					// Runs in finally so one failed capture cannot stop the remaining docks or the
					// final display.
					publishNextScreenShot();
				}
			}

			/** screenshots the dock and, if it has any, each of its layers */
			private boolean doScreenshot(final EyeDock next) {
				EyeDock.ScreenShotter shot = next.getScreenshotter();

				String suffix = "."
						+ SwingRenderingService.get().screenshotOptions.format;
				next.callScreenshot(new File(exportDir.getAbsolutePath()
						+ File.separator + next.getName() + suffix), false);
				if (shot != null && shot.getLayers() != null
						&& shot.getLayers().size() > 0) {
					config(() ->"Dock " + next.getName() + " has "
							+ shot.getLayers().size()
							+ " layers.  Capturing each layer"); 
					// Layers receive the used key set along with the folder and dock name.
					shot.screenshotLayers(exportDir, next.getName(), used.keySet());
				}
				return true;
			}
		};
	}

	private void showAllFrames() {
		for (String frameName : S.docker.mgr.getAllFrames()) {
			EyeDock dock = (EyeDock) S.docker.mgr.getFrame(frameName);
			if (!dock.includedInExport)
				continue;
			// Same screener-in-backtest exclusion as collectArtifactsFrom, so hidden docks are
			// never shown only to be skipped later.
			if (dock.type.isScreener() && ReportType.Backtest.equals(reportType))
				continue;
			S.docker.showFrame(dock);
			// Backtest docks are validated after being shown so their layout is current before
			// capture.
			if (dock.type.isBacktest())
				dock.validate();
		}
	}

	private class EditorPublisherDialog extends EyeDialog {

		JTextField dest;
		JTextField template;

		@Override
		protected void addMoreButtons(ButtonPanel buttonPanel) {
			EyeButton displayVars = new EyeButton("Available Inputs")
			{
				@Override
				public void actionPerformed(ActionEvent e) {
					publishInputs();
				}
			};
			buttonPanel.add(displayVars);

		}

		@Override
		protected JComponent createContent() {
			EyePanel panel = new EyePanel(
					new VerticalLayout());
			// Set before addTextField and addInstructions are called, which follow it in this
			// method.
			cur = panel;
			String label = page.getLabel();
			label = StringUtils.substringAfter(label, ":");
			dest = addTextField("Publish to", getDefaultDir());
			dest.setFont(Styles.Fonts.subSectionLabel);

			template = addTextField("Default Template", getDefaultUrl());

			String message = "<HTML> Publish creates an HTML report based on your template.  Once Loaded into chrome, use ctrl-p to save as a PDF";
			// A note is added when the page has unsaved changes.
			if (page.isDirty()) {
				message += "<p> Just so you know, your screen is not saved";
			}
			addInstructions(message);
			JEditorPane p = new JEditorPane("text/html", message);
			p.setEditable(false);
			return panel;
		}

		@Override
		protected boolean run() {
			// Both paths return false; on an exception the error is reported and finish restores
			// the view and closes the dialog.
			try {
				String dir = dest.getText();
				templateUrl = template.getText();
				exportDir = new File(dir);

				if (!exportDir.exists()) {
					exportDir.mkdirs(); // create it without asking
				}

				publishReport();
				return false;
			} catch (Exception e) {
				SwingRenderingService.get().report(e);
				finish();
				return false;
			}
		}

		private void publishInputs() {
			// A new builder so the listing holds only this run's keys.
			accum = new StringBuilder();
			collectArtifactsFromDocks(() -> {

					config(() ->"Now displaying inputs");
				// collect runs inside the callback, after docks have been sorted, because it reads
				// the sorted lists.
				String inputs = collect();
				System.out.println(inputs);
				ClipboardUtil.copyToClipboard(inputs);
				TimeChartView.SUPRESS_LOWER_PANEL = false;
				finish();
				// The confirmation is deferred until after finish has restored the view.
				new LazyAction() {
					@Override
					public void run() {
						SwingRenderingService
						.get()
						.report("Available inputs have been copied to your clipboard.  Paste them into your template to use them.");
					}
				};
			});
		}

	}

}
