/*
 * Lays out the portfolio summary panel in a grid. It holds a grade for the professor's variant,
 * the label box, an HTML highlight report in a titled web view, a panel of outlawed stocks, and a
 * button row with the multi-portfolio report button and the use-cash checkbox. The highlight
 * report is built from the current PortfolioPage's backtest chart and map sources, so that page's
 * backtest must be in place before display runs. The report button is also the dock's default
 * focus.
 */
package eye.swing.folio;

import eye.client.service.stock.TickerTableModel;
import eye.page.folio.PortfolioPage;
import eye.page.folio.PortfolioSummaryForProfVodel;
import eye.page.folio.PortfolioSummaryVodel;
import eye.service.stock.report.TableReportService;
import eye.swing.CheckBoxView;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.fx.FxWebView;
import eye.swing.pick.FilterSummaryView;
import eye.swing.strack.RefView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class PortfolioSummaryView extends FilterSummaryView<PortfolioSummaryVodel> {

	/**
	 * Created in display; the dock's focus supplier reads it when called, so before display it
	 * yields null.
	 */
	EyeButton report;

	@Override
	public void display() {
		setLayout(new MigLayout());
		setUI(ColorService.editorUI.copy());

		// The professor's variant gets its grade rendered first, ahead of the label box.
		if (vodel instanceof PortfolioSummaryForProfVodel) {
			display((PortfolioSummaryForProfVodel) vodel);
		}
		add(render(((PortfolioSummaryVodel) vodel).labelBox),
				new CC().newline().minWidth("30").alignX("left"));

		FxWebView summaryReport = new FxWebView();
		String highlightReport = createHighlightReport();
		summaryReport.setHtml(highlightReport);
		MigPanel summaryWrapper = new MigPanel(MigPanel.layoutLC().fillX());
		summaryWrapper.add(summaryReport, new CC().growX());
		summaryWrapper.setBorder(new EyeTitledBorder("Summary"));
		// The summary sits in column 1 from row 0 and spans the rows, leaving column 0 for the
		// label box, outlawed stocks and buttons.
		add(summaryWrapper, new CC().width("100%").growX().spanY().cell(1, 0));

		RefView outlawed = (RefView) render(((PortfolioSummaryVodel) vodel).outlawedStocks);
		outlawed.setFilter("Outlawed");
		EyePanel outlawedStocks = new EyePanel(outlawed, "Outlawed Stocks");
		add(outlawedStocks, new CC().newline().maxWidth("100%").cell(0, 2).growY()
				.height("70%"));

		MigPanel buttons =  new MigPanel();
		add(buttons, new CC().newline().alignY("bottom").cell(0, 3));

		report = new EyeButton("Create Multi-Portfolio Report") {

			@Override
			public void actionPerformed(ActionEvent event) {
				// The vodel is read at click time, so the dialog gets whatever report the current
				// vodel holds.
				new FolioReportDialog(((PortfolioSummaryVodel) PortfolioSummaryView.this.vodel).report).open();			
			}			
		};


		buttons.add(report, new CC().alignX("left"));

		CheckBoxView useCash = (CheckBoxView) render(((PortfolioSummaryVodel) vodel).useCash);		
		buttons.add(useCash, new CC().newline());
	}

	@Override
	public void setDock(EyeDock dock) {
		super.setDock(dock);
		dock.defaultFocus = () -> report;
	}

	protected String createHighlightReport() {
		PortfolioPage page = (PortfolioPage) Env.getPage();
		// The map's source table gives the positions; together with the chart's source and the
		// page's simple label it feeds the report service, which returns the HTML string.
		TickerTableModel positions = page.backtest.map.getSource();
		String report = TableReportService.get().createPortfolioHighlightTimeReport(page.backtest.chart.getSource(),
				positions, page.getSimpleLabel() 
				);

		return report;
	}

	private void display(PortfolioSummaryForProfVodel vodel) {
		add(render(vodel.grade), new CC().growX());
	}


}
