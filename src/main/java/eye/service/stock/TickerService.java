package eye.service.stock;

import eye.service.ConnectionService;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.DateUtil;
import eye.util.NamedMap;
import eye.util.Namable;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ticker universe, loaded once from the server (TickerControl/getTickers, table "tickers").
 * Its first column is the TickerId (like s-SPY-20060203: a symbol is reused over time, so a ticker
 * is a symbol from a listing date), then Company, BeginDate, EndDate, Symbol, Exchange, Sector,
 * Industry, Country, Description (TickerTable copies these columns into its rows).
 */
public class TickerService extends EyeService {

	/** column holding the row index in a TickerTable */
	public static final String ROW_ID = "RowId";
	/**
	 * The server call that init makes; its reply must hold a table named "tickers".
	 */
	public static final String PATH = "TickerControl/getTickers";

	private EyeTable tickerTable;
	private final Map<String, Ticker> byId = new HashMap<>();
	/** the current (latest listed) ticker of each symbol */
	private final NamedMap<Ticker> bySymbol = new NamedMap<>();
	private final Map<String, List<Ticker>> allBySymbol = new HashMap<>();

	public TickerService() {
		// Shared by every page, and with lazy init set; each public lookup below calls ready()
		// before reading the maps.
		setGlobalService(true);
		useLazyInit = true;
	}

	public static TickerService get() {
		return ServiceUtil.requireService(TickerService.class);
	}

	public static String getFoolUrl(Ticker ticker) {
		return "https://caps.fool.com/Ticker/" + ticker.getSymbol() + ".aspx";
	}

	/** done while the page waits for its data, so the first ticker search is quick */
	public void eagerSetup() {
		ready();
		// Asks for one prefix map now, so that cost is paid while the page waits and not at the
		// first keystroke.
		bySymbol.getPrefixMap("a");
	}

	/** suggests tickers whose symbol starts with text */
	public void fillPrefixKeys(String text, List suggestions, int max) {
		ready();
		bySymbol.fillPrefixKeys(text, suggestions, max);
	}

	/**
	 * what a user or a file means by text: a ticker id, a symbol, or symbol@date for the ticker that
	 * had the symbol on that date. Null if there is none.
	 */
	public Ticker guessTicker(String text) {
		// The text must not be null. With an '@', everything after the first '@' is parsed as a
		// user date, and the lookup is by symbol on that date.
		text = text.trim();
		int at = text.indexOf('@');
		if (at != -1) {
			return requireTickerOnDate(text.substring(0, at), DateUtil.parseUserDate(text.substring(at + 1)));
		}
		// An exact ticker id wins over a symbol. getTickerBySymbol also falls back to the id.
		Ticker ticker = getTickerById(text);
		if (ticker != null) {
			return ticker;
		}
		return getTickerBySymbol(text);
	}

	/**
	 * price now, from the real time price service. If the price is not required, a failure gives 0.
	 */
	public double getRealTimePrice(Ticker ticker, boolean required) {
		try {
			return EodRealTimePriceService.get().getRealTimePrice(ticker);
		} catch (RuntimeException e) {
			if (required) {
				throw e;
			}
			Log.config(e, "tickers");
			return 0;
		}
	}

	public Ticker getTickerById(String id) {
		ready();
		return id == null ? null : byId.get(id);
	}

	/** the current ticker of a symbol; pages also pass a ticker id here (StrackPage, SecVodel.setValue) */
	public Ticker getTickerBySymbol(String symbol) {
		ready();
		if (symbol == null) {
			return null;
		}
		// The input is upper-cased, so only symbols stored in upper case can match here. The id
		// fallback only trims, so ids are case sensitive.
		Ticker ticker = bySymbol.get(symbol.trim().toUpperCase());
		return ticker != null ? ticker : byId.get(symbol.trim());
	}

	/** the metadata row of a ticker; for an id we do not list, the row of the current ticker with its symbol */
	public Object[] getTickerRow(String id) {
		ready();
		Object[] row = tickerTable.getRowById(id);
		// Only for ids with at least two dashes, and the id must not be null. The symbol is what
		// lies between the first and last dash, e.g. s-SPY-20060203 gives SPY.
		if (row == null && id.indexOf('-') != id.lastIndexOf('-')) {
			Ticker current = getTickerBySymbol(id.substring(id.indexOf('-') + 1, id.lastIndexOf('-')));
			if (current != null) {
				row = tickerTable.getRowById(current.getId());
			}
		}
		return row;
	}

	public EyeTable getTickerTable() {
		ready();
		return tickerTable;
	}

