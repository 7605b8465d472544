/*
 * Backtest returns chart that adds a money-manager overlay for institutional users and a Monte
 * Carlo overlay once the "monteTable" has rows. Tooltips get a button that shows results as of the
 * hovered date. Marking the chart stale also starts a new backtest, and only a finished update
 * clears the stale state.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.client.service.stock.EqClientAuthService;
import eye.client.service.stock.TickerTableModel;
import eye.service.stock.report.TableReportService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.common.graph.ManagerTimeSlave;
import eye.swing.common.graph.MonteSlave;
import eye.swing.common.graph.TimeChartModel;
import eye.swing.common.graph.TimeChartView;
import eye.swing.pick.FilterView;
import eye.swing.stock.BacktestView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.Date;

public class BackChartView extends TimeChartView {

	public BacktestView backtest;
	ManagerTimeSlave moneyManager;
	MonteSlave monteSlave;

	/**
	 * Creates the Monte Carlo overlay at most once, and only after the table exists with at least
	 * one row. It is checked again after each update.
	 */
	public void checkForMonteSlave() {
		TableVodel monteTable = (TableVodel) Env.get("monteTable");
		if (monteSlave == null && monteTable != null && monteTable.getRowCount() > 0) {
			monteSlave = new MonteSlave(this);
		}

	}

	@Override
	public void setOutOfDate(boolean outOfDate) {
		// Outside callers can only mark the chart stale. doUpdate clears it through the parent
		// method.
		if (outOfDate) {
			super.setOutOfDate(true);
		}
	}

	@Override
	protected String createHighlightReport() {
		FilterPage page = (FilterPage) Env.getPage();
		TickerTableModel positions = page.backtest.map.getSource();
		return TableReportService.get().createBacktestHighlightTimeReport(vodel.getSource(), positions, "Returns");
	}



	@Override
	protected void createSlaves() {
		super.createSlaves();

		if (EqClientAuthService.get().isInstitutional()) {
			moneyManager = new ManagerTimeSlave(this);
		}
		checkForMonteSlave();
	}

	@Override
	protected void doUpdate() {
		Log.config("Updating backtest chart", "chart");
		super.doUpdate();
		super.setOutOfDate(false);
		checkForMonteSlave();
	}

	@Override
	protected void extraTooltipContent(EyePanel panel, int index) {
		// The date is read from the nearest series' X column at the hovered row, as epoch
		// milliseconds.
		TimeChartModel model = (TimeChartModel) chart.nearest;
		Long filterDate = (Long) chart.getTableModel().getValueAt(index, model.getXColumn());
		FilterPage page = (FilterPage) Env.getPage();
		if (page.tickers != null) {
			EyeButton button = new EyeButton("Show as of " + EyeConstants.dateFormat.format(filterDate)) {
				@Override
				public void actionPerformed(ActionEvent e) {
					FilterPage page = (FilterPage) Env.getPage();
					if (page.tickers != null) {
						TickerMapView results = (TickerMapView) page.tickers.getWidget();
						if(results!= null) {
							results.switchToLoading();
						}
					}

					FilterView<FilterPage> view = (FilterView) page.getWidget();

					EyeDock dock = (EyeDock) S.docker.mgr.getFrame("Results");
					if (dock == null) {
						Log.warning("Results are missing");
						S.docker.moveToEnd(view.resultDock);
					}

					view.updateAsOf(new Date(filterDate));
					S.docker.showFrame("Results");

				}
			};
			button.setFont(Styles.Fonts.fieldLabel);
			panel.add(button);
		}
	}

	@Override
	protected void triggerUpdate() {
		// The chart and the page are both marked stale before the backtest is called, so the next
		// finished update clears the chart.
		setOutOfDate(true);
		Env.getPage().setOutOfDate(true);
		backtest.callBacktest();
	}

}
