package eye.service.stock.report;

import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HttpConnectionService;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.FileUtil;
import eye.util.UserException;
import eye.util.charactoristic.GeoRange;
import eye.util.collection.ArrayUtil;
import eye.util.logging.Log;

import java.io.File;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.math3.stat.descriptive.moment.GeometricMean;
import org.apache.commons.math3.stat.descriptive.moment.Mean;

/** finance-related routines needed in multiple places */

public class FinanceUtil {
	// should be false in checkin
	private static boolean TREASURY_DEBUG = false;

	/**
	 * Exponents for a fraction of a year: 12 months, 365 calendar days or 252 trading days.
	 */
	private static double monthPow = 1.0 / 12.0;
	static private double dayPow = 1.0 / 365;
	static private double tradePow = 1.0 / 252;

	static EyeTable usTreasury;

	static private List<Date> HOLIDAYS;

	// MUTABLE: if non-null, then supercede market open/closed date
	public static Boolean MARKET_OVERRIDE;

	/**
	 * value is a growth factor where 1 means no change, e.g. 1.21 over two years gives 1.1 per
	 * year. NaN is returned unchanged.
	 */
	public static @GeoRange double adjustToAnnual(Date start, Date end, @GeoRange double value) {
		if (Double.isNaN(value)) {
			return value;
		}
		double fraction = DateUtil.numYears(start, end);
		double result = Math.pow(value, 1d / fraction);
		return result;
	}

	/** assumes annualRate is percent */
	public static double annualToDailyRate(double annualRate) {
		double dailyRate = convertFromAnnual(annualRate, dayPow);
		return dailyRate;
	}

	public static double annualToMonthRate(double annualRate) {
		double monthlyRate = convertFromAnnual(annualRate, monthPow);
		return monthlyRate;
	}

	public static double annualToTradingDayRate(double annualRate) {
		return convertFromAnnual(annualRate, tradePow);
	}

	/** arithmetic average */
	public static double calcArithAverage(List<Double> yVals) {
		double[] array = ArrayUtil.toDoubleArray(yVals);
		return new Mean().evaluate(array);
	}

	/** geo-average of the monthly risk free rate between the two dates */
	public static @GeoRange double calcAvgRiskFreeRateMonthly(Date start, Date end) {
		EyeTable usTreasury = ensureTreasury();
		int index = usTreasury.findDateDecendingOrder(end, 0); // todo -- need to go back to day 1st

		double step = 0; // number of iterations
		double value = 1;

		while (true) {
			value *= usTreasury.getDouble(index, 2);
			step++;

			index++;
			Date next = DateUtil.toDate(usTreasury.get(index, 0));
			if (next.before(start)) {
				break;
			}
		}

		value = Math.pow(value, 1d / step);
		return value;
	}

	/** arithmetic average of the monthly risk free rate between the two dates */
	public static @GeoRange double calcAvgRiskFreeRateMonthlyArithmatic(Date start, Date end) {
		EyeTable usTreasury = ensureTreasury();
		int index = usTreasury.findDateDecendingOrder(end, 0); // todo -- need to go back to day 1st

		double step = 0; // number of iterations
		double value = 0;

		while (true) {
			value += usTreasury.getDouble(index, 2);
			step++;

			index++;
			Date next = DateUtil.toDate(usTreasury.get(index, 0));
			if (next.before(start)) {
				break;
			}
		}

		value = value / step;
		return value;
	}

	/** averages have too many shades of meaning, this is the "geometeric" average. */
	public static double calcGeoAverage(List<Double> yVals) {
		double[] array = ArrayUtil.toDoubleArray(yVals);
		return new GeometricMean().evaluate(array);
	}

	/**
	 * Calculate interest by multiplying the daily treasury factors (1 being no change) from the row nearest to after back to before.
	 */
	public static @GeoRange double calcInterest(Date before, Date after) {
		EyeTable table = ensureTreasury();
		int firstIndex = table.findDateDecendingOrder(after, 0);

		double value = 1;
		for (int i = firstIndex; i < table.getRowCount(); i++) {
			Date next = table.getDate(i, 0);
			if (next.before(before)) {
				break;
			}
			double interest = table.getDouble(i, 1);
			value *= interest;
		}
		assert value >= 0;
		return value;
	}

