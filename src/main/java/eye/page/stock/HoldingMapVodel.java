package eye.page.stock;

import eye.client.service.stock.TickerTableModel;
import eye.service.stock.PositionService;
import eye.service.stock.TickerTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;

import java.util.Collection;

/**
 * Watchlist tree for holdings, read-only, sorted by watchlist label.
 */
public class HoldingMapVodel extends WatchMapVodel {
	public static final String WATCHLIST_LABEL = "Watchlist_Label";
	public static final String IMPORT_LABEL = "Brokerage positions";

	private int labelCol;

	public HoldingMapVodel() {
		super("tickers");
		returnCol = "score";
		nameCol = "Ticker";
		setReadOnly(true);
	}

	@Override
	public void setTable(EyeTable table) {
		// Looked up before super.setTable, so labelCol is already set for anything the parent does
		// with the new table.
		labelCol = table.findColumn(WATCHLIST_LABEL);
		super.setTable(table);
	}

	@Override
	public void useDefaultSort() {
		setSortBy(WATCHLIST_LABEL);
	}

	/**
	 * Filters out all positions watchlists, and combines a position with any other watchlists it's in into a single position.
	 */
	@Override
	protected EyeTableModel createModel(EyeTable data) {
		return new TickerTableModel(data, this, new HoldingFilter());
	}

	/**
	 * Filters all position watchlists,
	 * but lists items that are only on a position watchlist once, with label {@link #IMPORT_LABEL}.
	 */
	public class HoldingFilter extends WatchFilter {
		TickerTable table;

		public HoldingFilter() {
			super();
		}

		@Override
		public Object[] customizeRow() {
			switch (filter.getValue()) {
				case POSITIONS:
					// In POSITIONS mode only rows from position watchlists pass, unchanged.
					if (!isPositionWatchlist(row)) { return null; }
					return row;
				default:
			}
			// Any other mode: a position row is dropped if its ticker is also on a non-position
			// watchlist; otherwise it is shown once under IMPORT_LABEL.
			if (isPositionWatchlist(row)) {
				String id = (String) row[0];
				Collection<Object[]> list = table.getByTicker(id);
				if (list.size() > 1) {
					// there's more than just the position list, see if there is a side list:
					boolean isInReal = false;
					for (Object[] item : list) {
						String label = (String) item[labelCol];
						isInReal = isInReal || !PositionService.isPositionWatchlist(label);
					}
					if (isInReal) {
						return null; // don't display items that are in a real watchlist
					}
				}
				// Copied so the relabel does not touch the row stored in the table.
				row = (Object[]) row.clone();
				row[labelCol] = IMPORT_LABEL; // item exclusive to the position watchlist gets the import label
			}
			return row;
		}

		@Override
		public void init(EyeTable table) {
			// Must run before customizeRow, which reads table. Assumes the table is a TickerTable.
			this.table = (TickerTable) table;
		}

		protected final boolean isPositionWatchlist(Object[] row) {
			String label = (String) row[labelCol];
			boolean result = PositionService.isPositionWatchlist(label);
			return result;
		}
	}

}
