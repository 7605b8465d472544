/*
 * Formats numbers as text and reads them back, for display and for data files: decimals, cash,
 * percents and unit-suffixed values, plus tolerant comparisons and axis scaling. Every
 * DecimalFormat is built per call from the shared symbols field, which the static block fills
 * through reset, so a changed default locale only shows after reset is called again.
 * formatWithUnits and parseWithUnits share the UNITS suffixes and back UNIT_FORMAT. NiceScale
 * turns a data range into round axis ends and a tick spacing.
 */
package eye.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;

/*
 * Formatting follows the user's locale (see reset()); "percent" values are in percent units (5 is 5%),
 * "geo" values are growth factors (1.05 is 5%).
 */
public final class NumberUtil {

	/**
	 * Scaled in equal by the larger magnitude, but never by less than 1, so near zero it acts as
	 * an absolute tolerance.
	 */
	private static final double EPSILON = 1e-9;

	/**
	 * The suffix at index i stands for 1000^(i+1), so k is 1e3 and q is 1e15; both formatting and
	 * parsing rely on this order.
	 */
	private static final String[] UNITS = { "k", "m", "b", "t", "q" };

	/**
	 * Gives parseWithTradingDays 252 days a year and 21 a month.
	 */
	private static final double TRADING_DAYS_PER_YEAR = 252;

	private static DecimalFormatSymbols symbols;

	/** formats axis labels with units (2.5m) */
	public static final NumberFormat UNIT_FORMAT = new NumberFormat() {
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(formatWithUnits(number));
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(formatWithUnits(number));
		}

