package eye.service.stock.report;

import eye.util.DateUtil;
import eye.util.charactoristic.GeoRange;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Wrapper for common time series stats.
 * 
 * 
 */
public class TimeSeriesUtil {

	/*
	 * Translate percent presentation of data to geometric format.
	 */
	public static double[] adjustPercentToGeo(double[] orig) {
		// ArrayRealVector copies its input, so orig is unchanged. Example: 5 becomes 1.05.
		ArrayRealVector v = new ArrayRealVector(orig);
		v.mapDivideToSelf(100);// percent to fraction
		v.mapAddToSelf(1);// convert to geo
		return v.getDataRef();

	}
	/**
	 * Calculate the alpha of a series.
	 * 
	 * @param beta
	 * @param start
	 * @param end
	 * @param scoreReturn
	 *            in geo units
	 * @param benchReturn
	 *            in geo units
	 * @return alpha in percent
	 */
	public static double alpha(double beta, Date start, Date end, @GeoRange double scoreReturn, @GeoRange double benchReturn) {
		double riskFreeReturn = FinanceUtil.calcInterest(start, end);

		return alpha(beta, start, end, scoreReturn, benchReturn, riskFreeReturn);
	}
	/**
	 * Calculate the alpha for a time frame.
	 * 
	 * @param beta
	 *            our beta
	 * @param scoreReturn
	 *            In geo units
	 * @param riskFreeReturn
	 *            In geo units
	 * @param benchReturn
	 *            In geo units
	 * 
	 * @return alpha
	 */
	public static @GeoRange double alpha(double beta, Date start, Date end, double scoreReturn, double benchReturn, double riskFreeReturn) {

		if (Log.isFine("data.analysis"))
			Log.fine("\nReturn :" + scoreReturn + "\nRisk Free Return: " + riskFreeReturn + "\nBench Return: " + benchReturn + "\nBeta: " + beta,
					"data.analysis");

		// Annualizing is done while values are still in geo form, before they are converted to
		// percent.
		riskFreeReturn = FinanceUtil.adjustToAnnual(start, end, riskFreeReturn);
		scoreReturn = FinanceUtil.adjustToAnnual(start, end, scoreReturn);
		benchReturn = FinanceUtil.adjustToAnnual(start, end, benchReturn);
		if (Log.isFine("data.analysis"))
			Log.fine("\nAnnual Return :" + scoreReturn + "\nAnnual Risk Free: " + riskFreeReturn + "\nAnnual Bench: " + benchReturn, "data.analysis");

		riskFreeReturn = FinanceUtil.convertGeoToPercent(riskFreeReturn);
		scoreReturn = FinanceUtil.convertGeoToPercent(scoreReturn);
		benchReturn = FinanceUtil.convertGeoToPercent(benchReturn);
		if (Log.isFine("data.analysis"))
			Log.fine("\nPercent Return :" + scoreReturn + "\nPercent Risk Free: " + riskFreeReturn + "\nPercent Bench: " + benchReturn, "data.analysis");
		double scoreAdjReturn = scoreReturn - riskFreeReturn;
		double benchAdjReturn = benchReturn - riskFreeReturn;
		// Example: score 12%, risk free 2%, bench 8% and beta 1.5 give 10 - 6 * 1.5 = 1.
		double alpha = scoreAdjReturn - benchAdjReturn * beta;

		if (Log.isConfig("data.analysis"))
			Log.config("\nReturn :" + scoreReturn + "\nRisk Free Return: " + riskFreeReturn + "\n bench Return: " + benchReturn + "\nBeta: " + beta
					+ "\nAlpha:" + alpha, "data.analysis");
		return alpha;
	}

	/**
	 * Calculate beta for a subset.
	 * 
	 * @param target
	 *            target data
	 * @param benchmarkScores
	 *            for match comparison
	 */
	public static @PercentRange double beta(double[] target, double[] benchmarkScores) {
		// Covariance needs at least two values, so shorter input returns NaN here instead of
		// reaching it. Both arrays must be the same length.
		if (target.length < 2)
			return Double.NaN;

		double covar = new Covariance().covariance(target, benchmarkScores);
		assert !Double.isNaN(covar) : " \ntarget:" + Arrays.toString(target) + " vs \n bench: " + Arrays.toString(benchmarkScores);
		// Returning early also avoids 0 / 0 when the benchmark variance is zero.
		if (covar == 0)
			return 0d;
		double variance = new Variance().evaluate(benchmarkScores);
		assert !Double.isNaN(variance);
		double beta = covar / variance;
		return beta;

	}

	/**
	 * A drawdown is a measure of an investment’s worst-case decline in value
	 * from a historical high for a given period. The total drawdown during a
	 * period helps quantify volatility.
	 * 
	 * @param startDates
	 * 
	 * @param target
	 *            return values in percent
	 * 
	 * @return the largest drawdown with the dates of its peak and trough, or
	 *         null if there is none.
	 */
	public static PeriodScore calcMaxDrawDown(ArrayList<Date> startDates, double[] target) {
		if (target.length < 2)
			return null;
		assert startDates.size() == target.length : " dates(" + startDates.size() + ") should equal values(" + target.length + ")";

		double max = -Double.MAX_VALUE;
		double drawdown = max;
		int drawIndex = -1;
		int maxIndex = -1;
		int drawMaxIndex = -1;
		for (int i = 0; i < target.length; i++) {
			double val = target[i];
			if (val > max) {
				max = val;
				maxIndex = i;
			} else {
				// percent decline from the running maximum
				double diff = -1d * (((100d + (val)) / ((100d + max)) - 1d) * 100d);

				// Using >= means a later decline of equal size replaces an earlier one.
				if (diff >= drawdown) {
					drawdown = diff;
					drawIndex = i;
					drawMaxIndex = maxIndex;
				}
			}
		}

		// Still -1 only when every value set a new maximum, so nothing declined.
		if (drawIndex == -1)
			return null;

		return new PeriodScore(drawdown, startDates.get(drawMaxIndex), startDates.get(drawIndex));
	}

