/*
 * Builds the absolute, equity-level part of a daily report, as opposed to the percent-change
 * stories beside it. calcTimeRows loads the strategy, benchmark and var series and their dates
 * from a TimeTableModel into parallel arrays. addRows then relabels column 0 with the data's date
 * span and writes a total returns row and a drawdown row. appendReport loads the model through
 * setData before calling addRows, since addRows reads table, scores and startDates. Total returns
 * are the last value of each series, and drawdown comes from TimeSeriesUtil over startDates.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** absolute story belongs to the daily report. The absolute plot displays equity curve itself where other reports
 * display % change. Thus this report is has a different underlying type of data, and will not be rendered correctly
 * if weekly or monthly data is combined with this.
 * */
public class AbsoluteDailyStory extends TimeTableStory {
	public AbsoluteDailyStory() {
	}

	/**
	 * Copies the range, benchmark column and var columns from another story; varCols is assigned
	 * by reference, so both stories share the same list.
	 */
	public AbsoluteDailyStory(TimeTableStory report) {
		startRange = report.startRange;
		endRange = report.endRange;
		benchmarkCol = report.benchmarkCol;
		varCols = report.varCols;
	}

	public void addRows(EyeTable report) {
		// Column 0 of the first and last rows gives the span for the label, so the table is
		// assumed to hold at least one row.
		Date dataStart = DateUtil.toDate(table.getValueAt(0, 0));
		Date dataEnd = DateUtil.toDate(table.getValueAt(table.getRowCount() - 1, 0));
		String label = "Close <span class='header-detail'>" + DateUtil.format(dataStart, dataEnd) + "</span>";
		report.setLabel(0, label);
		// The row is sized to the report's column count: cell 0 is the label, 1 the strategy, 2
		// the benchmark, then one cell per var series from index 3.
		Object[] row = new Object[report.getColumnCount()];
		row[0] = "<b title='Largest peak to value loss. ex. 20% means that from a peak, the portfolio lost 20%'>Drawdown</b>";
		// A null PeriodScore, meaning no drawdown was found, is shown as "None" in that cell.
		PeriodScore score = calcMaxDrawDown(scores);
		if (score == null) {
			row[1] = "None";
		} else {
			row[1] = score.toString();
		}
		PeriodScore bench = calcMaxDrawDown(benchmarkScores);
		if (bench == null) {
			row[2] = "None";
		} else {
			row[2] = bench.toString();
		}
		if (hasVars()) {
			int colIndex = 3;
			for (double[] var : varScores) {
				PeriodScore varScore = calcMaxDrawDown(var);
				row[colIndex++] = varScore == null ? "None" : varScore.toString();
			}
		}
		// The total returns row is added before the drawdown row, so it appears above drawdown in
		// the report.
		emitTotalReturns(report);
		report.addRow(row);
	}

	public void appendReport(TimeTableModel model, EyeTable report) {
		setData(model, null);
		addRows(report);
	}

	/**
	 * startDates and target must be filled in parallel so each value lines up with its date.
	 */
	public PeriodScore calcMaxDrawDown(double[] target) {
		return TimeSeriesUtil.calcMaxDrawDown(startDates, target);
	}

	public EyeTable createHighlightsTable() {
		result.addColumnNames("", "Returns");
		emitBenchmarkColumn();
		return result;
	}

	/**
	 * Gives NaN when no drawdown is found, otherwise the result of the largest drawdown.
	 */
	public double getDrawdown() {
		PeriodScore score = TimeSeriesUtil.calcMaxDrawDown(startDates, scores);
		if (score == null) {
			return Double.NaN;
		}
		return score.result;
	}

	/**
	 * The series holds absolute values, so its last entry is the total; an empty series gives NaN.
	 */
	public double getTotalReturns() {
		if (scores.length == 0) {
			return Double.NaN;
		}
		return scores[scores.length - 1];
	}

	public List<Double> getVarReturns() {
		if (hasVars()) {
			// The index comes from scores, which is safe because calcTimeRows sizes every var
			// array to scores.length; null is returned when there are no vars.
			int last = scores.length - 1;
			ArrayList<Double> varReturns = new ArrayList<Double>();
			for (double[] varScore : varScores) {
				varReturns.add(varScore[last]);
			}
			return varReturns;
		} else {
			return null;
		}
	}

	/** report appending */
	public EyeTable report(AbsoluteDailyStory story) {
		// Takes this story's settings from story, then reports on story's table.
		copy(story);
		EyeTableModel target = story.table;
		return report(target);
	}

	@Override
	protected double adjustToAnnual(double value) {
		// Absolute values are not annualised, so this always throws.
		throw ExceptionUtil.throwUnsupported();
	}

	/** fills scores, benchmark scores, var scores and dates from the table rows */
	protected int calcTimeRows(TimeTableModel table) {
		int size = table.getRowCount();
		// All arrays are sized to the row count so that index i refers to the same row in every
		// series.
		scores = new double[size];
		benchmarkScores = new double[size];
		int index;
		if (hasVars()) {
			varScores = new ArrayList<double[]>();
			for (index = 0; index < varCols.size(); index++) {
				varScores.add(new double[scores.length]);
			}
		} else {
			// A null varScores tells emitTotalReturns to skip the var cells.
			varScores = null;
		}
		for (int rowIdx = 0; rowIdx < table.getRowCount(); rowIdx++) {
			// Cells are cast to double and column 0 to long, so the model must hold Double values
			// and Long epoch millis.
			scores[rowIdx] = (double) table.getValueAt(rowIdx, columnIndex);
			benchmarkScores[rowIdx] = (double) table.getValueAt(rowIdx, benchmarkCol);
			// startDates is appended to rather than reset, so it must start empty for the
			// assertion below to hold.
			startDates.add(new Date((long) table.getValueAt(rowIdx, 0)));
			if (varScores != null) {
				int varIndex = 0;
				for (int varCol : varCols) {
					double[] varScore = varScores.get(varIndex++);
					// Var arrays are filled in varCols order, so the i-th array matches the i-th
					// var column.
					varScore[rowIdx] = (double) table.getValueAt(rowIdx, varCol);
				}
			}
		}
		assert startDates.size() == scores.length;
		return size;
	}

	protected boolean checkForVars() {
		return true;
	}

	@Override
	protected void emitReport() {
		result.addColumnNames("Summary", "Returns");
		emitBenchmarkColumn();
		addRows(result);
	}

	@Override
	protected boolean includeAllVars() {
		return false;
	}

	@Override
	protected void timeFrameInit() {

	}

	@Override
	protected void timeFrameUpdate() {

	}

	private void emitTotalReturns(EyeTable report) {
		int last = this.scores.length - 1;
		// When there is no data, only the label, strategy and benchmark cells are written, both as
		// "Not Available".
		if (scores.length == 0) {
			report.addRow("<b>Total Returns </b>", "Not Available", "Not Available");
			return;
		}
		List<Object> row = ListUtil.create("<b>Total Returns</b>", percent(scores[last]), percent(benchmarkScores[last]));
		if (varScores != null) {
			for (double[] varScore : varScores) {
				row.add(percent(varScore[last]));
			}
		}
		report.addRow(row);
	}
}
