/*
 * Builds the monthly summary table: Mean, Standard Deviation, Sharpe ratio, CVaR, beta and "%
 * Outperforms" rows, each with a returns cell, a benchmark cell and one cell per variation series
 * in varScores. emitReport fills avgs and stdDevs before emitSharp reads them by column index, so
 * the row order in emitReport matters. Beta and CVaR come from TimeSeriesUtil over the monthly
 * scores and benchmarkScores. The outperform percentage is cached in percentBeat.
 */
package eye.service.stock.report;

import eye.transfer.EyeType;
import eye.util.NumberUtil;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.Mean;

/** emits a summary of monthly performance. non default columns incate mod*/
public class SummaryMonthlyStory extends MonthlyStory {
	/**
	 * NaN means not yet computed; getPercentBeat fills it on first call.
	 */
	private double percentBeat=Double.NaN;
	/**
	 * Filled by emitReport; calcSharp indexes this list in step with avgs.
	 */
	protected ArrayList<Double> stdDevs;
	protected ArrayList<Double> avgs;

	@SuppressWarnings("unchecked")
	public void emitCVar() {
		// Only element [1] of each cvar result is shown, here and in getCvar.
		double[] scoreVals = cvar(scores);
		assert benchmarkScores != null;
		double[] benchVals = cvar(benchmarkScores);
		String labelCVaR="<b title='conditional value at risk'>Monthly CVaR 5%</b>";
		ArrayList row=new ArrayList();
		row.add(labelCVaR);
		row.add(EyeType.Percent.format(scoreVals[1]));
		row.add(EyeType.Percent.format(benchVals[1]));
		if (hasVars()) {
			// Each variation series must have as many months as scores; the assert reports both
			// lengths.
			for (double[] score : varScores) {
				assert score.length==scores.length : score.length + " should have been " + scores.length;
				row.add(NumberUtil.formatAsPercent(cvar(score)[1]));
			}
		}
		result.addRow(row);
	}

	public double getBeta() {
		return beta();
	}

	public double getCvar() {
		return cvar(scores)[1];
	}

	/**
	 * Computes once and caches. A NaN result, such as from an empty score array, is recomputed on
	 * each call because NaN is also the "not computed" marker.
	 */
	public double getPercentBeat() {
		if (Double.isNaN(percentBeat)) {
			percentBeat = calcPercentBeat(scores);
		}
		return percentBeat;
	}

	protected double beta() {
		return beta(scores);
	}

	protected double beta(double[] target) {
		return TimeSeriesUtil.beta(target, benchmarkScores);
	}

	@Override
	protected boolean checkForVars() {
		return true;
	}

	protected double[] cvar(double[] cvarTarget) {
		return TimeSeriesUtil.cvar(cvarTarget);
	}

	@Override protected void emitReport() {
		result.addColumnNames("Monthly, " +emitUpTo(),"Returns");
		// With no months only the column headers are emitted.
		if (scores.length==0)
			return;
		emitBenchmarkColumn();;
		// The mean row must run before emitStdDevs and emitSharp, which read avgs through
		// calcSharp.
		avgs = emitGeoSummaryRow("<span title='Arithmatic Average'><b>Mean</b>"+emitMods(true,"Arithmatic")+ "</span> ", new Mean(), true, false);
		stdDevs = emitStdDevs();
		emitSharp();
		emitCVar();  // loss at 5%, so values are negative
		emitBeta();
		// The null leaves the benchmark cell empty, since the benchmark cannot beat itself.
		List riskBeatRow=ListUtil.create("<span title='percentage of months where performance is better than benchmark'> <b>% Outperforms</b></span>", EyeType.Percent.format(getPercentBeat()),null);
		if (hasVars()) {
			for (double[] score: varScores) {
				riskBeatRow.add(percent(calcPercentBeat(score)));
			}
		}
		result.addRow(riskBeatRow);
	}

	/** compute the percentage of months in which the score beats the benchmark*/
	private double calcPercentBeat(double[] cand) {
		assert cand.length==benchmarkScores.length: "Scores and Benchmark should have same number of elements";
		assert cand.length==endDates.size() : "Should have as many dates as scores";
		// Requires cand to line up month by month with benchmarkScores and endDates. Only a
		// strictly greater score counts as a beat, so ties lose. For example, 9 beats in 12 months
		// gives 9/12*100 = 75.0.
		int points = cand.length;
		double beats=0;
		for (int i = 0; i < points; i++) {
			double score=cand[i];
			double bench=benchmarkScores[i];
			if (score >bench)
				beats++;
		}
		double percent = beats/points;
		percent *= 100d;
		return percent;
	}

	private double calcSharp(double risk, int index) {
		// A deviation below 0.001 gives NaN. For example, mean 0.012, risk 0.002 and std 0.04 give
		// (0.012-0.002)/0.04 = 0.25.
		double std = stdDevs.get(index);
		if (std<.001)
			return Double.NaN; // negligible deviation, the ratio is undefined
		double mean = avgs.get(index);
		double sharp= (mean-risk)/std;
		return sharp;
	}

	private double emitBeta() {
		double beta = beta();
		// Beta is shown to two decimals; the null leaves the benchmark cell blank.
		List betaRow=ListUtil.create("<b title='beta of monthly returns'>Monthly Beta</b>",NumberUtil.formatDecimal(beta, 2), null);
		if (hasVars()) {
			for (double[] score : varScores) {
				assert score.length==benchmarkScores.length: score.length + " should have been " + benchmarkScores.length +  " for:\n" + ArrayUtil.toString(score);
				betaRow.add(NumberUtil.formatDecimal(beta(score), 2));
			}
		}
		result.addRow(betaRow);
		return beta;
	}

	private void emitSharp() {
		// Subtracting 1 turns the returned monthly growth factor into a rate, such as 1.002 into
		// 0.002.
		double risk = FinanceUtil.calcAvgRiskFreeRateMonthlyArithmatic(startRange, endRange)-1;
		String riskFree=percent(risk);
		List sharpRow=ListUtil.create("<b title='Sharpe ratio. Risk Free was "+riskFree+"'>Monthly Sharpe Ratio</b>"+ emitMods(true));
		// One Sharpe value per column: returns, benchmark and each variation. avgs and stdDevs
		// must hold at least varCols.size()+2 entries.
		for (int i = 0; i < varCols.size()+2; i++) {
			double sharpResult = calcSharp(risk, i);
			sharpRow.add(percent(sharpResult));
		}
		result.addRow(sharpRow);
	}

}
