// Stand-in for the strategy evaluation of the Market Eyes server (part of eye.stub.server.EyeServerStub). It is not a
// backtesting engine: it evaluates the term trees that the client's StrategyDatum writes (op/args, type with
// value/prop/var) for each ticker of the small StubMarket data set, with the plainest rules: a screen keeps the tickers
// whose filter is true on the chosen date and scores them by their close-to-close return up to the return date (a
// watchlist: its handpicked tickers and those of all its screeners, less its blacklist and any blacklisting screener's); a
// backtest holds the matching tickers in equal weights, re-screened as the label of its rebalance formula says: every 63
// trading days for a quarter, 21 for a month or none (a trading model instead
// holds a ticker from a true buy rule until a true sell rule), against SPY. Operators and properties it does not know
// are refused with a user error. The Monte-Carlo table of a backtest resamples its daily returns.
package eye.stub.server;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.DateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

class StubStrategy {

	/** trading days between a backtest's re-screens: 21 for each month of its schedule, read as HomeworkFilterPage reads it */
	private final int rebalanceDays;
	static final int MONTE_RUNS = 1000;

	private final StubMarket market;
	/** the root terms of the strategy by name (root, buyAfter, var-x, ...) */
	private final Map<String, EyeData> roots = new LinkedHashMap<>();
	/** every named term, for var references */
	private final Map<String, EyeData> named = new LinkedHashMap<>();
	/** extra tickers the user added by hand */
	private final List<Integer> whitelist = new ArrayList<>();
	/** a watchlist's tickers never bought, and its screeners: a stock must match all of in and none of out */
	private final List<Integer> blacklist = new ArrayList<>();
	private final List<StubStrategy> inFilters = new ArrayList<>();
	private final List<StubStrategy> outFilters = new ArrayList<>();
	private EyeData watch;
	private EyeData filter;
	private EyeData buy;
	private EyeData sell;
	private final List<EyeData> plots = new ArrayList<>();
	private final Function<Long, EyeData> formulas;
	private final Map<Long, StubStrategy> imported = new HashMap<>();

	StubStrategy(StubMarket market, EyeData record) {
		this(market, record, null);
	}

	/** formulas gives the saved formula (macro) of an id, for the Import_<id> properties */
	StubStrategy(StubMarket market, EyeData record, Function<Long, EyeData> formulas) {
		this.market = market;
		this.formulas = formulas;
		EyeData strategy = record.get("strategy");
		if (strategy != null) {
			for (Map.Entry<String, Object> entry : strategy.getEntries()) {
				if (entry.getValue() instanceof EyeData) {
					roots.put(entry.getKey(), (EyeData) entry.getValue());
					collect((EyeData) entry.getValue());
				}
			}
		}
		for (Map.Entry<String, EyeData> root : roots.entrySet()) {
			String op = root.getValue().get("op");
			if ("filter-root".equals(op)) {
				// its clauses, each arg but the plotted ones
				filter = root.getValue();
				for (EyeData arg : args(root.getValue())) {
					if (arg.getName() != null && !arg.getName().equals("filter") && !Boolean.TRUE.equals(arg.getBoolean("disabled"))) {
						plots.add(arg);
					}
				}
			} else if ("buy-root".equals(op)) {
				buy = root.getValue();
			} else if ("sell-root".equals(op)) {
				sell = root.getValue();
			} else if ("watchlist-root".equals(op)) {
				watch = root.getValue();
			}
		}
		tickers(record.get("whitelist"), whitelist);
		tickers(record.get("blacklist"), blacklist);
		screeners(record.get("inFilters"), inFilters);
		screeners(record.get("outFilters"), outFilters);
		Long rebalance = record.getLong("ref-rebalance");
		String schedule = rebalance == null || formulas == null ? null : formulas.apply(rebalance).getLabel();
		rebalanceDays = 21 * (schedule == null || schedule.contains("Rebalance Monthly") ? 1 : schedule.contains("Rebalance Semi") ? 6 : 3);
	}