	public static double calcSharesFromValue(double requestedValue, double avgSharePrice) {
		return requestedValue / avgSharePrice;
	}

	/**
	 * e.g. 1.05 gives 5.0.
	 */
	public static @GeoRange double convertGeoToPercent(double val) {
		return (val - 1) * 100;
	}

	public static double dailyToAnnualRate(double dailyRate) {
		return convertToAnnual(dailyRate, 365D);
	}

	/** Loads the treasury rates once and caches them */
	public static EyeTable ensureTreasury() {
		if (usTreasury == null) {
			EyeMap<String> map = new EyeMap<String>();
			map.put("key", "Fred_Retro_DGS1");
			if (!ServiceUtil.hasEnv()) {
				throw new UserException(
					"You must have a valid  env to get treasury date . Otherwise call FinanceUtilClass.extractTreasury before you begin to get a out-of-date answer",
					false);
			}
			EyeRecord r = HttpConnectionService.get().get("CustomPropControl/retrieve", map);
			EyeTable raw = r.require("table");
			usTreasury = new EyeTable();

			usTreasury.setName("daily-rate");

			usTreasury.addColumnNames("date", "daily", "monthly");
			usTreasury.addColumnTypes(EyeType.Date, EyeType.Float, EyeType.Float);

			// have to reverse loop because data is returned in reverse order
			for (int i = raw.size() - 1; i >= 0; i--) {
				Date d = raw.getDate(i, 0);
				double yearlyValue = raw.getDouble(i, 1);
				double dailyValue = FinanceUtil.annualToTradingDayRate(yearlyValue);
				double monthlyValue = FinanceUtil.annualToMonthRate(yearlyValue);
				usTreasury.addRow(d, (dailyValue / 100) + 1, (monthlyValue / 100) + 1);
			}
		}
		// When enabled, this saves on every call, not only after the first load.
		if (TREASURY_DEBUG) {
			Log.info("Saving new version of treasury for testing");
			FileUtil.save(new File("./test/eye/service/stock/report/treasury.yyml"), usTreasury.toYaml());
		}
		return usTreasury;
	}

	/** get last market date */
	public static Date getLastMarketOpenDate() {
		Date date = new Date();
		while (!isMarketDay(date)) {
			date = DateUtil.addDays(date, -1);
		}
		return date;
	}

	public static Date getNextMarketOpenDate() {
		return getNextMarketOpenDate(new Date());
	}

	/**
	 * After 16:00 Eastern, the search starts from the next day. Before the open on a market day,
	 * that same day is returned.
	 */
	public static Date getNextMarketOpenDate(Date from) {
		if (isAfterMarketHours(from)) {
			from = DateUtil.addDays(from, 1);
		}
		DateUtil.makePure(from);
		while (!isMarketDay(from)) {
			from = DateUtil.addDays(from, 1);
		}
		return from;
	}

	/** are we after market hours today? (auto converts to eastern) */
	public static boolean isAfterMarketHours() {
		return isAfterMarketHours(new Date());
	}

	public static boolean isAfterMarketHours(Date date) {
		ZonedDateTime marketTime = convertToEastern(date);
		int hour = marketTime.getHour();
		int minute = marketTime.getMinute();
		// Exactly 16:00 still counts as market hours; 16:01 is after.
		return hour > 16 || hour == 16 && minute > 0;
	}

	/** are we before the market opens today */
	public static boolean isBeforeMarketHours() {
		return isBeforeMarketHours(new Date());
	}

	public static boolean isBeforeMarketHours(Date date) {
		ZonedDateTime marketTime = convertToEastern(date);
		int hour = marketTime.getHour();
		int minute = marketTime.getMinute();

		return hour < 9 || hour == 9 && minute < 30;
	}

	/** true if the date is neither a weekend nor a market holiday */
	public static boolean isMarketDay(Date date) {
		DateUtil.makePure(date);

		if (DateUtil.isWeekend(date) || isHoliday(date)) {
			return false;
		}
		return true;
	}

	/** is market open now? (auto converts to eastern) */
	public static boolean isMarketOpen() {
		return isMarketOpen(new Date());
	}