	/**
	 * Conditional Value at Risk
	 * 
	 * @param cvarTarget
	 *            in percent form
	 * @return [VAR,CVA]
	 */
	public static double[] cvar(double[] cvarTarget) {
		assert cvarTarget != null;

		Percentile t = new Percentile();
		// Percentile takes quantiles from 0 to 100, so 5 selects the fifth percentile.
		t.setQuantile(5);
		double risk = t.evaluate(cvarTarget);

		ArrayList<Double> underCVar = new ArrayList<>();
		for (double score : cvarTarget) {
			// Values equal to the cutoff are included, so the tail is never empty for non-empty
			// input.
			if (score <= risk)
				underCVar.add(score);
		}

		double[] lowVals = ArrayUtil.toDoubleArray(underCVar);
		double low = new Mean().evaluate(lowVals);

		// make risk numbers +
		double var = Math.min(risk, 0);
		var = var * -1;
		low = Math.min(low, 0);
		low = low * -1;

		double results[] = { var, low };
		return results;
	}

	/**
	 * Convert percent values to fractions.
	 * 
	 * @param orig
	 * @return
	 */
	public static double[] divideBy100(double[] orig) {
		ArrayRealVector v = new ArrayRealVector(orig);
		v.mapDivideToSelf(100);
		return v.getDataRef();

	}

	/**
	 * Get the linked movement of scores across dates.
	 * 
	 * @param scores
	 *            scores matching the dates
	 * @param dates
	 * @param from
	 *            begin date. Score AT the begin date is included.
	 * @param to
	 *            end date. Score AT the end date IS included.
	 * @return product of the scores in the range, or 0 if the range is empty
	 */
	public static double findChange(double[] scores, List<Date> dates, Date from, Date to) {
		assert DateUtil.isPure(from) : from.getTime() + " is not pure. Pure is " + DateUtil.getPure(from).getTime();
		int start = findIndex(dates, from);
		int end = findLimit(dates, to);

		// An empty range returns 0 rather than the neutral product 1.
		if (start == end)
			return 0;

		double change = 1;
		for (int i = start; i < end; i++) {
			// Scores are multiplied, so they must be geo factors. Example: 1.02 and 0.99 give
			// 1.0098.
			change *= scores[i];
		}

		return change;
	}

	/**
	 * Find the index of a date. Assumes dates are pure, non-null, and
	 * ascending.
	 * 
	 * @param dates
	 *            must be non-null and ascending.
	 * @param target
	 *            date to find
	 * 
	 * @return the index of the target date in the corresponding date series or
	 *         the index where it should be. If the target date precedes all the
	 *         other dates return 0. If target is later than all other dates
	 *         return dates.size().
	 * 
	 */
	public static int findIndex(List<Date> dates, Date target) {
		assert target.getTime() == DateUtil.getPure(target).getTime();
		assert target != null : "Why are we trying to find a null date?";
		for (int i = 0; i < dates.size(); i++) {
			Date cand = dates.get(i);
			assert cand != null : "Why is there no date on line " + i;
			assert cand.getTime() == DateUtil.getPure(cand).getTime();
			// The first date on or after the target is inclusive, unlike findLimit, which steps
			// past an exact match.
			if (cand.equals(target))
				return i;
			if (cand.after(target))
				return i;
		}

		return dates.size();
	}

	/**
	 * Find the exclusive end index for a date. Assumes dates are pure,
	 * non-null, and ascending.
	 * 
	 * @param dates
	 *            must be non-null and ascending.
	 * @param target
	 *            date to find
	 * 
	 * @return the index just past the target date if it is in the series,
	 *         otherwise the index where it should be. If the target date
	 *         precedes all the other dates return 0. If target is later than
	 *         all other dates return dates.size().
	 * 
	 */
	public static int findLimit(List<Date> dates, Date target) {
		assert target.getTime() == DateUtil.getPure(target).getTime();
		assert target != null : "Why are we trying to find a null date?";
		for (int i = 0; i < dates.size(); i++) {
			Date cand = dates.get(i);
			assert cand != null : "Why is there no date on line " + i;
			assert cand.getTime() == DateUtil.getPure(cand).getTime();
			if (cand.equals(target))
				return i + 1;
			if (cand.after(target))
				return i;
		}

		return dates.size();
	}

	public static double[] geoToReturn(double[] orig) {
		ArrayRealVector v = new ArrayRealVector(orig);
		// Example: 1.05 becomes 0.05, a fraction rather than a percent.
		v.mapSubtractToSelf(1);
		return v.getDataRef();
	}

	/**
	 * Remove duplicates. Duplicate check only test against previous item, it
	 * is not global. Length will probably be different.
	 * 
	 * @return copied and compacted data so array lengths will differ.
	 */
	public static double[] removeNaNs(double[] doubles) {
		double[] compacted = new double[doubles.length];
		double current = Double.NaN;
		int index = 0;
		for (double f : doubles) {
			// NaN compares unequal to everything, so the first value and every NaN are always
			// kept. Only a value equal to the one just before it is dropped.
			if (current != f) {
				compacted[index++] = f;
				current = f;
			}
		}

		return Arrays.copyOf(compacted, index);
	}

	public static double std(double[] scores) {
		return new StandardDeviation().evaluate(scores);
	}

}
