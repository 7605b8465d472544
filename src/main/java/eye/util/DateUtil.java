package eye.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/*
 * Dates are "pure" when they are at midnight (local time), which is how the server sends them.
 */
public final class DateUtil {

	private static final long DAY = 24L * 60 * 60 * 1000;

	public static final long YEAR_THREE_THOUSAND = new GregorianCalendar(3000, Calendar.JANUARY, 1).getTimeInMillis();

	/** the date format of every server request and response */
	public static final FastDateFormat serverFormat = FastDateFormat.getInstance("yyyy-MM-dd");

	public static final FastDateFormat BATCH_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd_HH-mm-ss");

	public static final FastDateFormat splunkLoggingFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS Z");

	/** how a date is typed in: what parseUserDate reads back */
	public static final FastDateFormat editFormat = FastDateFormat.getInstance("M/d/yyyy");

	public static final FastDateFormat yearOnlyFormat = FastDateFormat.getInstance("yyyy");

	// the ones below follow the user's locale, see reset()
	public static FastDateFormat displayFormat;
	public static FastDateFormat displayTimeFormat;
	public static FastDateFormat monthFormat;
	public static FastDateFormat monthAndDayFormat;
	public static FastDateFormat weekInYearFormat;
	public static FastDateFormat taskFormat;

	/** english forms the user (or our own code) writes dates in; "yy" reads 1/31/14 as 2014 and 1/31/2014 as it is */
	private static final String[] USER_PATTERNS = { "MMM d, yyyy", "M/d/yy", "M-d-yy", "yyyy-M-d", "d-MMM-yy",
			"MMM yyyy", "yyyy" };

	static {
		reset();
	}

	private DateUtil() {
	}

