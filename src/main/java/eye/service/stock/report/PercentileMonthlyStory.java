/*
 * Builds a table of the 1st, 10th, 25th, 50th, 75th and 99th percentiles of the monthly returns.
 * It adds a benchmark column when one exists and one column per variable. Each column uses its own
 * Percentile evaluator.
 */
package eye.service.stock.report;

import eye.transfer.EyeType;

import java.util.ArrayList;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/** Table of the percentiles of the monthly returns */

public class PercentileMonthlyStory extends MonthlyStory {

	/**
	 * Returning true makes the variable columns part of this table.
	 */
	@Override
	protected boolean checkForVars() {
		return true;
	}

	@Override
	protected void emitReport() {
		init();

		result.addColumnNames("Percentile", "Returns (Monthly)");
		result.addColumnDescription("Percentile", "1% = Worst 1% of all months are equal or below <br> 99% = Best 1% of all months are equal or above"
			+ "<br> Distributed over " + scores.length + " months");

		result.addColumnTypes(EyeType.String, EyeType.String);

		emitBenchmarkColumn();

		Percentile p = new Percentile();

		Percentile bench = null;
		if (benchmarkCol > -1) {
			bench = new Percentile();
			bench.setData(benchmarkScores);
		}

		p.setData(scores);

		// varPercents is sized from varCols but filled by index over varScores. Zeros are dropped
		// only when more than half the values are zero: for [0,0,0,5] one nonzero is left, 1*2 <
		// 4, so only [5] is ranked.
		Percentile[] varPercents = null;
		if (hasVars()) {
			varPercents = new Percentile[varCols.size()];
			for (int index = 0; index < varScores.size(); index++) {
				Percentile varPer = new Percentile();
				double[] varScore = varScores.get(index);
				varScore = FinanceUtil.removeZerosIfMoreThenHalf(varScore);
				varPer.setData(varScore);
				varPercents[index] = varPer;
			}
		}

		// Percentile takes the quantile on a 0–100 scale, so these are the percentages themselves.
		double[] quartiles = new double[] { 1, 10, 25, 50, 75, 99 };

		for (double quart : quartiles) {
			p.setQuantile(quart);
			ArrayList row = new ArrayList();
			row.add(percent(quart));
			row.add(percent(p.evaluate()));
			if (benchmarkCol > -1) {
				bench.setQuantile(quart);
				row.add(percent(bench.evaluate()));
			}
			if (hasVars()) {

				for (Percentile varPe : varPercents) {
					varPe.setQuantile(quart);
					row.add(percent(varPe.evaluate()));
				}
			}

			result.addRow(row);
		}
	}

}
