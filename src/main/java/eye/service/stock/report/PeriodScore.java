/*
 * Holds a return together with the date range it covers. toString renders it as an HTML span with
 * the range as a hover title, and toText renders it as plain "range(percent)".
 */
package eye.service.stock.report;

import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.logging.Log;

import java.util.Date;

/** Score for a period of time, as a return */

public class PeriodScore {
	double result;
	Date start, end;

	public PeriodScore(double result, Date start, Date end) {
		this.result = result;
		this.start = start;
		this.end = end;
	}

	@Override
	public String toString() {
		// A formatting failure is logged and turned into "Error:" text, so a single bad score does
		// not break the whole report.
		try {
			return "<span title='" + DateUtil.format(start, end) + "'>" + NumberUtil.formatAsPercent(result) + "</span>";
		} catch (Exception e) {
			Log.severe(e);
			return "Error:" + e.getMessage();
		}
	}

	public String toText() {
		return DateUtil.format(start, end) + "(" + NumberUtil.formatAsPercent(result) + ")";
	}
}
