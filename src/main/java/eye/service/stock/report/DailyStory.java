/*
 * Produces annualised returns, beta and alpha over a daily range, starting from an
 * AbsoluteDailyStory. The constructor takes the total, var and benchmark returns from that story.
 * calcTimeRows loads this story's own series, converted from geo values to percent, and beta is
 * computed from them. appendReport writes an annualised returns row and, when there are more than
 * 2 scores, the beta and alpha rows. Alpha is computed lazily and cached by getAlpha, and
 * calcAlpha sets beta as a side effect.
 */
package eye.service.stock.report;

import eye.EyeInfo;
import eye.client.yaml.TimeTableModel;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.ExceptionUtil;
import eye.util.NumberUtil;
import eye.util.charactoristic.GeoRange;
import eye.util.charactoristic.PercentRange;
import eye.util.collection.ArrayUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** stats for a daily range
 * */
@PercentRange
public class DailyStory extends TimeTableStory {
	// return from time period
	double totalReturns;
	List<Double> varReturns;
	double benchReturn;
	// not always used
	private double beta = Double.NaN;
	/** keep this reference to the underlying data */
	public AbsoluteDailyStory absolute;

	/**
	 * absolute must already hold its data, since the last benchmark score is read here; an empty
	 * benchmark array would throw ArrayIndexOutOfBoundsException.
	 */
	public DailyStory(AbsoluteDailyStory absolute) {
		this.absolute = absolute;
		this.totalReturns = absolute.getTotalReturns();
		varReturns = absolute.getVarReturns();
		benchmarkCol = absolute.benchmarkCol;
		benchReturn = absolute.benchmarkScores[absolute.benchmarkScores.length - 1];
	}

	public void appendReport(TimeTableModel model, EyeTable report) {
		setData(model, null);
		// DAILY RETURNS
		List annualRow = ListUtil.create("<b title=''>Annualized Returns</b>", returnHelper(totalReturns),
				returnHelper(benchReturn));
		// VARS
		if (varReturns != null) {
			// Adds one annualised cell per var return, in the same order the absolute story
			// produced them.
			for (double varReturn : varReturns) {
				annualRow.add(returnHelper(varReturn));
			}
		}
		// Rows are added with nulls allowed, so null cells such as a missing var do not stop the
		// row from being written.
		report.addRowWithNulls(annualRow);
		// alpha is only emitted with more than 2 data points
		if (scores.length > 2) {
			assert !Double.isNaN(totalReturns) : totalReturns + " should not generate a nan return";
			emitAnnualAlpha(report);
		}
	}

	/** calculates alpha related on daily returns, note alpha is only emitted in the report when there are
	 * more than 2 scores. This is determined by the appendReport method
	 */
	@GeoRange
	public double calcAlpha() {
		// Beta needs at least two points; appendReport only reaches this path with more than 2
		// scores.
		if (scores.length < 2) {
			throw new IllegalStateException("Cannot compute alpha with only 1 data point");
		}
		// beta is stored in the field, so getBeta gives NaN until alpha has been computed once.
		beta = TimeSeriesUtil.beta(scores, benchmarkScores);
		assert !Double.isNaN(beta);
		alpha = alpha(totalReturns, beta);
		assert !Double.isNaN(alpha) : totalReturns + " should not generate a nan alpha with " + beta + " as beta ";
		return alpha;
	}

	/** emitting alpha and beta together */
	public void emitAlphaAndBeta(EyeTable report) {
		// Unlike emitAnnualAlpha, this writes beta as a raw double. The benchmark cell is null in
		// both rows, and the beta row is added before the alpha row.
		double alpha = getAlpha();
		assert !Double.isNaN(alpha);
		List betaRow = ListUtil.create("<b title='Beta Return, using daily Beta against benchmark '>Beta (Daily) </b>", beta, null);
		List annualizedAlphaRow = ListUtil.create(
				"<b title='Annual Alpha Returns, using Daily Beta against benchmark and 1y treasury for risk free calculation'>Annualized Alpha</b>",
				NumberUtil.formatAsPercent(alpha), null);
		if (hasVars()) {
			// The iterator pairs each var return with its var series by position, so varReturns
			// must hold one entry per array in varScores.
			Iterator<Double> iter = varReturns.iterator();
			for (double[] varScore : this.varScores) {
				assert varScore.length == benchmarkScores.length : varScore.length + " should have been "
						+ benchmarkScores.length + " for:\n" + ArrayUtil.toString(varScore);
				double varBeta = TimeSeriesUtil.beta(varScore, benchmarkScores);
				betaRow.add(varBeta);
				double alphaReturn = alpha(iter.next(), varBeta);
				annualizedAlphaRow.add(NumberUtil.formatAsPercent(alphaReturn));
			}
		}
		report.addRowWithNulls(betaRow);
		report.addRowWithNulls(annualizedAlphaRow);
	}

	public double getAlpha() {
		// NaN marks alpha as not yet computed, so the first call computes it and sets both alpha
		// and beta.
		if (Double.isNaN(alpha)) {
			return calcAlpha();
		} else {
			return alpha;
		}
	}

