/*
 * Builds the yearly summary: one row per year with returns, the benchmark and a risk-free column.
 * It then appends trailing-year rows to the same result through a TrailingYearlyStory that shares
 * this story's date range and benchmark column.
 */
package eye.service.stock.report;

import eye.client.yaml.TimeTableModel;
import eye.util.DateUtil;

public class SummaryYearlyStory extends YearlyStory {

	@Override
	protected boolean checkForVars() {
		return true;
	}

	@Override
	protected void emitReport() {
		// Calls init itself before checking scores, so scores reflect the current table.
		init();
		if (scores.length==0)
			return;
		result.addColumnNames(emitUpTo(),"Returns");
		emitBenchmarkColumn();
		result.addColumnNames("Risk Free");
		for (int i = 0; i < startDates.size(); i++) {
			emitRowWithRiskFree(null, i);
		}
		// The trailing story appends into result, so the table must be a TimeTableModel or the
		// cast fails.
		TrailingYearlyStory trailing=new TrailingYearlyStory();
		trailing.startRange=startRange;
		trailing.endRange=endRange;
		trailing.benchmarkCol=benchmarkCol;
		trailing.appendReport((TimeTableModel) table, result);
	}
	
	/**
	 * Gives the score count and the formatted date range, for example "\nSize:12 Range:…".
	 */
	protected String toPrettyScore() {
		StringBuilder accum = new StringBuilder();
		accum.append("\nSize:" + scores.length);
		accum.append(" Range:" + DateUtil.format(startRange, endRange));
		return accum.toString();
	}
}
