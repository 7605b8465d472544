/*
 * Builds a trade summary over a table of positions whose "Start_Date" and "End_Date" columns hold
 * epoch-millisecond Long values. emitReport writes mean, median and standard deviation rows, then
 * average holding period, average positions held, the percent of positions scoring above zero and
 * above the benchmark, and the best and worst positions. The backtest window comes from the Env
 * values "backtestBegin" and "backtestEnd". appendReport calls setData first so that table is
 * filled before the calc methods read it.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.service.stock.SimPosUtil;
import eye.swing.Styles;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.vodel.common.DateVodel;
import eye.vodel.page.Env;

import java.util.Date;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.Median;

public class TickerSummaryStory extends TickerTableStory {

	private TimeTableModel returns;

	/**
	 * -1 means not yet computed; only calcAveragePositionsHeld assigns it, so the first result is
	 * kept for later calls even if setData supplies another table.
	 */
	long averageHeld = -1;

	public TickerSummaryStory(TimeTableModel returns) {
		this.returns = returns;
	}

	public void appendReport(EyeTableModel positions, EyeTable result) {
		setData(positions, null);

		result.addShortRow("<b>Average Holding Period</b>", calcAverageHeld());
		result.addShortRow("<b>Average Number of Positions </b>", NumberUtil.formatDecimal((calcAveragePositionsHeld())));
	}

	/**
	 * Average number of positions held over the backtest. The result is
	 * cached after the first call.
	 * 
	 * @return
	 */
	public long calcAveragePositionsHeld() {
		if (averageHeld >= 0)
			return averageHeld;

		int startDateCol = table.findColumn("Start_Date");
		int endDateCol = table.findColumn("End_Date");
		int pendingCol = table.getColumn("Start_Type");

		double allTime = 0;
		// Length of the backtest in milliseconds, the denominator of the average.
		double time = getBacktestEnd() - getBacktestBegin();

		for (int row = 0; row < table.getRowCount(); row++) {

			// When a Start_Type column exists, pending rows are skipped; without it (-1), every
			// row counts.
			if (pendingCol != -1 && SimPosUtil.isPending(table.getValueAt(row, pendingCol)))
				continue;
			Long start = (Long) table.getValueAt(row, startDateCol);
			Long end = (Long) table.getValueAt(row, endDateCol);

			allTime += end - start;// time held
		}
		// Total time held divided by backtest length gives the average number held at once: holds
		// of 10, 20 and 30 days in a 30-day backtest give 60 / 30 = 2.
		double averagePositions = allTime / time;
		averageHeld = Math.round(averagePositions);
		return averageHeld;

	}

	/**
	 * For each position, determine if it was above the benchmark during the
	 * holding period.
	 * 
	 * @return percent of holdings above the benchmark.
	 */
	public int calcPercentAboveBench() {
		int startDateCol = table.findColumn("Start_Date");
		int endDateCol = table.findColumn("End_Date");
		double numPos = tickers.length;
		double numBeat = 0;
		// A separate model over the same table and filter, so the per-row setRange narrows this
		// copy rather than returns.
		TimeTableModel slave = new TimeTableModel(returns.getTable(), returns.getFilter());

		for (int row = 0; row < table.getRowCount(); row++) {
			Date start = new Date((Long) table.getValueAt(row, startDateCol));
			Date end = new Date((Long) table.getValueAt(row, endDateCol));
			double score = (Double) table.getValueAt(row, "score");
			slave.setRange(start, end, true);
			// Column 2 of the last value in the holding range is the benchmark; a position beats
			// it only when its score is strictly greater.
			double benchValue = slave.getLastValue(2);
			if (benchValue < score)
				numBeat++;
		}
		// For example, 3 beats over 8 tickers give 37.5, rounded to 38.
		return (int) Math.round(numBeat / numPos * 100d);
	}

	public int calcPercentAboveZero() {
		double numPos = 0;
		double aboveZero = 0;
		for (int row = 0; row < table.getRowCount(); row++) {
			double score = (Double) table.getValueAt(row, "score");
			numPos++;
			if (score > 0)
				aboveZero++;
		}
		// A score of exactly zero is not counted; 2 of 3 positive gives 66.67, rounded to 67.
		return (int) Math.round(aboveZero / numPos * 100d);
	}

	public double getBacktestBegin() {
		DateVodel backtestBegin = (DateVodel) Env.require("backtestBegin");
		return backtestBegin.getValue().getTime();
	}

	public double getBacktestEnd() {
		DateVodel backtestEnd = (DateVodel) Env.require("backtestEnd");
		return backtestEnd.getValue().getTime();
	}

	protected String calcAverageHeld() {
		// Get the data from the table
		int startDateCol = table.findColumn("Start_Date");
		int endDateCol = table.findColumn("End_Date");
		int startType = table.getColumn("Start_Type");

		double accum = 0;
		int filled = 0;
		for (int row = 0; row < table.getRowCount(); row++) {
			// ignore unfilled positions
			if (startType != -1 && SimPosUtil.isPending(table.getValueAt(row, startType)))
				continue;

			Long start = (Long) table.getValueAt(row, startDateCol);
			Long end = (Long) table.getValueAt(row, endDateCol);
			double elapsed = end - start;

			accum += elapsed;
			filled++;
		}

		// Mean holding time in milliseconds over the filled rows.
		double time = accum / filled;
		// milliseconds per day
		int numDays = (int) (time / 8.64E07);
		return DateUtil.formatPeriod(numDays);
	}

	protected String emitPos(int index) {
		// A null ticker means the id lookup in init found nothing, so the raw id from column 0 is
		// shown.
		if (tickers[index] == null)
			return ("missing(" + table.getValueAt(index, 0) + ")");
		assert tickers != null;
		assert tickers[index] != null : "No index " + index + " length is " + tickers.length;
		assert scores != null;
		return (tickers[index].getSymbol() + "(" + NumberUtil.formatAsPercent(scores[index]) + ")");
	}

	@Override
	protected void emitReport() {
		result.addColumnNames("Trade Summary", "Results");

		emitSummary();

		result.addRow("<b>Average Holding Period </b>", calcAverageHeld());
		result.addRow("<b>Average Number Held</b>", NumberUtil.formatDecimal((calcAveragePositionsHeld())));
		result.addShortRow("<b>Above 0 </b>", NumberUtil.formatDecimal((calcPercentAboveZero())) + "%");
		result.addShortRow("<b> Above benchmark </b>", NumberUtil.formatDecimal((calcPercentAboveBench())) + "%");

		calcBestWorst();
	}

	@Override
	protected void emitSummary() {
		emitSummaryRow("<b>Average</b> " + Styles.Fonts.emitHtml(12, "<br>across positions"), new Mean());
		emitSummaryRow("<b>Median</b>" + Styles.Fonts.emitHtml(12, "<br>across positions"), new Median());
		emitSummaryRow("<b>Standard Deviation</b>", new StandardDeviation());

	}

	private void calcBestWorst() {
		// With an empty table, a single "No Results" row stands in for best and worst.
		if (table.getRowCount() == 0) {
			result.addRow("<b>No Results</b>", "");
			return;
		}

		int bestIndex = 0;
		int worstIndex = 0;
		double bestValue = -Double.MAX_VALUE;
		double worstValue = Double.MAX_VALUE;

		// scores is indexed by row; strict comparisons keep the earliest row on ties.
		for (int row = 0; row < table.getRowCount(); row++) {
			double score = scores[row];
			if (score > bestValue) {
				bestValue = score;
				bestIndex = row;
			}
			if (score < worstValue) {
				worstValue = score;
				worstIndex = row;
			}
		}

		result.addRow("<b>Worst Position</b>", ObjectUtil.format(emitPos(worstIndex)));
		result.addRow("<b>Best Position</b>", ObjectUtil.format(emitPos(bestIndex)));
	}

}