	private double alpha = Double.NaN;

	/**
	 * Returns NaN until calcAlpha has run.
	 */
	public double getBeta() {
		return beta;
	}

	public EyeTable report(DailyStory story) {
		copy(story);
		EyeTableModel target = story.table;
		return report(target);
	}

	@Override
	protected double adjustToAnnual(double value) {
		throw ExceptionUtil.throwUnsupported();
	}

	/** fills scores, benchmark scores, var scores and dates from the table rows, converted to percent */
	protected int calcTimeRows(TimeTableModel table) {
		int size = table.getRowCount();
		scores = new double[size];
		benchmarkScores = new double[size];
		int index;
		if (hasVars()) {
			varScores = new ArrayList<double[]>();
			for (index = 0; index < varCols.size(); index++) {
				varScores.add(new double[scores.length]);
			}
		}
		for (int i = 0; i < size; i++) {
			// Raw cell values are geo returns, converted to percent so they match the percent
			// values used elsewhere in this story.
			scores[i] = NumberUtil.toPercentFromGeo((double) table.getRawValueAt(i, columnIndex));
			benchmarkScores[i] = NumberUtil.toPercentFromGeo((double) table.getRawValueAt(i, benchmarkCol));
			// startDates is appended to and must start empty for the row count assertion to hold.
			startDates.add(new Date((long) table.getValueAt(i, 0)));
			if (hasVars()) {
				int varCol, varIndex = 0;
				for (int var : varCols) {
					varCol = var;
					double[] varScore = varScores.get(varIndex++);
					varScore[i] = NumberUtil.toPercentFromGeo((double) table.getRawValueAt(i, varCol));
					assert !Double.isNaN(varScore[i]) : table.getRawValueAt(i, varCol) + " is nan from "
							+ startDates.get(startDates.size() - 1);
				}
			}
		}
		assert startDates.size() == scores.length;
		return size;
	}

	protected boolean checkForVars() {
		return true;
	}

	@GeoRange
	protected double convertToAnnualFromTotal(double value) {
		// Annualises a geo total over startRange to endRange.
		return FinanceUtil.adjustToAnnual(startRange, endRange, value);
	}

	@Override
	protected void emitReport() {
		// create the main result table
		result.addColumnNames("Summary", "Returns");
		emitBenchmarkColumn();
		// Outside testing only the headers are emitted here, and the rows come from appendReport
		// called by other code.
		if (EyeInfo.TESTING) {
			appendReport((TimeTableModel) table, result);
		}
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

	private double alpha(double totalReturn, double beta) {
		// The first and last dates of the model give the period for the alpha calculation.
		TimeTableModel table = (TimeTableModel) this.table;
		// a total loss beyond -100% is clamped instead of being passed on
		if (totalReturn < -100) {
			return -100;
		}
		// Percent returns are converted back to geo before the call; benchReturn is the benchmark
		// used for the strategy and for every var.
		return TimeSeriesUtil.alpha(beta, new Date(table.getFirstDate()), new Date(table.getLastDate()), NumberUtil.toGeoFromPercent(totalReturn),
				NumberUtil.toGeoFromPercent(benchReturn));
	}

	private void emitAnnualAlpha(EyeTable report) {
		double alpha = getAlpha();
		assert !Double.isNaN(alpha);
		List annualizedAlphaRow = ListUtil.create(
				"<b title='Annual Alpha Returns, using Daily Beta against benchmark and 1y treasury for risk free calculation'>Annualized Alpha</b>",
				NumberUtil.formatAsPercent(alpha), null);
		List betaRow = ListUtil.create("<b title='Daily Beta Returns, note this will be slightly different then monthly beta returns'>Daily Beta</b>",
				NumberUtil.formatDecimal(beta), null);
		// Each var gets its own beta against the benchmark, and its alpha is computed with that
		// beta.
		if (hasVars()) {
			Iterator<Double> iter = varReturns.iterator();
			for (double[] varScore : this.varScores) {
				assert varScore.length == benchmarkScores.length : varScore.length + " should have been "
						+ benchmarkScores.length + " for:\n" + ArrayUtil.toString(varScore);
				double varBeta = TimeSeriesUtil.beta(varScore, benchmarkScores);
				double alphaReturn = alpha(iter.next(), varBeta);
				annualizedAlphaRow.add(NumberUtil.formatAsPercent(alphaReturn));
				betaRow.add(NumberUtil.formatDecimal(varBeta));
			}
		}
		report.addRowWithNulls(betaRow);
		report.addRowWithNulls(annualizedAlphaRow);
	}

	private String returnHelper(double value) {
		// Chains the conversions: percent to geo, annualise over the range, geo formatted as a
		// percent, then wrapped by emitAnnualized.
		return emitAnnualized(NumberUtil.formatGeoAsPercent(convertToAnnualFromTotal(NumberUtil.toGeoFromPercent(value))));
	}
}
