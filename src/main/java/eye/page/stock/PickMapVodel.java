/*
 * Builds a read-only ticker map with a date range. Its low end, "Chosen on", is when securities
 * are picked; its high end, "Returned on", is when returns are measured. Both ends start at
 * today's date, with EyeConstants.firstDate as the lower bound and, as the upper bound, the date
 * when the map was built.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.util.DateUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateRangeVodel;
import eye.vodel.common.TickerMapVodel;

import java.util.Date;

public class PickMapVodel extends TickerMapVodel {
	public static final String RETURNED_ON = "Returned on ";
	public static final String FILTERED_ON = "Chosen on ";
	public static final String MARKET_CAP_COLUMN = "MarketCap";

	public DateRangeVodel range;

	public PickMapVodel(String name) {
		super(name);
		setReadOnly(true);
		createDates();
	}

	public void createDates() {
		Date d = DateUtil.getPureDate();

		DateBoxVodel score = new DateBoxVodel("score-date", d);
		DateBoxVodel filter = new DateBoxVodel("filter-date", d);
		// Both date boxes start at the same pure date d.
		range = add(new DateRangeVodel(filter, score));
		range.setMinDate(EyeConstants.firstDate);
		range.high.setLabel(RETURNED_ON);
		range.high.setToolTip(
				"<HTML>Returns are based on price change of the close after the <b> Chosen on"
						+ "</b> date until the <b> " + RETURNED_ON + "</b> date." +
						"<br/> You can customize the return score by providing a custom return <b> score</b> variable."
				);
		range.high.labelPos = FieldVodel.LabelPos.North;
		range.setForwardLabel("Forward one interval");
		range.setBackLabel("Back one interval");

		range.low.setLabel(FILTERED_ON);
		range.low.setToolTip("<HTML>Securities were (virtually) chosen on this date. " +
				" <br>All plotted variables will also be calculated as of this date." +
				" <br>To display returns, this date must be before the <b>" + RETURNED_ON + "</b> date");
		range.high.setLabel(RETURNED_ON);
		range.low.labelPos = FieldVodel.LabelPos.North;
		// Neither end can be set past the date on which the map was created.
		range.low.max = DateUtil.getPureDate();
		range.high.max = DateUtil.getPureDate();
	}

}