		@Override
		public Number parse(String source, ParsePosition pos) {
			// Takes everything from the parse index to the end and moves the index there; bad text
			// throws NumberFormatException from parseWithUnits.
			double value = parseWithUnits(source.substring(pos.getIndex()));
			pos.setIndex(source.length());
			return value;
		}
	};

	static {
		// Runs at class load, so symbols is set before any format call.
		reset();
	}

	private NumberUtil() {
	}

	/** pick up a new default locale */
	public static void reset() {
		// Read at call time, so later formats use the current grouping and decimal separators.
		symbols = DecimalFormatSymbols.getInstance();
	}

	private static String format(String pattern, double value) {
		// A new DecimalFormat per call, so callers share no formatter state.
		return new DecimalFormat(pattern, symbols).format(value);
	}

	public static String formatDecimal(double value) {
		return formatDecimal(value, 2);
	}

	public static String formatDecimal(double value, int digits) {
		// With 2 digits the pattern is "#,##0.00" and 1234.5 gives "1,234.50"; 0 or fewer digits
		// drop the point, 1234.56 giving "1,235".
		return format(digits > 0 ? "#,##0." + "0".repeat(digits) : "#,##0", value);
	}

	/** an empty field (null) formats as "" */
	public static String formatDecimal(Object value) {
		if (value == null)
			return "";
		return value instanceof Number ? formatDecimal(((Number) value).doubleValue()) : value.toString();
	}

	public static String formatNumber(double value) {
		// At most two decimals, trailing zeros dropped: 3.10 gives "3.1".
		return format("#,##0.##", value);
	}

	public static String formatNumber(Object value) {
		// A null gives "null" here, not the "" of formatDecimal(Object).
		return value instanceof Number ? formatNumber(((Number) value).doubleValue()) : String.valueOf(value);
	}

	public static String formatAsInteger(double value) {
		return format("#,##0", value);
	}

	public static String formatAsInteger(Object value) {
		return value instanceof Number ? formatAsInteger(((Number) value).doubleValue()) : String.valueOf(value);
	}

	public static String formatCash(double value) {
		// The sign goes before the dollar: -1234.5 gives "-$1,234.50".
		return (value < 0 ? "-$" : "$") + format("#,##0.00", Math.abs(value));
	}

	public static String formatCash(Object value) {
		if (value == null)
			return "";
		return value instanceof Number ? formatCash(((Number) value).doubleValue()) : value.toString();
	}

	/** 5 gives "5.00%" */
	public static String formatAsPercent(double percent) {
		return formatDecimal(percent) + "%";
	}

	public static String formatAsPercent(Object percent) {
		if (percent == null)
			return "";
		return percent instanceof Number ? formatAsPercent(((Number) percent).doubleValue()) : percent.toString();
	}

	/** 0.05 gives "5.00%" */
	public static String formatDecimalAsPercent(Object fraction) {
		if (fraction instanceof Number)
			return formatAsPercent(((Number) fraction).doubleValue() * 100);
		// Non-numbers, null included, take the formatAsPercent(Object) path, so null gives "".
		return formatAsPercent(fraction);
	}

	/** 1.05 gives "5.00%" */
	public static String formatGeoAsPercent(double geo) {
		return formatAsPercent(toPercentFromGeo(geo));
	}

	public static double toPercentFromGeo(double geo) {
		// 1.05 gives about 5.000000000000004, shown as "5.00%".
		return (geo - 1) * 100;
	}

	public static double toGeoFromPercent(double percent) {
		// 5 gives 1.05.
		return 1 + percent / 100;
	}

	public static String formatWithUnits(double value) {
		return formatWithUnits(value, true);
	}

	public static String formatWithUnits(Object value) {
		if (value == null)
			return "";
		return value instanceof Number ? formatWithUnits(((Number) value).doubleValue()) : value.toString();
	}

	/** 2500000 gives "2.5m"; unless round, every digit is kept (for editing) */
	public static String formatWithUnits(double value, boolean round) {
		if (!Double.isFinite(value))
			return String.valueOf(value);
		String unit = "";
		double scaled = value;
		// Tries the largest unit first, so the first size |value| reaches wins: 2,500,000 is below
		// 1e9 but reaches 1e6, giving 2.5 and "m"; values under 1000 keep no unit.
		for (int i = UNITS.length - 1; i >= 0; i--) {
			double size = Math.pow(1000, i + 1);
			if (Math.abs(value) >= size) {
				scaled = value / size;
				unit = UNITS[i];
				break;
			}
		}
		String pattern;
		// Unrounded keeps up to 11 decimals; small values without a unit keep four decimals and no
		// grouping (0.012345 gives "0.0123"); the rest keep two.
		if (!round)
			pattern = "#,##0.###########";
		else if (unit.isEmpty() && Math.abs(value) < 1)
			pattern = "0.####";
		else
			pattern = "#,##0.##";
		return format(pattern, scaled) + unit;
	}

	/** reads what formatWithUnits writes, also with a leading $ or trailing % */
	public static double parseWithUnits(String text) {
		// Lower casing and dropping $, % and spaces lets "$ 2.5 M" read; "5%" reads as 5, not
		// 0.05.
		String s = text.trim().toLowerCase().replace("$", "").replace("%", "").replace(" ", "");
		double factor = 1;
		// Only one trailing suffix is taken: "2.5m" gives factor 1e6 and "2.5".
		for (int i = 0; i < UNITS.length; i++) {
			if (s.endsWith(UNITS[i])) {
				factor = Math.pow(1000, i + 1);
				s = s.substring(0, s.length() - 1);
				break;
			}
		}
		// Grouping is removed before the decimal separator becomes '.', so with '.' grouping and
		// ',' decimals "1.234,5" becomes "1234.5".
		s = s.replace(String.valueOf(symbols.getGroupingSeparator()), "")
				.replace(symbols.getDecimalSeparator(), '.');
		// Text that is empty after stripping throws NumberFormatException.
		return Double.parseDouble(s) * factor;
	}

	public static double parseCash(String text) {
		return parseWithUnits(text);
	}

	/** "5y" in trading days */
	public static Object parseWithTradingDays(String text) {
		String s = text.trim().toLowerCase();
		// The last character is the unit; empty text throws. "5y" is 1260 days, "3m" 63, "2w" 10.
		char code = s.charAt(s.length() - 1);
		double number = Double.parseDouble(s.substring(0, s.length() - 1));
		double days;
		switch (code) {
		case 'y':
			days = number * TRADING_DAYS_PER_YEAR;
			break;
		case 'm':
			days = number * TRADING_DAYS_PER_YEAR / 12;
			break;
		case 'w':
			days = number * 5;
			break;
		case 'd':
			days = number;
			break;
		default:
			throw new NumberFormatException(text + " is not a number of years, months, weeks or days");
		}
		// Rounded half up and boxed as an Integer: "1.5m" is 31.5, giving 32.
		return (int) Math.round(days);
	}

	/** data (not user) numbers: '.' decimals, commas ignored, NA for missing */
	public static double parseDouble(String text) {
		// Commas go whatever the locale: "1,234.5" gives 1234.5.
		String s = text.trim().replace(",", "");
		if (s.isEmpty() || s.equalsIgnoreCase("NA") || s.equalsIgnoreCase("N/A"))
			return Double.NaN;
		return Double.parseDouble(s);
	}

	public static double parseDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		// A null value throws NullPointerException.
		return parseDouble(value.toString());
	}

	public static int parseInt(String text) {
		// "1,234" gives 1234; "1.5" throws NumberFormatException.
		return Integer.parseInt(text.trim().replace(",", ""));
	}

	public static Double toDouble(Object value) {
		// Null stays null; text goes through parseDouble, so "NA" gives NaN.
		if (value == null || value instanceof Double)
			return (Double) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return parseDouble(value.toString());
	}

	public static long toLong(Object value) {
		if (value instanceof Number)
			return ((Number) value).longValue();
		// Unlike parseDouble, commas are not removed.
		return Long.parseLong(value.toString().trim());
	}

	public static int toInteger(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		// Numbers are cut toward zero: 2.9 gives 2.
		return parseInt(value.toString());
	}

	public static boolean equal(double a, double b) {
		// compare catches NaN and equal infinities, where the difference is NaN. 1e9 and 1e9+0.5
		// are equal (tolerance 1); 0 and 1e-10 are equal (tolerance 1e-9).
		return Double.compare(a, b) == 0 || Math.abs(a - b) <= EPSILON * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
	}

	public static boolean isNan(Object value) {
		return value instanceof Number && Double.isNaN(((Number) value).doubleValue());
	}

	public static boolean isNonZero(Double value) {
		return value != null && !value.isNaN() && value != 0;
	}

	public static boolean isFinite(Number value) {
		return value != null && Double.isFinite(value.doubleValue());
	}

	public static boolean isRound(Number value) {
		double d = value.doubleValue();
		// 3.0 is round, 3.5 not; infinities are excluded first.
		return Double.isFinite(d) && d == Math.rint(d);
	}

	public static boolean hasFiniteValue(double[] values) {
		for (double value : values) {
			if (Double.isFinite(value))
				return true;
		}
		return false;
	}

	/** drops the non-finite values */
	public static double[] selectNonFinite(double[] values) {
		return Arrays.stream(values).filter(Double::isFinite).toArray();
	}

	public static double max(double... values) {
		// No values throws NoSuchElementException; a NaN among them gives NaN.
		return Arrays.stream(values).max().getAsDouble();
	}

	public static double min(double... values) {
		return Arrays.stream(values).min().getAsDouble();
	}

	public static double calcSlope(double x0, double x1, double y0, double y1) {
		// Equal x values give an infinite or NaN slope, not an exception.
		return (y1 - y0) / (x1 - x0);
	}

	public static double roundToSignificantFigures(double value, int figures) {
		if (value == 0 || !Double.isFinite(value))
			return value;
		// Zero and non-finite values return early; BigDecimal rejects NaN and infinities. Rounds
		// half up: 12345.678 to 3 figures gives 12300.0.
		return new BigDecimal(value).round(new MathContext(figures)).doubleValue();
	}

	/** UI scale for a screen: layouts are made for 96 dpi and 1920x1080, in steps of a quarter */
	public static float scaleFont(float dpi, int width, int height) {
		// The dpi ratio or the smaller size ratio, whichever is larger: 144 dpi on 1920x1080 gives
		// 1.5.
		float scale = Math.max(dpi / 96f, Math.min(width / 1920f, height / 1080f));
		// Nearest quarter, never below 1: 1.3 gives 1.25, 0.8 gives 1.
		return Math.max(1f, Math.round(scale * 4) / 4f);
	}

	/**
	 * Round axis ends and tick spacing for a range (Heckbert's nice numbers).
	 */
	public static class NiceScale {
		private final double niceMin;
		private final double niceMax;
		private final double tickSpacing;

		/** @param round pick the nearest nice tick spacing rather than the next larger one */
		public NiceScale(double min, double max, int maxTicks, boolean round) {
			// maxTicks must be at least 2. Example: min 0, max 97, 5 ticks, round: range 100,
			// spacing niceNum(25) = 20, ends 0 and 100.
			double range = niceNum(max - min, false);
			tickSpacing = niceNum(range / (maxTicks - 1), round);
			// Ends move outward to multiples of the spacing, so min and max lie inside.
			niceMin = Math.floor(min / tickSpacing) * tickSpacing;
			niceMax = Math.ceil(max / tickSpacing) * tickSpacing;
		}

		/** a scale for sorted values that leaves out the tenth at either end as outliers */
		public static NiceScale calcFencePosts(int maxTicks, double[] sortedValues, boolean round) {
			int n = sortedValues.length;
			// n/10 rounds down: 25 values use indices 2 and 22; under 10 values nothing is cut,
			// and an empty array throws.
			double low = sortedValues[n / 10];
			double high = sortedValues[n - 1 - n / 10];
			// If the trimmed ends match, a mostly constant series still gets the full span.
			if (low == high) {
				low = sortedValues[0];
				high = sortedValues[n - 1];
			}
			return new NiceScale(low, high, maxTicks, round);
		}

		/** the roundest number above low and at most high */
		public static double getNiceTick(double low, double high) {
			// An empty or NaN range returns high before the loop.
			if (!(low < high))
				return high;
			// Starts at the power of ten at or above the larger magnitude and tries whole, half
			// and fifth steps, shrinking tenfold. Low 13, high 47: step 100, candidates 0, 0, then
			// 40.
			double step = Math.pow(10, Math.ceil(Math.log10(Math.max(Math.abs(low), Math.abs(high)))));
			while (true) {
				for (double fraction : new double[] { 1, 0.5, 0.2 }) {
					double cand = Math.floor(high / (step * fraction)) * step * fraction;
					if (cand > low)
						return cand;
				}
				step /= 10;
			}
		}

		private static double niceNum(double range, boolean round) {
			// A zero or negative range gives 1, keeping log10 and the divisions defined.
			if (range <= 0)
				return 1;
			// 97 splits into exponent 1 and fraction 9.7.
			double exponent = Math.floor(Math.log10(range));
			double fraction = range / Math.pow(10, exponent);
			double niceFraction;
			if (round) {
				// Nearest nice value: 2.5 gives 2.
				if (fraction < 1.5)
					niceFraction = 1;
				else if (fraction < 3)
					niceFraction = 2;
				else if (fraction < 7)
					niceFraction = 5;
				else
					niceFraction = 10;
			} else {
				// Next nice value up: 2.5 gives 5, 9.7 gives 10.
				if (fraction <= 1)
					niceFraction = 1;
				else if (fraction <= 2)
					niceFraction = 2;
				else if (fraction <= 5)
					niceFraction = 5;
				else
					niceFraction = 10;
			}
			return niceFraction * Math.pow(10, exponent);
		}

		public double getNiceMin() {
			return niceMin;
		}

		public double getNiceMax() {
			return niceMax;
		}

		public double getTickSpacing() {
			return tickSpacing;
		}
	}
}
