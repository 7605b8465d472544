/*
 * Monthly form of TimeTableStory: the period window is one calendar month and moves backward from
 * the end of endRange. Values are annualized by compounding over 12 months.
 */
package eye.service.stock.report;

import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;

import java.util.ArrayList;

/** generate table showing monthly returns */

public abstract class MonthlyStory extends TimeTableStory {

	/**
	 * Takes over the other story's state through copy(), then reports on that story's table.
	 */
	public EyeTable report(MonthlyStory other) {
		copy(other);
		EyeTableModel model = other.table;
		return report(model);
	}

	@Override
	protected double adjustToAnnual(double value) {
		return FinanceUtil.monthlyToAnnualRate(value);
	}

	/**
	 * Without a benchmark (benchmarkCol is -1) the row holds only month and score; otherwise it
	 * adds the benchmark score followed by the values emitVarValuesFor appends.
	 */
	protected void emitMonthRange(int index) {
		String monthRange = DateUtil.monthFormat.format(endDates.get(index));
		if (benchmarkCol == -1) {
			result.addRow(monthRange, scores[index]);
		} else {
			ArrayList accum = new ArrayList();
			accum.add(monthRange);
			accum.add(scores[index]);
			accum.add(benchmarkScores[index]);
			emitVarValuesFor(accum, index, false);
			result.addRow(accum);
		}
	}

	@Override
	protected String getTimeSeries() {
		return "Monthly";
	}

	@Override
	protected void timeFrameInit() {
		// curStart is exactly one month before curEnd; timeFrameUpdate moves both back one month,
		// so each window ends where the next one starts.
		curEnd = DateUtil.roundDownToEndOfMonth(endRange);
		curStart = DateUtil.addMonths(curEnd, -1);
	}

	@Override
	protected void timeFrameUpdate() {
		curEnd = DateUtil.addMonths(curEnd, -1);
		curStart = DateUtil.addMonths(curStart, -1);
	}

}
