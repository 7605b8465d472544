package eye.service.stock.report;

import eye.transfer.EyeType;

import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

/** Highlight things we define as interesting, like risks and volatility */
public class HighlightMonthlyStory extends SummaryMonthlyStory {

	@Override
	public void emitReport() {
		result.addColumnNames("Monthly", "Returns");
		emitBenchmarkColumn();
		emitGeoSummaryRow("<b>Average</b>, Annualized ", new GeometricMean(), true, false);
		emitSummaryRow("<b>Standard Deviation</b>", new StandardDeviation());
		// todo -- something with T-test?? So that we bold this winner/loser
		double[] scoreVals = cvar(scores);
		assert benchmarkScores != null;
		double[] benchVals = cvar(benchmarkScores);
		String labelCVaR = "<b title='conditional value at risk'>Monthly CVaR 5%</b>";
		result.addRow(labelCVaR, EyeType.Percent.format(scoreVals[1]), EyeType.Percent.format(benchVals[1]));
		result.addRow("<b title='beta of monthly returns'>Monthly Beta</b>", beta(), null);
	}
}