	private void tickers(Object list, List<Integer> into) {
		if (list instanceof List) {
			for (Object item : (List) list) {
				int t = item == null ? -1 : market.find(item.toString());
				if (t != -1 && !into.contains(t)) {
					into.add(t);
				}
			}
		}
	}

	/** the saved screeners of the ids */
	private void screeners(Object ids, List<StubStrategy> into) {
		if (ids instanceof List && formulas != null) {
			for (Object id : (List) ids) {
				into.add(new StubStrategy(market, formulas.apply(((Number) id).longValue()), formulas));
			}
		}
	}

	private void collect(EyeData term) {
		if (term.getName() != null) {
			named.put(term.getName(), term);
		}
		for (EyeData arg : args(term)) {
			collect(arg);
		}
	}

	private static List<EyeData> args(EyeData term) {
		List<EyeData> args = term.get("args");
		return args == null ? Collections.emptyList() : args;
	}

	/** true if the strategy trades by buy and sell rules (a trading model) rather than by a filter */
	boolean isTradingModel() {
		return buy != null && filter == null;
	}

	boolean holds(int t, int day) {
		if (blacklist.contains(t)) {
			return false;
		}
		for (StubStrategy out : outFilters) {
			if (out.holds(t, day)) {
				return false;
			}
		}
		if (whitelist.contains(t)) {
			return true;
		}
		EyeData rule = filter != null ? filter : buy;
		if (watch != null) {
			// a watchlist buys the stocks of all its screeners that its own filter lets through
			for (StubStrategy in : inFilters) {
				if (!in.holds(t, day)) {
					return false;
				}
			}
			rule = inFilters.isEmpty() ? null : watch;
		}
		if (rule == null) {
			return false;
		}
		// a filter left blank keeps every ticker
		Object value = eval(rule, t, day);
		return value == null || isTrue(value);
	}

	/**
	 * The results map: the tickers that pass on the filter day, with the return (in percent) from the close of the filter
	 * day to the close of the score day, MarketCap, and each plotted variable.
	 */
	EyeTable screen(Date filterDate, Date scoreDate) {
		int from = market.dayOnOrBefore(filterDate);
		int to = scoreDate == null ? from : Math.max(from, market.dayOnOrBefore(scoreDate));
		List<Object[]> rows = new ArrayList<>();
		for (int t = 0; t < market.size(); t++) {
			if (!holds(t, from)) {
				continue;
			}
			List<Object> row = new ArrayList<>();
			row.add(market.ids.get(t));
			row.add(market.symbol(t));
			row.add((market.close[t][to] / market.close[t][from] - 1) * 100);
			row.add(market.close[t][from]);
			row.add(prop("MarketCap", t, from));
			for (EyeData plot : plots) {
				row.add(eval(plot, t, from));
			}
			if (watch != null) {
				// the watchlist's signal for the stock, which its map shows
				row.add("buy");
			}
			rows.add(row.toArray());
		}
		EyeTable table = new EyeTable("tickers");
		table.addColumns("TickerId:String, Ticker:String, score:Float, Close:Float, MarketCap:Float");
		int first = table.getColumnCount();
		for (int p = 0; p < plots.size(); p++) {
			// a plotted variable is a true/false column when every value is, a number column otherwise
			boolean bool = !rows.isEmpty();
			for (Object[] row : rows) {
				bool &= row[first + p] instanceof Boolean;
			}
			for (Object[] row : rows) {
				if (!bool) {
					row[first + p] = toDouble(row[first + p]);
				}
			}
			table.addColumn(plots.get(p).getName(), bool ? EyeType.Boolean : EyeType.Float);
		}
		if (watch != null) {
			table.addColumn("action", EyeType.String);
		}
		for (Object[] row : rows) {
			table.addRow(row);
		}
		// the results overview: average, min and max of the returns, and SPY's return over the same days
		double sum = 0, min = Double.NaN, max = Double.NaN;
		for (Object[] row : rows) {
			double score = (Double) row[2];
			sum += score;
			min = Double.isNaN(min) ? score : Math.min(min, score);
			max = Double.isNaN(max) ? score : Math.max(max, score);
		}
		EyeData score = new EyeData();
		score.set("average", rows.isEmpty() ? Double.NaN : sum / rows.size());
		score.set("min", min);
		score.set("max", max);
		int spy = market.find("SPY");
		score.set("S&P 500 avg", (market.close[spy][to] / market.close[spy][from] - 1) * 100);
		EyeData statistics = new EyeData();
		statistics.set("score", score);
		table.set("statistics", statistics);
		return table;
	}