	/** recreate the formats after the default locale changed */
	public static void reset() {
		Locale locale = Locale.getDefault();
		displayFormat = FastDateFormat.getDateInstance(FastDateFormat.MEDIUM, locale);
		displayTimeFormat = FastDateFormat.getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.SHORT, locale);
		monthFormat = FastDateFormat.getInstance("MMM yyyy", locale);
		monthAndDayFormat = FastDateFormat.getInstance("MMM d", locale);
		weekInYearFormat = FastDateFormat.getInstance("'Week' w, yyyy", locale);
		taskFormat = FastDateFormat.getInstance("h:mm a 'on' MMM d", locale);
	}

	public static String format(Date date) {
		return date == null ? "" : displayFormat.format(date);
	}

	/** Dates, Calendars and times in millis */
	public static String format(Object date) {
		return date == null ? "" : displayFormat.format(date instanceof Number ? ((Number) date).longValue() : date);
	}

	public static String format(Date start, Date end) {
		return format(start) + " to " + format(end);
	}

	public static String format(long start, long end) {
		return format(new Date(start), new Date(end));
	}

	public static String formatServer(Date start, Date end) {
		return serverFormat.format(start) + "-to-" + serverFormat.format(end);
	}

	public static String formatForUser(Date date) {
		if (isToday(date))
			return "today";
		return format(date);
	}

	/** label of a (trailing) year: "2014" for a calendar year, otherwise "Mar 2014 to Feb 2015" */
	public static String formatYearRange(Date start, Date end) {
		Date first = addDays(start, 1);
		Calendar c = toCal(first);
		if (c.get(Calendar.DAY_OF_YEAR) == 1 && getYear(end) == getYear(first))
			return yearOnlyFormat.format(first);
		return monthFormat.format(first) + " to " + monthFormat.format(end);
	}

	public static String formatPeriod(int days) {
		if (days < 14)
			return days + (days == 1 ? " day" : " days");
		if (days < 60)
			return Math.round(days / 7d) + " weeks";
		if (days < 730)
			return Math.round(days / 30.44) + " months";
		return Math.round(days / 36.525) / 10d + " years";
	}

	public static Date parseServer(String s) {
		if (StringUtil.isBlank(s))
			return null;
		try {
			return serverFormat.parse(s.trim());
		} catch (ParseException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/** reads a date typed by a user (or written in one of the english forms), as a pure date */
	public static Date parseUserDate(String s) {
		String text = s.trim().replaceAll("\\s*,\\s*", ", ").replaceAll("\\s+", " ").replaceAll("\\bSept\\b", "Sep");
		try {
			return DateUtils.parseDateStrictly(text, Locale.getDefault(), displayFormat.getPattern());
		} catch (ParseException e) {
			// fall through to the english forms
		}
		try {
			return DateUtils.parseDateStrictly(text, Locale.US, USER_PATTERNS);
		} catch (ParseException e) {
			throw new DataEntryException("'" + s + "' is not a date I understand; try the form 1/31/2014", e);
		}
	}

	public static Date toDate(Object value) {
		if (value == null || value instanceof Date)
			return (Date) value;
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		if (value instanceof Calendar)
			return ((Calendar) value).getTime();
		return parseUserDate(value.toString());
	}

	public static Calendar toCal(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	public static int getYear(Date date) {
		return toCal(date).get(Calendar.YEAR);
	}

	public static Date getPure(Date date) {
		return date == null ? null : DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
	}

	/** sets the time of day of date to midnight */
	public static void makePure(Date date) {
		date.setTime(getPure(date).getTime());
	}

	public static boolean isPure(Date date) {
		return date.getTime() == getPure(date).getTime();
	}

	/** today, as a pure date */
	public static Date getPureDate() {
		return getPure(new Date());
	}

	public static Calendar getPureCal() {
		return toCal(getPureDate());
	}

	public static Date getYesterday() {
		return addDays(-1);
	}

	public static Date addDays(Date date, int days) {
		return DateUtils.addDays(date, days);
	}

	/** today plus days */
	public static Date addDays(int days) {
		return addDays(getPureDate(), days);
	}

	public static Date addWeeks(Date date, int weeks) {
		return DateUtils.addWeeks(date, weeks);
	}

	public static Date addMonths(Date date, int months) {
		return DateUtils.addMonths(date, months);
	}

	/** today plus months */
	public static Date addMonths(int months) {
		return addMonths(getPureDate(), months);
	}

	public static Date addYears(Date date, int years) {
		return DateUtils.addYears(date, years);
	}

	/** whole days from start to end (daylight saving proof) */
	public static int getDays(Date start, Date end) {
		return (int) Math.round((end.getTime() - start.getTime()) / (double) DAY);
	}

	public static long getRangeDiff(Date start, Date end) {
		return end.getTime() - start.getTime();
	}

	public static double numYears(Date start, Date end) {
		return getDays(start, end) / 365.25;
	}

	public static boolean assertIsAboutYear(Date start, Date end) {
		int days = getDays(start, end);
		assert days >= 360 && days <= 370 : format(start, end) + " is " + days + " days, not about a year";
		return true;
	}

	public static boolean isToday(Date date) {
		return date != null && DateUtils.isSameDay(date, new Date());
	}

	public static boolean isSameDay(Date a, Date b) {
		return DateUtils.isSameDay(a, b);
	}

	public static boolean isDaysOlder(Date date, int days) {
		return date.getTime() < System.currentTimeMillis() - days * DAY;
	}

	public static boolean isWeekend(Date date) {
		int day = toCal(date).get(Calendar.DAY_OF_WEEK);
		return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
	}

	public static boolean beforeOrEquals(Object cand, Date date) {
		Date candDate = toDate(cand);
		return candDate != null && !candDate.after(date);
	}

	/** date itself if it is the last day of its month, otherwise the last day of the month before */
	public static Date roundDownToEndOfMonth(Date date) {
		Date pure = getPure(date);
		Calendar c = toCal(pure);
		if (c.get(Calendar.DAY_OF_MONTH) == c.getActualMaximum(Calendar.DAY_OF_MONTH))
			return pure;
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c.getTime();
	}

	/** the last Saturday on or before date, as a pure date */
	public static Date roundDownToSaturday(Date date) {
		Calendar c = toCal(getPure(date));
		int back = (c.get(Calendar.DAY_OF_WEEK) - Calendar.SATURDAY + 7) % 7;
		c.add(Calendar.DAY_OF_MONTH, -back);
		return c.getTime();
	}
}
