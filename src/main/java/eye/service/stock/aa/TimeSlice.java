package eye.service.stock.aa;

import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.PrettyPrintable;
import eye.util.charactoristic.GeoRange;

import java.util.Date;

/**
 * Scores are growth ratios, shown as percentages. TimeSlicer sets the dates and backtestScore;
 * Analyzer fills the rest.
 */
class TimeSlice implements Cloneable, PrettyPrintable {
	public Date firstDate, lastDate;
	@GeoRange
	public double backtestScore;
	/**Weighted average price change of the positions during this range.**/
	@GeoRange
	public double posScore;
	/**Weighted average factor score of the positions during this range.**/
	@GeoRange
	public double factorScore;
	public int posCount;

	@Override
	public void toPrettyString(final String prefix, StringBuilder buf) {
		buf.append(prefix).append(this.toString());
	}

	@Override
	public String toString() {
		return DateUtil.format(firstDate, lastDate) + ":backtest(" + formatScore(backtestScore) + " from pos(" + formatScore(posScore) + ")  from factors(" + formatScore(factorScore) + ")";
	}

	private String formatScore(double score) {
		return NumberUtil.formatAsPercent(NumberUtil.toPercentFromGeo(score));
	}

	public void validate() {

	}

}
