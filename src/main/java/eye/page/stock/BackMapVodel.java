package eye.page.stock;

import eye.client.service.stock.TickerTableModel;
import eye.swing.common.table.RowFilterTable;
import eye.transfer.EyeTable;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.common.graph.TimeChartVodel;

import java.util.Date;

/**
 * represents table of trade data, graphable
 * 
 */
public class BackMapVodel extends TickerMapVodel {

	/**
	 * Rebuilt by createModel for each new table. Its begin/end hold the chart range in epoch
	 * milliseconds.
	 */
	private BackMapFilter rowFilter;
	private final BacktestVodel master;

	public BackMapVodel(String name, BacktestVodel master) {
		super(name, "backBadScore", "backGoodScore");
		this.master = master;
	}

	/**
	 * check time on graph; see if it has changed compared to the table; if so,
	 * filter the table by new date range and return true
	 * 
	 * @return true if the filter range changed
	 */
	public boolean checkForTimeAdjust() {
		TimeChartVodel chart = master.chart;
		if (chart.range.getBeginDate() == null || getSource().getTable() == null)
			return false;
		Date begin = chart.range.getBeginDate();
		Date end = chart.range.getEndDate();
		// The filter starts with begin 0, so the first check with a chart date always counts as a
		// change.
		boolean beginDifferent = rowFilter.begin != begin.getTime();
		boolean endDifferent = rowFilter.end != end.getTime();
		// The far-future end means the table is left open to new trades. While the chart still
		// sits at the data end, a moved end date is not a change.
		if (endDifferent && rowFilter.end == DateUtil.YEAR_THREE_THOUSAND
				&& chart.range.isAtDataEnd()) {
			// check for range == data end and table auto-adjusting to updates;
			// if
			// so,
			// don't update range
			endDifferent = false;
		}
		if (beginDifferent || endDifferent) {
			rowFilter.begin = begin.getTime();
			rowFilter.end = end.getTime();
			// if we're graphed at the end date, adjust the "end" of our table
			// to be way out in the future, so we always get "new" stuff
			if (chart.range.isAtDataEnd())
				rowFilter.end = DateUtil.YEAR_THREE_THOUSAND;
			return true;
		}
		return false;
	}

	@Override
	public void configureNames() {
		sortBy.setLocal(true);
		sortByMax.setLocal(true);
		sizeCol.setLocal(true);
		sortByList.setLocal(true);
	}

	public Date getBeginDate() {
		return master.chart.range.getBeginDate();
	}

	public Date getEndDate() {
		return master.chart.range.getEndDate();
	}

	@Override
	public boolean isPrimary() {
		return false;
	}

	@Override
	public void updateData() {
		// The filter range is synced before the refresh, so the reloaded rows use the current
		// chart range.
		checkForTimeAdjust();
		super.updateData();
	}

	@Override
	protected EyeTableModel createModel(EyeTable data) {
		// The filter is built from the same table so its column indexes match the rows it tests.
		rowFilter = new BackMapFilter(data);
		return new TickerTableModel(data, this, rowFilter);
	}

	public final class BackMapFilter extends RowFilterTable.RowFilter {

		public long begin;
		public long end;
		public int beginCol;
		public int endCol;

		public BackMapFilter(EyeTable model) {
			beginCol = model.findColumn("Start_Date");
			endCol = model.findColumn("End_Date");
		}

		/**
		 * Returns true to drop a row. With begin 100 and end 200, a trade 50..120 is kept and
		 * 210..300 is dropped.
		 */
		@Override
		public boolean isValueFiltered(Object[] row) {
			// A begin of 0 means no range has been set, so every row is kept.
			if (begin == 0)
				return false;
			// a trade is kept when it overlaps the graph range
			return (!((Long) row[beginCol] <= end && (Long) row[endCol] >= begin));
		}
	}
}
