/*
 * Lists every month as one row with its from date, to date, monthly return and benchmark return,
 * followed by the var values for that month.
 */
package eye.service.stock.report;

import eye.transfer.EyeType;

import java.util.ArrayList;

public class AllMonthsStory extends MonthlyStory {
	public void addColumns() {
		result.addColumnNames("From", "To", "Monthly Returns");
		result.addColumnTypes(EyeType.Date, EyeType.Date, EyeType.Percent);
	}

	@Override
	protected boolean checkForVars() {
		return true;
	}

	@Override
	protected void emitReport() {
		// Columns are added before the benchmark column so that the header order matches the order
		// of cells in each row.
		addColumns();
		emitBenchmarkColumn();
		assert scores.length == benchmarkScores.length : scores.length + " and " + benchmarkScores.length
				+ " should match";
		for (int i = 0; i < scores.length; i++) {
			ArrayList row = new ArrayList();
			double value = scores[i];
			double benchmark = benchmarkScores[i];
			// startDates and endDates must hold at least scores.length entries, because each row
			// takes its dates at index i.
			row.add(startDates.get(i));
			row.add(endDates.get(i));
			row.add(value);
			row.add(benchmark);
			emitVarValuesFor(row, i, false);
			result.addRow(row);
		}
	}

	@Override
	protected boolean includeAllVars() {
		return true;
	}

	@Override
	protected boolean useTypedVars() {
		return true;
	}
}
