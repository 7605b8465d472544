/*
 * Ticker table for a watchlist, with an as-of-date box and a WatchFilterVodel as children. Each
 * table model built by createModel carries a WatchFilter that reads the combo's current value. A
 * value change in the combo calls applyFilter on the model, so rows are re-tested against the new
 * choice. Static and instance helpers supply reason labels, empty-table text and single-row edits.
 */
package eye.page.stock;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.TickerTableModel;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.vodel.common.DateBoxVodel;
import eye.vodel.common.DateVodel;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;

public class WatchMapVodel extends TickerMapVodel {

	public DateVodel asOf;

	public WatchFilterVodel filter;
	
	public WatchMapVodel(String name) {
		super(name);		
		returnCol = "score";
		nameCol = "Ticker";
		// Registered under "as-of-date", the key that WatchlistPage and WatchlistDataService look
		// up through Env.
		asOf = add(new DateBoxVodel("as-of-date", null));
		filter = add(new WatchFilterVodel());
		filter.addValueChangeHandler(e->{
			// apply filter
			TickerTableModel model = getSource();
			model.applyFilter();
		});
		setReadOnly(true);
	}

	public static String getReason(String key) {
		// Interning lets == compare the key against the literals by content.
		key = key.intern();
		if (key == "infilters") {
			return "Included in all filters";
		}
		if (key == "blacklist")
			return "Blacklisted stock";

		// A numeric id is resolved through the loaded reference nodes. A key that matches nothing
		// is returned as is, so "infilters" gives "Included in all filters", while any other plain
		// key passes through unchanged.
		if (NavService.get().isReady() && EyeData.isId(key)) {
			LoadTreeVodel.LoadNode node = NavService.get().refs.get(Long.parseLong(key));
			if (node == null) {
				return "Unknown Filter (you probably need to reload";
			}
			return node.getName();
		}

		return key;
	}

	public String getNoResultsText() {
		WatchFilterVodel.Filter filtered = filter.getValue();
		// SHOW_ALL falls through to the default text.
		switch (filtered) {
		case SHOW_BUY:
			return "You have no buy suggestions";
		case SHOW_SELL:
			return "You have no sell suggestions";
		case HOLDINGS:
			return "You hold no securities";
		case POSITIONS:
			return "You have no imported positions</h2> <i> Positions are securities that have been imported from your brokerage";
		default:
			return "You have no securities. ";
		}
	}

	/**
	 * Marks the row as held, resets its score to 0.0 and records today's date, in milliseconds, as
	 * the point the score is counted from.
	 */
	public void registerBuy(Object rowId) {
		updateById(rowId, "action", Signal.hold.name());
		updateById(rowId, "score", 0.0d);
		updateById(rowId, "score_from", DateUtil.getPureDate().getTime());
	}

	public void removeById(Object rowId, boolean applyFilterIfNeeded) {
		config(() -> "Remove row " + rowId);
		// The removal is applied to a copy, which is then installed with setTable. The source
		// table is never edited in place, and the DATA refresh redraws the view from the new
		// table.
		EyeTable raw = getSource().getTable();
		EyeTable newTable = raw.copy();
		newTable.removeRowById(rowId, applyFilterIfNeeded);
		setTable(newTable);
		refresh(VodelRefreshEvent.DATA);
	}

	@Override
	protected EyeTableModel createModel(EyeTable data) {
		// Each model gets its own WatchFilter, which reads this vodel's filter value whenever a
		// row is tested.
		return new TickerTableModel(data, this, new WatchFilter());
	}

	@Override
	protected String getReturnToolTipText() {
		return "<br> By default, return is the % change in <h4>opening price over the last month</h4> OR <h4>since bought, if bought in last month</h4>";
	}

	/**
	 * Returns true for rows the selected filter hides.
	 */
	public class WatchFilter extends RowFilterTable.RowFilter {
		/**
		 * -1 means not looked up yet. The "action" column index is found on first use and cached.
		 */
		int actionCol = -1;
		PositionService posService;

		@Override
		public boolean isValueFiltered(Object[] value) {
			// Checked first, so SHOW_ALL never needs the action column.
			if (filter.getValue() == WatchFilterVodel.Filter.SHOW_ALL) {
				return false;
			}
			if (actionCol == -1) {
				actionCol = getSource().findColumn("action");
			}
			String signalText = (String) value[actionCol];
			Signal signal = Signal.parse(signalText);
			// With SHOW_BUY, a row stays only if its parsed signal is an entry. SHOW_SELL keeps
			// exits and HOLDINGS keeps held rows.
			switch (filter.getValue()) {

			case SHOW_BUY:
				return !signal.isEnter();
			case SHOW_SELL:
				return !signal.isExit();

			case HOLDINGS:
				return !signal.isHeld();

			case POSITIONS:
				// The position service is fetched lazily, on the first POSITIONS test only.
				if (posService == null) {
					posService = ClientPositionService.get();
				}
				// the first column holds the ticker id
				String tickerId = (String) value[0];
				boolean isNotPos = posService.getPosition(tickerId) == null;
				return isNotPos;
			default:
				// Any Filter value without its own case is reported as unsupported.
				throw ExceptionUtil.throwUnsupported(filter.getValue());

			}
		}
	}
}