	/**
	 * Backtest from begin to end: daily growth factors of the strategy and of SPY (the chart "backtestGraph"), and the
	 * table of trades "tradeTable".
	 */
	void backtest(Date begin, Date end, EyeRecord into) {
		int from = market.dayOnOrAfter(begin);
		int to = Math.max(from + 1, market.dayOnOrBefore(end));
		if (to >= market.days.length) {
			from = market.days.length - 2;
			to = market.days.length - 1;
		}
		int spy = market.find("SPY");
		boolean[] held = new boolean[market.size()];
		int[] entered = new int[market.size()];
		EyeTable trades = new EyeTable("tradeTable");
		trades.addColumns("TickerId:String, Ticker:String, Start_Date:Date, End_Date:Date, Start_Price:Float, End_Price:Float, score:Float, Trading_Days:Integer");
		EyeTable chart = new EyeTable("backtestGraph");
		chart.addColumns("date:Date, plot-Strategy:Float, plot-SPY:Float");
		double[] daily = new double[to - from];
		double[] spyDaily = new double[to - from];
		for (int d = from; d < to; d++) {
			// positions are decided at the close of day d and earn the move to the close of d + 1
			for (int t = 0; t < market.size(); t++) {
				boolean hold;
				if (isTradingModel()) {
					hold = held[t] ? !(sell != null && isTrue(eval(sell, t, d))) : holds(t, d);
				} else {
					hold = (d - from) % rebalanceDays == 0 ? holds(t, d) : held[t];
				}
				if (hold && !held[t]) {
					entered[t] = d;
				} else if (!hold && held[t]) {
					addTrade(trades, t, entered[t], d);
				}
				held[t] = hold;
			}
			double sum = 0;
			int count = 0;
			for (int t = 0; t < market.size(); t++) {
				if (held[t]) {
					sum += market.close[t][d + 1] / market.close[t][d];
					count++;
				}
			}
			// the ratio of each row is the move after its date, as the client compounds them
			daily[d - from] = count == 0 ? 1d : sum / count;
			spyDaily[d - from] = market.close[spy][d + 1] / market.close[spy][d];
			chart.addRow(market.date(d), daily[d - from], spyDaily[d - from]);
		}
		chart.addRow(market.date(to), 1d, 1d);
		for (int t = 0; t < market.size(); t++) {
			if (held[t]) {
				addTrade(trades, t, entered[t], to);
			}
		}
		describeChart(chart);
		into.add(chart);
		into.add(trades);
		into.add(monte(daily, spyDaily));
		into.set("backtestBegin", market.date(from));
		into.set("backtestEnd", market.date(to));
	}

