/*
 * Builds the backtest page model: a time chart whose date range drives a trade table, a separate
 * Monte Carlo table and a dialog date range. The constructor calls createBacktest, which creates
 * the chart before the trade table, because BackMapVodel reads chart.range through its master
 * reference. hasData tests for a rendered chart widget, emitPositionRange describes the chart
 * range, and callBacktest hands the run to the view on the rendering thread.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.swing.stock.BacktestView;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableUtil;
import eye.util.DateUtil;
import eye.util.ValidationException;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.EyeTableVodel;
import eye.vodel.common.TableVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.service.RenderingService;

import java.util.Date;

public class BacktestVodel extends Vodel {

	public TimeChartVodel chart;

	public BackMapVodel map;
	public EyeTableVodel monte;
	public DateRangeVodel dialogRange;

	public BacktestVodel() {
		createBacktest();
	}

	/**
	 * The view is read and cast again inside the task, which runs on the rendering thread; without
	 * a BacktestView widget the request is only logged.
	 */
	public void callBacktest() {
		if (getWidget() instanceof BacktestView) {

			RenderingService.get().runOnRenderingThread(() -> {
				BacktestView view = (BacktestView) getWidget();
				view.callBacktest();

			});
		} else
			Log.info("Triggered backtest");
	}

	public void checkValidChart() {

	}

	public String emitPositionRange() {
		DateRangeVodel range = chart.range;
		if (range.isFullRange())
			return "<HTML> All Positions";
		else
			return "<HTML> Active  anywhere between " + DateUtil.format(range.getBeginDate(), range.getEndDate());
	}

	public boolean hasData() {
		return chart != null && chart.getWidget() != null;
	}

	/**
	 * A backtestGraph table with fewer than two rows throws ValidationException; otherwise columns
	 * 1 and 2 must both hold values.
	 */
	public void validate(EyeRecord backtestRec) {
		EyeTable backtest = (EyeTable) backtestRec.require("backtestGraph");
		if (backtest.getRowCount() < 2)
			throw new ValidationException("Backtest should have at least two rows!");
		else {
			EyeTableUtil.validateColumnHasValue(backtest, 1);
			EyeTableUtil.validateColumnHasValue(backtest, 2);
		}
	}

	protected void createBacktest() {
		createBacktest(5);
	}

	/**
	 * The range runs from numYears before now to today's pure date, so the default of 5 gives a
	 * five-year window, and the range cannot start before EyeConstants.firstDate.
	 */
	protected void createBacktest(int numYears) {
		chart = TimeChartVodel.createGraph("backtest", "Backtest", DateUtil.addYears(new Date(), -1 * numYears),
				DateUtil.getPureDate());
		chart.setType("BackChart");
		chart.range.updateArgs = "backtest";
		chart.range.setLabel("Backtest Range");
		chart.range.setMinDate(EyeConstants.firstDate);

		// trade list
		map = new BackMapVodel("tradeTable", this);

		// monte carlo stuff
		monte = add(new TableVodel("monteTable"));
		monte.setLocal(false);

		add(map);
		add(chart);

		dialogRange = add(new DateRangeVodel("dialogRange"));
		dialogRange.setIgnoreForDirty(true);
		dialogRange.setName("dialogRange");

	}

}
