// Stand-in for the market data of the Market Eyes server (part of eye.stub.server.EyeServerStub): the small data set
// shipped in stubs/server-data (tickers.tsv: the ticker universe and a few fundamentals, prices.tsv: synthetic daily
// open and close prices, rates.tsv: a synthetic monthly 1-year treasury yield), read with the project's own TsvLoader.
package eye.stub.server;

import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StubMarket {

	/** the columns of TickerControl/getTickers, in the order the client's TickerTable expects */
	static final int TICKER_COLUMNS = 10;

	final EyeTable tickers;
	final List<String> ids = new ArrayList<>();
	final Map<String, Integer> byId = new LinkedHashMap<>();
	final Map<String, Integer> bySymbol = new LinkedHashMap<>();
	/** the stocks come first in tickers.tsv; the benchmark funds (ids ending in -fund) after them are priced, not screened */
	private int stocks;
	/** trading days, as pure dates in millis */
	final long[] days;
	final double[][] open;
	final double[][] close;
	/** the 1-year treasury yield in percent: monthly from the first of the month */
	final EyeTable rates;

	StubMarket(File dir) throws IOException {
		tickers = TsvLoader.load(read(new File(dir, "tickers.tsv")), false);
		for (int i = 0; i < tickers.getRowCount(); i++) {
			String id = (String) tickers.getValueAt(i, 0);
			ids.add(id);
			byId.put(id, i);
			bySymbol.putIfAbsent((String) tickers.getValueAt(i, "Symbol"), i);
			if (!id.endsWith("-fund")) {
				stocks = i + 1;
			}
		}
		EyeTable prices = TsvLoader.load(read(new File(dir, "prices.tsv")), false);
		int n = prices.getRowCount();
		days = new long[n];
		open = new double[ids.size()][n];
		close = new double[ids.size()][n];
		for (int d = 0; d < n; d++) {
			days[d] = ((Date) prices.getValueAt(d, 0)).getTime();
			for (int t = 0; t < ids.size(); t++) {
				String symbol = symbol(t);
				open[t][d] = prices.getDouble(d, prices.findColumn(symbol + ".Open"));
				close[t][d] = prices.getDouble(d, prices.findColumn(symbol + ".Close"));
			}
		}
		rates = TsvLoader.load(read(new File(dir, "rates.tsv")), false);
	}

	/** the treasury yield of the month of the trading day */
	double rate(int day) {
		double rate = rates.getDouble(0, 1);
		for (int i = 0; i < rates.getRowCount() && ((Date) rates.getValueAt(i, 0)).getTime() <= days[day]; i++) {
			rate = rates.getDouble(i, 1);
		}
		return rate;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** the ticker universe as TickerService reads it: the first ten columns of tickers.tsv */
	EyeTable createTickerTable() {
		EyeTable table = new EyeTable("tickers");
		for (int c = 0; c < TICKER_COLUMNS; c++) {
			table.addColumn(tickers.getColumnName(c), tickers.getType(c));
		}
		for (Object[] row : tickers.getRows()) {
			table.addRow(Arrays.copyOf(row, TICKER_COLUMNS));
		}
		return table;
	}

	/** the stocks, which screens and backtests run over */
	int size() {
		return stocks;
	}

	String symbol(int t) {
		return (String) tickers.getValueAt(t, "Symbol");
	}

	Object info(int t, String column) {
		return tickers.getValueAt(t, column);
	}

	/** index of the ticker named by an id or a symbol, or -1 */
	int find(String idOrSymbol) {
		Integer t = byId.get(idOrSymbol);
		if (t == null) {
			t = bySymbol.get(idOrSymbol.trim().toUpperCase());
		}
		return t == null ? -1 : t;
	}

	/** the last trading day on or before date; the first day if date is earlier, the last if it is later */
	int dayOnOrBefore(Date date) {
		if (date == null) {
			return days.length - 1;
		}
		int i = Arrays.binarySearch(days, DateUtil.getPure(date).getTime());
		if (i < 0) {
			i = -i - 2;
		}
		return Math.max(0, Math.min(days.length - 1, i));
	}

	/** the first trading day on or after date, clamped to the data */
	int dayOnOrAfter(Date date) {
		int i = Arrays.binarySearch(days, DateUtil.getPure(date).getTime());
		if (i < 0) {
			i = -i - 1;
		}
		return Math.max(0, Math.min(days.length - 1, i));
	}

	Date date(int day) {
		return new Date(days[day]);
	}
}