	/**
	 * The Monte-Carlo table (MonteSlave charts Returns by Percentile): the total return in percent at each percentile of
	 * runs that draw as many days as the backtest, with replacement, from its daily returns (strategy and SPY of a day
	 * together).
	 */
	static EyeTable monte(double[] daily, double[] spyDaily) {
		Random random = new Random(MONTE_RUNS);
		double[] runs = new double[MONTE_RUNS];
		double[] spyRuns = new double[MONTE_RUNS];
		for (int run = 0; run < MONTE_RUNS; run++) {
			runs[run] = 1;
			spyRuns[run] = 1;
			for (int i = 0; i < daily.length; i++) {
				int day = random.nextInt(daily.length);
				runs[run] *= daily[day];
				spyRuns[run] *= spyDaily[day];
			}
		}
		Arrays.sort(runs);
		Arrays.sort(spyRuns);
		EyeTable monte = new EyeTable("monteTable");
		monte.addColumns("Outcome:String, Returns:Float, Percentile:Float, Monte of Strategy:Float, Monte of SPY:Float");
		for (int percentile : new int[] { 5, 10, 25, 50, 75, 90, 95 }) {
			int at = percentile * (MONTE_RUNS - 1) / 100;
			double total = (runs[at] - 1) * 100;
			monte.addRow(percentile + "th percentile of " + MONTE_RUNS + " runs", total, (double) percentile, total, (spyRuns[at] - 1) * 100);
		}
		return monte;
	}

	/**
	 * The stock chart of a trading model on one ticker (StrackPage's "viewGraph"), in dollars: the ticker's close (the
	 * line named by its symbol), the value of its first close traded by the buy and sell rules (following the alternative
	 * ticker while sold, flat for cash, alternative -1), whether the model holds it, and the candle columns. The data set
	 * has only open and close: high and low are the larger and smaller of the two, volume is missing (NaN).
	 */
	EyeTable stockChart(String name, int t, int alternative, Date begin, Date end) {
		int from = market.dayOnOrAfter(begin);
		int to = Math.max(from + 1, market.dayOnOrBefore(end));
		if (to >= market.days.length) {
			from = market.days.length - 2;
			to = market.days.length - 1;
		}
		EyeTable chart = new EyeTable(name);
		chart.addColumns("date:Date, " + market.symbol(t)
				+ ":Float, plot_Trading_Model:Float, Holding:Boolean, Open:Float, High:Float, Low:Float, Close:Float, Volume:Float");
		boolean held = false;
		double value = market.close[t][from];
		for (int d = from; d <= to; d++) {
			if (d > from) {
				value *= held ? market.close[t][d] / market.close[t][d - 1]
						: alternative == -1 ? 1 : market.close[alternative][d] / market.close[alternative][d - 1];
			}
			// decided at the close of day d, as in the backtest
			held = held ? !(sell != null && isTrue(eval(sell, t, d))) : holds(t, d);
			double open = market.open[t][d];
			double close = market.close[t][d];
			chart.addRow(market.date(d), close, value, held, open, Math.max(open, close), Math.min(open, close), close, Double.NaN);
		}
		// the model is measured against holding the ticker
		chart.set("benchmarkColumnNames", new ArrayList<>(Collections.singletonList(market.symbol(t))));
		return chart;
	}

	/** a chart of daily growth factors (date, strategy, SPY): the client compounds them from 100 */
	static void describeChart(EyeTable chart) {
		chart.set(EyeTable.COLUMN_ZOOMS, new ArrayList<>(Arrays.asList(false, true, true)));
		chart.set("benchmarkColumnNames", new ArrayList<>(Collections.singletonList("plot-SPY")));
		// the colours of the lines, which the bar charts of the breakdown read (dates have none)
		chart.setColumnColors(new ArrayList<>(Arrays.asList("datesDontHaveColors", "blue", "gray")));
	}

	private void addTrade(EyeTable trades, int t, int from, int to) {
		double start = market.close[t][from];
		double end = market.close[t][to];
		trades.addRow(market.ids.get(t), market.symbol(t), market.date(from), market.date(to), start, end, (end / start - 1) * 100, to - from);
	}

	// ************************************** terms

