/*
 * Builds ticker-map table models by wrapping a raw table once in a TickerTable, running the sort
 * and position processing on it, and optionally filtering it through a RowFilterTable. updateSort
 * re-sorts the underlying TickerTable, then reapplies any filter and notifies listeners.
 */
package eye.client.service.stock;

import eye.page.stock.HasWatchMapPage;
import eye.service.stock.PositionService;
import eye.service.stock.TickerTable;
import eye.swing.common.table.RowFilterTable;
import eye.swing.common.table.RowFilterTable.RowFilter;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

public final class TickerTableModel extends EyeTableModel {

	public TickerMapVodel owner;

	public TickerTableModel(EyeTable table, TickerMapVodel owner,
			RowFilter filter) {
		super(createWrapper(table, owner, filter));
		this.owner = owner;
	}

	private static boolean computeHasPositions(TickerMapVodel owner) {
		// Positions show only on a watch-map page that has positions, and only for that page's own
		// ticker map.
		if (Env.getPage() instanceof HasWatchMapPage
				&& PositionService.get().hasPositions()) {
			HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
			return owner == page.tickers;
		}

		return false;
	}

	// only sort the outer table
	private static EyeTable createWrapper(EyeTable table,
			TickerMapVodel owner, RowFilter filter) {

		// Tables that are already wrapped are used as they are, so they are not sorted or
		// processed again.
		if (table instanceof RowFilterTable || table instanceof TickerTable) {
			return table;
		}
		boolean hasPositions = computeHasPositions(owner);

		TickerTable ticker = new TickerTable(table, hasPositions);

		if (ticker.getRowCount() > 1) {
			TickerSorterService.get().updateSort(ticker, owner);
		}

		if (ticker.hasPositions && ticker.getRowCount() > 0) {
			PositionService.get().process(ticker);
		}

		if (filter != null) {
			RowFilterTable filtered = new RowFilterTable(ticker, filter);
			filtered.applyFilter();
			return filtered;
		}

		return ticker;
	}

	public void applyFilter() {
		// Valid only when the model wraps a RowFilterTable; otherwise the cast throws.
		RowFilterTable table = (RowFilterTable) this.table;
		assert table instanceof RowFilterTable;
		table.applyFilter();
		fireTableDataChanged();
	}

	@Override
	public int getCharsInColumnEstimate(String id) {
		id = id.intern();
		switch (id) {
		case "Company":
			return 30;
		case "Sector":
			return 22;
		case "Industry":
			return 40;
		case "Description":
			return 80;
		case "Country":
			return 15;
		default:
			return super.getCharsInColumnEstimate(id);
		}
	}

	public TickerTable getTickerTable() {
		// Unwraps the filter layer to reach the TickerTable that sorting reorders.
		if (table instanceof RowFilterTable) {
			RowFilterTable table = (RowFilterTable) this.table;
			return (TickerTable) table.source;
		} else {
			return (TickerTable) this.table;
		}
	}

	public void updateSort() {
		TickerTable ticker = getTickerTable();
		assert ticker == owner.getSource().getTickerTable();
		TickerSorterService.get().updateSort(ticker, owner);
		
		// Sorting reorders the source, so the filtered view is rebuilt and listeners are told.
		if (table instanceof RowFilterTable) {
			applyFilter();
		}
	}

}
