// Stand-in for JIDE's commercial com.jidesoft.grid.IFilterableTableModel: a table model that shows the rows of
// another model that its filters let through.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.table.TableModel;

public interface IFilterableTableModel extends TableModel {
	/** Adds a filter; a row passes it when the value of at least one of the columns (all if null) is not filtered. */
	void addFilter(int[] columns, Filter filter);

	void removeFilter(Filter filter);

	boolean hasFilter();

	boolean isFiltersApplied();

	void setFiltersApplied(boolean applied);

	/** Row of the underlying model shown at the given row. */
	int getActualRowAt(int row);
}