	/** Returns true if the date is a market time */
	public static boolean isMarketOpen(Date date) {
		// A non-null override decides the result alone, skipping both the hours check and the day
		// check.
		if (MARKET_OVERRIDE != null) {
			return MARKET_OVERRIDE;
		}

		ZonedDateTime marketTime = convertToEastern(date);
		int hour = marketTime.getHour();
		int minute = marketTime.getMinute();

		// Open from 9:30 through 16:00 inclusive, Eastern time, which follows daylight saving.
		boolean hours = (hour > 9 || hour == 9 && minute >= 30) && (hour < 16 || hour == 16 && minute == 0);

		return hours && isMarketDay(date);
	}

	public static double monthlyToAnnualRate(double value) {
		return convertToAnnual(value, 12D);
	}

	/** removes the zeros, but only when more than half of the values are zero */
	public static double[] removeZerosIfMoreThenHalf(double[] array) {
		double[] nonZeros = new double[array.length];
		int j = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] != 0) {
				nonZeros[j++] = array[i];
			}
		}
		if (j * 2 < array.length) {
			double[] newArray = new double[j];
			System.arraycopy(nonZeros, 0, newArray, 0, j);
			return newArray;
		} else {
			return array;
		}

	}

	/**
	 * Each entry is normalized with makePure so contains() can match the normalized dates that
	 * isMarketDay passes in.
	 */
	private static void addHolidays(String... holidays) {
		for (String holiday : holidays) {
			Date parsed = DateUtil.parseUserDate(holiday);
			DateUtil.makePure(parsed);
			HOLIDAYS.add(parsed);
		}
	}

	// converts an annual percent rate into the percent rate for the given fraction (pow) of a year
	private static double convertFromAnnual(double annualRate, double pow) {
		// Compounds a percent rate down to a shorter period, e.g. 12% annual with pow 1/12 gives
		// (1.12^(1/12) - 1) * 100, about 0.949% a month.
		annualRate /= 100;
		double base = annualRate + 1;
		double rate = Math.pow(base, pow) - 1;
		rate *= 100;
		return rate;
	}

	// if we start with 30 day interest, add up to get interest for entire year
	private static double convertToAnnual(double originalRate, double pow) {
		originalRate /= 100;
		return (Math.pow(originalRate + 1D, pow) - 1D) * 100;
	}

	private static ZonedDateTime convertToEastern(Date date) {
		ZoneId pst = ZoneId.of("US/Eastern");
		ZonedDateTime marketTime = date.toInstant().atZone(pst);
		return marketTime;
	}

	/**
	 * The list is built on the first call. The year assert only sees the first date queried.
	 * Matching uses Date.equals, so a date that has not been normalized never matches.
	 */
	private static boolean isHoliday(Date date) {
		if (HOLIDAYS == null) {
			HOLIDAYS = new ArrayList<Date>();

			int year = date.getYear() + 1900;
			assert year < 2027 : " you should add 2027 holidays because it's now " + year;

			addHolidays("Sept 7, 2020", "Nov 26, 2020", "Dec 25, 2020",
				"January 1, 2021", "January 18, 2021", "February 15, 2021", "April 2,2021", "May 31,2021", "July 5, 2021", "September 6,2021",
				"November 25,2021", "December 24, 2021",
				"January 17,2022", "February 21,2022", "February 21, 2022", "April 15,2022", "May 30,2022", "July 4,2022", "September 5, 2022",
				"November 22,2022", "December 26,2022",
				"January 1, 2023", "January 16, 2023", "February 20, 2023", "May 29, 2023", "June 19, 2023", "July 4, 2023", "September 4, 2023",
				"October 9, 2023", "November 10, 2023", "November 23, 2023", "December 25, 2023",
				"January 1,2024", "February 19,2024", "March 29,2024", "May 27,2024", "June 19,2024", "July 4,2024", "September 2,2024",
				"November 28, 2024", "December 25, 2024",
				"January 1, 2025", "January 20, 2025", "February 17, 2025", "May 26,2025", "June 19,2025", "July 4, 2025", "September 1, 2025",
				"October 13, 2025", "November 11, 2025", "November 27, 2025", "December 25, 2025",
				"January 1, 2026", "January 19, 2026", "February 16, 2026", "April 3, 2026", "May 25, 2026", "June 19, 2026", "July 3, 2026",
				"September 7, 2026", "November 26, 2026", "December 25, 2026"

			);
		}
		return HOLIDAYS.contains(date);
	}

}
