/*
 * Serves factor data for a named factor set: a master table maps each ticker to date ranges and a
 * series table name, and each series table holds dated multipliers. getFactorScore resolves a
 * ticker and slice to a series through getTimeSeriesFor, loads that table through a lazily built
 * cache, and multiplies its values across the slice, memoizing the product. setName must be called
 * before any lookup, because getPath and the master map depend on it.
 */
package eye.service.stock.aa;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import eye.service.EyeService;
import eye.service.IsLocalService;
import eye.service.ServiceUtil;
import eye.service.stock.TickerService;
import eye.transfer.DiskCacheService;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.FileUtil;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class AAService extends EyeService implements IsLocalService {
	/**
	 * Freshness cutoff passed to the disk cache when fetching series files; initialized to
	 * yesterday when the class loads.
	 */
	public static Date LAST_VALID = DateUtil.getYesterday();
	private LoadingCache<String, EyeTable> timeSeries;

	private String name;
	private Multimap<String, Object[]> master;

	@Override
	protected void init() {
	}

	private LoadingCache<String, EyeTable> getTimeSeries() {
		if(timeSeries == null) {
			// Soft values let the garbage collector drop tables under memory pressure, and entries
			// idle for five minutes are evicted; a later get reloads the table from disk.
			timeSeries = CacheBuilder.newBuilder().softValues().expireAfterAccess(5, TimeUnit.MINUTES)// TODO configurable
					.build(new CacheLoader<String, EyeTable>() {

						@Override
						public EyeTable load(String key) throws Exception {
							File f = DiskCacheService.get().getFile(getPath() + "data", key + ".tsv", LAST_VALID);
							if(f == null) throw new IllegalStateException(
									"Cannot  get " + key + " from current data. Cached from "+DateUtil.format(LAST_VALID)+" looking for:" + getPath() + "data");

							EyeTable t = new EyeTable();
							// Column 0 holds the date and column 1 the multiplier used by
							// getFactorScore; the benchmark column is not read here.
							t.addColumns("date:Date, value:Float, benchmark:Float");
							TsvLoader.load(t, FileUtil.load(f));
							return t;
						}
					});
		}
		return timeSeries;
	}

	/**
	 * Memo of slice products keyed by series name plus both slice dates, so later positions in the
	 * same series and slice skip the row scan.
	 */
	private HashMap<String, Double> timeSeriesSlices = new HashMap();
	public Date startRange, endRange;

	public double getFactorScore(String tickerId, TimeSlice slice) {
		// Get the right table
		String series = getTimeSeriesFor(tickerId, slice.firstDate);
		// NaN marks a ticker with no covering master row; in Analyzer it turns the slice's factor
		// sum into NaN, which fails its positivity check.
		if(series == null) return Double.NaN;
		String sliceChangeKey = series + "-slice-" + DateUtil.serverFormat.format(slice.firstDate) + "-to-" + DateUtil.serverFormat.format(slice.lastDate);
		Double result = timeSeriesSlices.get(sliceChangeKey);
		if(result != null) {
			assert result != 0F;
			return result;
		}

		try {
			EyeTable table = getTimeSeries().get(series);
			Date start = table.getDate(0, 0);
			Date end = table.getDate(-1, 0);
			// The first table loaded records the overall data range, which Analyzer's error
			// message reports; every later table is asserted to span the same dates.
			if(startRange == null && endRange == null) {
				startRange = start;
				endRange = end;
			} else {
				assert startRange.getTime() == start.getTime();
				assert endRange.getTime() == end.getTime();
			}
			double firstTime = slice.firstDate.getTime();
			double lastTime = slice.lastDate.getTime();
			boolean capture = false;
			double change = 1F;
			// Trace: rows t1=1.01, t2=0.98, t3=1.02 with a slice from t1 to t2 start capturing at
			// t1, multiply t1 and t2 to 0.9898, and return at t2 without reading t3.
			for(int row = 0; row < table.getRowCount(); row++) {
				long time = (Long) table.getValueAt(row, 0);
				// Capture starts only on an exact match with the slice's first date, so a start
				// date absent from the table ends in the exception below.
				if(firstTime == time) capture = true;
				if(capture) {
					if(time <= lastTime) change *= table.getDouble(row, 1);
					// A row past lastTime ends the scan without being multiplied in; a row equal
					// to it is multiplied in first.
					if(time >= lastTime) {
						assert change != 0;
						timeSeriesSlices.put(sliceChangeKey, change);
						return change;
					}
				}
			}
			throw new IllegalStateException("Could not get " + slice.toPrettyString() + " from "
					+ DateUtil.format(((Long) table.getValueAt(0, 0)).longValue(), ((Long) table.getValueAt(-1, 0)).longValue()));
		}
		catch (ExecutionException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Parses master_table.tsv once and groups its rows by ticker; each row is an Object array in
	 * MASTER_TABLE_COLUMNS order with begin and end as Long times. LinkedHashMultimap keeps each
	 * ticker's rows in file order, which decides the winner in getTimeSeriesFor when ranges
	 * overlap.
	 */
	public Multimap<String, Object[]> getMasterMap() {
		assert name != null;
		if(master == null) {
			master = LinkedHashMultimap.create();
			String value = DiskCacheService.get().get(getPath(), "master_table.tsv", null);
			assert value.length() > 100;
			EyeTable masterTable = new EyeTable();
			masterTable.addColumns(AAConstants.MASTER_TABLE_COLUMNS);
			TsvLoader loader = new TsvLoader(masterTable, value);
			loader.internStrings = true;
			loader.run();
			assert masterTable.getRowCount() > 10;
			for(Object[] row : masterTable.getRows()) {
				String ticker = (String) row[0];
				master.put(ticker, row);
			}
		}
		return master;
	}

	public static boolean REQUIRE_FACTORS_FOR_ALL_TICKERS = false;

	public String prettyPrintRows(TickerService.Ticker t) {
		String accum = t.toHandle();
		for(Object[] entry : getMasterMap().get(t.getId())) {
			accum += "\n " + t.getId() + " " + entry[3] + ": range is "
					+ DateUtil.format(((Long) entry[1]).longValue(), ((Long) entry[2]).longValue());
		}
		return accum;
	}

	public String toPrettyRow(Object[] entry) {
		if(entry == null) return "NULL";
		TickerService.Ticker ticker = TickerService.get().getTickerById((String) entry[0]);
		return ticker.toHandle() + "->" + entry[3] + " on "
				+ DateUtil.format(((Long) entry[1]).longValue(), ((Long) entry[2]).longValue());
	}

	/**
	 * Returns the table name from the first master row whose begin and end, both inclusive,
	 * contain the date, or null when none does. The flag REQUIRE_FACTORS_FOR_ALL_TICKERS only
	 * changes how the null cases are reported: a ticker with no rows throws, and rows that miss
	 * the date log a warning.
	 */
	public String getTimeSeriesFor(String tickerId, Date date) {
		// Get the right table
		Multimap<String, Object[]> map = getMasterMap();
		DateUtil.makePure(date);
		assert map.size() > 500;
		Collection<Object[]> matches = map.get(tickerId);
		if(matches.size() == 0 && REQUIRE_FACTORS_FOR_ALL_TICKERS)
			throw new UserException("Cannot find any entries for " + TickerService.get().getTickerById(tickerId), false);
		for(Object[] entry : matches) {
			if(((Long) entry[1]) <= date.getTime() && date.getTime() <= ((Long) entry[2])) return (String) entry[3];
		}
		if(REQUIRE_FACTORS_FOR_ALL_TICKERS)
			Log.warning("Could not find a valid factor for " + ObjectUtil.format(date) + ". Values are: "
					+ prettyPrintRows(TickerService.get().getTickerById(tickerId)));
		return null;
	}

	public static AAService get() {
		return ServiceUtil.requireService(AAService.class);
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * For name x this gives factor-sets/x/, which holds master_table.tsv, with series files under
	 * factor-sets/x/data.
	 */
	public String getPath() {
		return AAConstants.PATH_PREFIX + name + "/";
	}

}