	/** the tickers named in a list of symbols separated by commas or spaces */
	public List<Ticker> parse(String symbols) {
		List<Ticker> tickers = new ArrayList<>();
		// Runs of commas and white space separate symbols. A leading separator yields an empty
		// first token, which is skipped. The first unknown symbol throws, and no partial list is
		// returned.
		for (String symbol : symbols.split("[,\\s]+")) {
			if (symbol.isEmpty()) {
				continue;
			}
			Ticker ticker = getTickerBySymbol(symbol);
			if (ticker == null) {
				throw new UserException(symbol + " is an unknown symbol.", true);
			}
			tickers.add(ticker);
		}
		return tickers;
	}

	/** the ticker that had the symbol on the date, or null */
	public Ticker requireTickerOnDate(String symbol, Date date) {
		ready();
		// Keys come from the raw Symbol column (see init), while the lookup is upper-cased. A null
		// date throws once a listing has a begin date.
		List<Ticker> candidates = allBySymbol.get(symbol.trim().toUpperCase());
		if (candidates == null) {
			return null;
		}
		for (Ticker ticker : candidates) {
			// Both ends are inclusive (begin <= date <= end), and a null end is open. If listings
			// overlap, the first in table order wins.
			if ((ticker.begin == null || !ticker.begin.after(date)) && (ticker.end == null || !ticker.end.before(date))) {
				return ticker;
			}
		}
		return null;
	}

	@Override
	protected void init() {
		EyeRecord record = ConnectionService.get().get(PATH, null);
		tickerTable = record.require("tickers");
		// Makes getRowById look rows up by TickerId.
		tickerTable.setIndexCol(0);
		for (int i = 0; i < tickerTable.getRowCount(); i++) {
			Ticker ticker = new Ticker(tickerTable, i);
			byId.put(ticker.id, ticker);
			// Listings are grouped under the symbol exactly as stored, in table order.
			allBySymbol.computeIfAbsent(ticker.symbol, s -> new ArrayList<>()).add(ticker);
		}
		for (List<Ticker> listings : allBySymbol.values()) {
			// The current holder is the listing with the latest begin date. A null begin loses to
			// any dated one, and ties keep the earlier row because after() is strict.
			Ticker current = listings.get(0);
			for (Ticker ticker : listings) {
				if (ticker.begin != null && (current.begin == null || ticker.begin.after(current.begin))) {
					current = ticker;
				}
			}
			bySymbol.put(current);
		}
		Log.config(byId.size() + " tickers loaded", "tickers");
	}

	/**
	 * A security: a symbol from the date it was listed.
	 */
	public static class Ticker implements Namable {
		private final String id;
		private final String symbol;
		private final String company;
		private final String exchange;
		private final String description;
		/** the user's note on this ticker, as last read or saved */
		private String note;
		private final Date begin;
		private final Date end;

		Ticker(EyeTable table, int row) {
			// Column 0 is the TickerId and is cast to String; a non-string id fails here.
			id = (String) table.getValueAt(row, 0);
			symbol = table.getValueAt(row, "Symbol");
			company = table.getValueAt(row, "Company");
			exchange = table.getValueAt(row, "Exchange");
			description = table.getValueAt(row, "Description");
			begin = table.getDate(row, "BeginDate");
			end = table.getDate(row, "EndDate");
		}

		@Override
		public boolean equals(Object obj) {
			// Identity is the id alone, matching hashCode; the note and dates play no part.
			return obj instanceof Ticker && ((Ticker) obj).id.equals(id);
		}

		/** what is put in a box when the ticker is chosen */
		public String getAutoSuggestText() {
			return symbol;
		}

		public String getCompany() {
			return company;
		}

		public String getDescription() {
			return description;
		}

		/** when the ticker stopped trading, or null */
		public Date getEnd() {
			return end;
		}

		public String getExchange() {
			return exchange;
		}

		public String getHtmlLabel() {
			return "<b>" + symbol + "</b> " + company;
		}

		public String getId() {
			return id;
		}

		@Override
		public String getLabel() {
			return symbol;
		}

		@Override
		public String getName() {
			return symbol;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public String getSymbol() {
			return symbol;
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		public boolean isDelisted() {
			// Delisted only once the end date is strictly before today, so a ticker is not
			// delisted on its last day.
			return end != null && end.before(DateUtil.getPureDate());
		}

		/** whether it is the current holder of its symbol */
		public boolean isPrimary() {
			// Compares instances. It holds only for the Ticker objects the service built in init,
			// and it triggers loading.
			return TickerService.get().getTickerBySymbol(symbol) == this;
		}

		@Override
		public String toHandle() {
			return symbol + " (" + company + ")";
		}

		@Override
		public String toString() {
			// The id, not the symbol, so two listings of one symbol print differently.
			return id;
		}
	}
}
