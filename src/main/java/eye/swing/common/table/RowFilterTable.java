/*
 * Keeps only the rows of a source table that a pluggable filter accepts, and lets the filter
 * rewrite each kept row. applyFilter rebuilds this table's rows from the source, so the rows
 * reflect the filter only after it runs. Lookups go straight to the source, and removals change
 * the source and then refilter.
 */
package eye.swing.common.table;

import eye.transfer.EyeTable;

import java.util.ArrayList;

/**
 * An eye table that filters rows based on field values.
 */
 public final class RowFilterTable extends EyeTable {

	public EyeTable source;
	 RowFilter rowFilter;

	public RowFilterTable(EyeTable source, RowFilter rowFilter) {
		this.rowFilter = rowFilter;
		this.source = source;
		source.mergeInto(this);

		rowFilter.init(source);
	}

	public void applyFilter() {

		ArrayList<Object[]> rowAccum = new ArrayList();

		for (Object[] row : source.getRows()) {

			if (!rowFilter.isValueFiltered(row)) {

				// The filter reads the current row through these shared fields, so they must be
				// set before customizeRow is called; a null result from customizeRow drops the
				// row.
				rowFilter.row = row;
				rowFilter.source = source;
				row = rowFilter.customizeRow();

				if (row != null) {
					rowAccum.add(row);
				}
			}
		}

		setRows(rowAccum);
		config(() -> toHandle() + " has filter selected " + " " + rowAccum.size() + " rows of "
				+ source.getRowCount() + " original rows");
	}

	@Override
	public EyeTable copy() {
		EyeTable newTable = source.copy();
		// The same filter object is passed on, so the constructor's init call rebinds it to the
		// copied source.
		RowFilterTable filter = new RowFilterTable(newTable, rowFilter);
		filter.applyFilter();
		return filter;
	}

	@Override
	public Object[] getRowById(Object key) {
		return source.getRowById(key);
	}

	@Override
	public void removeRowById(Object rowId, boolean isFiltered) {
		source.removeRowById(rowId, isFiltered);
		applyFilter();
	}

	public static class RowFilter {
		public EyeTable source;
		public Object[] row;

		public Object[] customizeRow() {
			return row;
		}

		public void init(EyeTable table) {

		}

		public boolean isValueFiltered(Object[] row) {
			return false;
		}

		/**
		 * Finds the column by name in source and casts its value unchecked to whatever type the
		 * caller expects, so a wrong type fails at the caller; it reads the shared row field,
		 * which holds the current row only during customizeRow.
		 */
		protected <X> X get(String col) {
			return (X) row[source.findColumn(col)];
		}
	}

}
