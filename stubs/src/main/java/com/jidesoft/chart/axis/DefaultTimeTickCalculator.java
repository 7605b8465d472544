// Stand-in for JIDE's commercial com.jidesoft.chart.axis.DefaultTimeTickCalculator: ticks on calendar
// boundaries (hours, days, weeks, months, quarters, years), at most about eight of them.
package com.jidesoft.chart.axis;

import com.jidesoft.range.Range;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DefaultTimeTickCalculator implements TickCalculator<Date> {
	// calendar field and step of each candidate unit, smallest first
	private static final int[][] UNITS = { { Calendar.HOUR_OF_DAY, 1 }, { Calendar.HOUR_OF_DAY, 6 },
			{ Calendar.DAY_OF_MONTH, 1 }, { Calendar.DAY_OF_MONTH, 7 }, { Calendar.MONTH, 1 }, { Calendar.MONTH, 3 },
			{ Calendar.MONTH, 6 }, { Calendar.YEAR, 1 }, { Calendar.YEAR, 2 }, { Calendar.YEAR, 5 },
			{ Calendar.YEAR, 10 }, { Calendar.YEAR, 50 } };
	private static final long[] UNIT_MILLIS = { 3600000L, 6 * 3600000L, 86400000L, 7 * 86400000L, 30 * 86400000L,
			91 * 86400000L, 182 * 86400000L, 365 * 86400000L, 730 * 86400000L, 1826 * 86400000L, 3652 * 86400000L,
			18262 * 86400000L };

	private DateFormat dateFormat;

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public Tick[] calculateTicks(Range<Date> range) {
		long min = (long) range.minimum(), max = (long) range.maximum();
		if (max <= min) {
			return new Tick[0];
		}
		int u = 0;
		while (u < UNITS.length - 1 && (max - min) / UNIT_MILLIS[u] > 8) {
			u++;
		}
		int field = UNITS[u][0], step = UNITS[u][1];
		DateFormat format = dateFormat != null ? dateFormat : new SimpleDateFormat(
				field == Calendar.HOUR_OF_DAY ? "MMM d HH:mm" : field == Calendar.DAY_OF_MONTH ? "MMM d" : field == Calendar.MONTH ? "MMM yyyy" : "yyyy");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(min);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (field != Calendar.HOUR_OF_DAY) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (field == Calendar.DAY_OF_MONTH && step == 7) {
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		}
		if (field == Calendar.MONTH || field == Calendar.YEAR) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
		}
		if (field == Calendar.YEAR) {
			cal.set(Calendar.MONTH, Calendar.JANUARY);
		}
		List<Tick> ticks = new ArrayList<Tick>();
		for (; cal.getTimeInMillis() <= max; cal.add(field, step)) {
			if (cal.getTimeInMillis() >= min) {
				ticks.add(new Tick(cal.getTimeInMillis(), format.format(cal.getTime())));
			}
		}
		return ticks.toArray(new Tick[0]);
	}
}
