/*
 * Emits rows for up to four of the best monthly returns, highest first.
 */
package eye.service.stock.report;

import java.util.Arrays;

public class BestMonthlyStory extends MonthlyStory {

	@Override
	protected boolean checkForVars() {
		return true;
	}

	@Override
	protected void emitReport() {
		result.addColumns("Best Months:String, Returns(Monthly):Percent");
		emitBenchmarkColumn();
		double[] sorted = getSortedScores();
		// Walks the top four entries from the end of the sorted scores; for example, 10 months
		// gives i = 9 down to 6, and 3 months gives i = 2 down to 0.
		int end = Math.max(0, sorted.length - 4);
		// for recording the modifications
		double[] scoreCopy = Arrays.copyOf(scores, scores.length);
		for (int i = sorted.length - 1; i >= end; i--) {
			double best = sorted[i];
			// Maps the sorted value back to its month position in the score copy.
			int index = getTimedIndex(best, scoreCopy);
			emitMonthRange(index);
		}
	}

	@Override
	protected boolean useTypedVars() {
		return true;
	}
}