	private Object eval(EyeData term, int t, int day) {
		String type = term.get("type");
		if (type != null) {
			if (term.get("prop") != null) {
				return prop(term.get("prop").toString(), t, day);
			}
			if (term.get("var") != null) {
				EyeData var = named.get((String) term.get("var"));
				if (var == null) {
					throw new EyeServerStub.UserError("This strategy refers to " + term.get("var") + ", which it does not define");
				}
				return eval(var, t, day);
			}
			Object value = term.get("value");
			return value instanceof Number ? ((Number) value).doubleValue() : value;
		}
		String op = term.require("op");
		List<EyeData> args = new ArrayList<>();
		for (EyeData arg : args(term)) {
			if (!Boolean.TRUE.equals(arg.getBoolean("disabled"))) {
				args.add(arg);
			}
		}
		switch (op) {
		case "filter-root":
			// the clauses; the other named terms are plotted
			args.removeIf(arg -> arg.getName() != null && !arg.getName().equals("filter"));
		case "buy-root":
		case "sell-root":
		case "and":
			for (EyeData arg : args) {
				// a clause left blank does not count
				Object value = eval(arg, t, day);
				if (value != null && !isTrue(value)) {
					return false;
				}
			}
			return true;
		case "or":
			for (EyeData arg : args) {
				if (isTrue(eval(arg, t, day))) {
					return true;
				}
			}
			return false;
		case "not":
			return !isTrue(eval(args.get(0), t, day));
		case "placeholder":
			return null;
		case "var-root":
		case "watchlist-root":
		case "cuz-root":
			return args.isEmpty() ? null : eval(args.get(0), t, day);
		case "count": {
			double count = 0;
			for (EyeData arg : args) {
				count += isTrue(eval(arg, t, day)) ? 1 : 0;
			}
			return count;
		}
		case "greater-than":
			return num(args.get(0), t, day) > num(args.get(1), t, day);
		case "less-than":
			return num(args.get(0), t, day) < num(args.get(1), t, day);
		case "equals":
		case "not-equal": {
			Object a = eval(args.get(0), t, day);
			Object b = eval(args.get(1), t, day);
			boolean same = a instanceof Number && b instanceof Number ? toDouble(a) == toDouble(b)
					: String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
			return op.equals("equals") == same;
		}
		case "plus":
		case "minus":
		case "times":
		case "divide": {
			double result = num(args.get(0), t, day);
			for (EyeData arg : args.subList(1, args.size())) {
				double x = num(arg, t, day);
				result = op.equals("plus") ? result + x : op.equals("minus") ? result - x : op.equals("times") ? result * x : result / x;
			}
			return result;
		}
		case "abs":
			return Math.abs(num(args.get(0), t, day));
		case "max":
		case "min":
		case "avg":
		case "stddev": {
			double[] xs = new double[args.size()];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = num(args.get(i), t, day);
			}
			return aggregate(op, xs);
		}
		case "has-value": {
			Object value = eval(args.get(0), t, day);
			return value != null && !(value instanceof Double && ((Double) value).isNaN());
		}
		case "onlyif":
			return isTrue(eval(args.get(0), t, day)) ? eval(args.get(1), t, day) : eval(args.get(2), t, day);
		case "change": {
			// rate of change in percent over the last N trading days
			int back = Math.max(0, day - (int) num(args.get(1), t, day));
			return (num(args.get(0), t, day) / num(args.get(0), t, back) - 1) * 100;
		}
		case "ema": {
			int n = Math.max(1, (int) num(args.get(1), t, day));
			double alpha = 2d / (n + 1);
			int start = Math.max(0, day - 4 * n);
			double ema = num(args.get(0), t, start);
			for (int d = start + 1; d <= day; d++) {
				ema = alpha * num(args.get(0), t, d) + (1 - alpha) * ema;
			}
			return ema;
		}
		case "average-yearly": {
			double sum = 0;
			int start = Math.max(0, day - 251);
			for (int d = start; d <= day; d++) {
				sum += num(args.get(0), t, d);
			}
			return sum / (day - start + 1);
		}
		case "rank":
			return rank(args.get(0), t, day);
		case "rank-top":
			return rank(args.get(0), t, day) >= 100 - num(args.get(1), t, day);
		case "rank-bottom":
			return rank(args.get(0), t, day) <= num(args.get(1), t, day);
		case "classify-as": {
			// the stock's sector or industry is one of the given names
			for (EyeData arg : args) {
				String name = String.valueOf(eval(arg, t, day));
				if (name.equalsIgnoreCase((String) market.info(t, "Sector"))
						|| name.equalsIgnoreCase((String) market.info(t, "Industry"))) {
					return true;
				}
			}
			return false;
		}
		default:
			throw new EyeServerStub.UserError("The stand-in server cannot evaluate the operator " + op
					+ "; it knows comparisons, arithmetic, and/or/not, count, min/max/avg/stddev, abs, change, ema,"
					+ " average yearly, rank and classify");
		}
	}

	/** percentile (0 to 100) of the value among all tickers of the data set on that day */
	private double rank(EyeData term, int t, int day) {
		double mine = num(term, t, day);
		int below = 0;
		for (int other = 0; other < market.size(); other++) {
			if (other != t && num(term, other, day) < mine) {
				below++;
			}
		}
		return market.size() < 2 ? 100 : below * 100d / (market.size() - 1);
	}

	private static double aggregate(String op, double[] xs) {
		double sum = 0;
		double max = Double.NEGATIVE_INFINITY;
		double min = Double.POSITIVE_INFINITY;
		for (double x : xs) {
			sum += x;
			max = Math.max(max, x);
			min = Math.min(min, x);
		}
		double mean = sum / xs.length;
		switch (op) {
		case "max":
			return max;
		case "min":
			return min;
		case "avg":
			return mean;
		default:
			double var = 0;
			for (double x : xs) {
				var += (x - mean) * (x - mean);
			}
			return Math.sqrt(var / xs.length);
		}
	}

	private double num(EyeData term, int t, int day) {
		return toDouble(eval(term, t, day));
	}

	private static double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		return Double.NaN;
	}

	private static boolean isTrue(Object value) {
		return Boolean.TRUE.equals(value) || value instanceof Number && ((Number) value).doubleValue() != 0
				&& !Double.isNaN(((Number) value).doubleValue());
	}

	/** the properties of the data set: prices, a few constant fundamentals and the ticker's listing */
	Object prop(String name, int t, int day) {
		double close = market.close[t][day];
		switch (name) {
		case "Close":
		case "RawClose":
		case "Price":
			return close;
		case "Open":
			return market.open[t][day];
		case "MarketCap":
			return close * (Double) market.info(t, "SharesOutstanding");
		case "PE":
			return close / (Double) market.info(t, "EPS");
		case "DividendYield":
			return (Double) market.info(t, "DividendPerShare") / close * 100;
		case "EPS":
		case "DividendPerShare":
		case "SharesOutstanding":
		case "Beta":
		case "Sector":
		case "Industry":
		case "Exchange":
		case "Country":
		case "Company":
		case "Symbol":
			return market.info(t, name);
		case "Year":
			return (double) DateUtil.getYear(market.date(day));
		default:
			if (name.startsWith("Fred_") || name.startsWith("Qd_")) {
				// a macro series: the data set has one, the treasury yield, for each
				return market.rate(day);
			}
			if (name.startsWith("Import_") && formulas != null) {
				// a saved formula: the first named term of its strategy
				long id = Long.parseLong(name.substring("Import_".length()));
				StubStrategy formula = imported.computeIfAbsent(id, key -> new StubStrategy(market, formulas.apply(key), formulas));
				if (formula.named.isEmpty()) {
					throw new EyeServerStub.UserError("The formula " + id + " has no terms");
				}
				return formula.eval(formula.named.values().iterator().next(), t, day);
			}
			throw new EyeServerStub.UserError("The stand-in server's data set has no values for " + name
					+ "; it has Close, Open, MarketCap, PE, EPS, DividendYield, DividendPerShare, SharesOutstanding, Beta, "
					+ "Year, Sector, Industry, Exchange, Country, Company and Symbol");
		}
	}
}
