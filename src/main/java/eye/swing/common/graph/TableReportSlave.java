/*
 * Renders a chart view's time series as an HTML performance report inside an embedded web view,
 * with a toolbar for comparing, picking a benchmark and exporting. Each update rebuilds the panel
 * and refreshes backtest positions on filter pages. It then asks the report service for the HTML
 * and stores it in the report field, which the export button and toHtml both read. init must run
 * before update because it creates the web view that update re-adds and fills.
 */
package eye.swing.common.graph;

import eye.client.batch.BatchPickFilterPage;
import eye.data.stock.StockData;
import eye.page.folio.PortfolioPage;
import eye.page.stock.FilterPage;
import eye.page.stock.PickFilterPage;
import eye.page.stock.StrackPage;
import eye.service.ServiceEnv;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeButton;
import eye.swing.Styles;
import eye.swing.fx.FxWebView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTableModel;
import eye.util.ExceptionUtil;
import eye.util.HasHtmlModel;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.util.swing.BrowserUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class TableReportSlave extends TimeChartSlave implements HasHtmlModel {

	public FxWebView reporter;
	private EyePanel header;
	/**
	 * Last generated report HTML, null until updateReport runs, so toHtml and export depend on an
	 * earlier update.
	 */
	public String report;

	TableReportSlave(TimeChartView view) {
		super(view, view.vodel.getLabel() + " Report",
				"report-icon");
		DEBUG = false;
	}

	/**
	 * The cast relies on PickFilterPage and PortfolioPage both being FilterPage types; other pages
	 * are left alone.
	 */
	public void maybeUpdatePositions() {
		if (Env.getPage() instanceof PickFilterPage
				|| Env.getPage() instanceof PortfolioPage) {
			FilterPage page = (FilterPage) Env.getPage();
			page.backtest.map.checkForTimeAdjust();
		}
	}

	@Override
	public String toHtml() {
		// Keeps only the body contents so the report can sit inside another page, and demotes h2
		// headings one level.
		String html = StringUtil.substring(report, "<body>", "</body>");
		html = html.replace("<h2>", "<h3>");
		html = html.replace("</h2>", "</h3>");
		return html;
	}

	public String updateReport() {
		return updateReport(null);
	}

	public String updateReport(String prefix) {
		maybeUpdatePositions();
		// A one-row model is treated as having no data, so the report service is not called.
		if (getModel().getRowCount() == 1) {
			report = "<html><body><h1>No Data</h1></body></html>";
		} else {
			EyeTableModel positions = null;
			if (Env.getPage() instanceof FilterPage) {
				FilterPage page = (FilterPage) Env.getPage();
				positions = page.backtest.map.getSource();
				// An empty position table is passed on as null rather than as an empty model.
				if (positions.getRowCount() == 0) {
					positions = null;
				}
			}
			// The footnote says whether returns include yield: not on StrackPage, yes on other
			// FilterPage types, and there is no footnote elsewhere.
			String post = null;
			if (Env.getPage() instanceof StrackPage) {
				post = "<BR><br><p>"
						+ Styles.Fonts.emitHtml(
								"* In order to match stock charts on Yahoo finance, Google etc. returns are <B>NOT </B> yield adjusted </p>",
						"#4d0026");
			} else if (Env.getPage() instanceof FilterPage) {
				post = "<BR><br><p>" + Styles.Fonts.emitHtml(
						"*  Returns are yield adjusted </p>", "#264d00");
			} else {
				post = "";
			}
			try {
				report = TableReportService.get().createTimeReport(getModel(),
						positions, view.vodel.getBenchmarkIndex(), prefix, post);
				// Batch pick pages skip saving. A failed save is only logged and keeps the
				// generated report, while a failed generation replaces the report with an error
				// page and stack trace.
				if (!(Env.getPage() instanceof BatchPickFilterPage)) {
					try {
						TableReportService.get().saveTimeReport(report);
					} catch (Throwable t) {
						Log.severe(t);
					}
				}
			} catch (Throwable e) {
				Log.severe(e);
				report = "<H2>Error Generating Report </h2>"
						+ ExceptionUtil.toHTMLWithStackTrace(e);
			}
		}
		return report;
	}

	@Override
	protected String getCatName() {
		return "table";
	}

	@Override
	protected void init() {
		dock.removeScroller();
		setLayout(new MigLayout(MigPanel.layoutLC()));
		reporter = new FxWebView();
		reporter.setUserStyleSheet(StockData
				.getResourceUrl("table-report-user.css"));

	}

	@Override
	protected void update() {
		// Rebuilds the whole panel on every update; the web view is added before the checks below,
		// so it stays on screen even when no report is produced.
		removeAll();
		setLayout(new MigLayout(MigPanel.layoutLC().fill()));

		createHeader();
		add(reporter, new CC().grow());

		if (view == null) {
			ServiceEnv.adminReport("Why do we not have a view?");
			return;
		}
		if (view.vodel == null) {
			ServiceEnv.adminReport("Why do we not have a vodel?");
			return;
		}
		if (!view.vodel.isLive()) {
			ServiceEnv.adminReport("Why do we have a dead vodel?");
			return;
		}
		updateReport();
		reporter.action(report);
	}

	private void createHeader() {
		sharedWrapper = new EyePanel(view.shared);
		header = TickerMapView.createDefaultToolbar(sharedWrapper);
		add(header, new CC().dockNorth().growX());

		if (DEBUG) {
			header.add(new EyeButton("reload") {
				@Override
				public void actionPerformed(ActionEvent e) {
					TableReportSlave.this.update();
				}
			}, new CC().dockEast());
		}

		if (!(Env.getPage() instanceof PortfolioPage)) {
			header.add(new EyeButton("compare") {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					new TableReportCompareDialog(TableReportSlave.this)
							.display();
				}
			}, new CC().dockEast());
		}
		header.add(new BenchmarkSelectButton(this), new CC().dockEast());
		header.add(new JLabel(" "), new CC().dockEast());
		header.add(new EyeButton("export") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Writes the current report to a file and opens that file's URL in the browser.
				File result = TableReportService.get().saveTimeReport(TableReportSlave.this.report);
				try {
					BrowserUtil.launch(result.toURI().toURL().toString());
				} catch (MalformedURLException mal) {
					Log.severe(mal);
				}
			}
		}, new CC().dockWest());
	}
}
