// Stand-in for JIDE's commercial com.jidesoft.grid.FilterableTableModel: wraps a table model and shows only the
// rows its filters let through, following the changes of the wrapped model.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public class FilterableTableModel extends AbstractTableModel implements IFilterableTableModel {
	private final TableModel actual;
	private final Map<Filter, int[]> filters = new LinkedHashMap<>();
	/**
	 * Filters apply as soon as they are added, because this starts true and every change refilters
	 * at once, whereas JIDE takes filters into account only after setFiltersApplied(true) is
	 * called.
	 */
	private boolean filtersApplied = true;
	private int[] rows = new int[0];

	public FilterableTableModel(TableModel actual) {
		this.actual = actual;
		actual.addTableModelListener(e -> {
			if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
				fireTableStructureChanged();
			refilter();
		});
		refilter();
	}

	public TableModel getActualModel() {
		return actual;
	}

	public void addFilter(int[] columns, Filter filter) {
		filters.put(filter, columns);
		refilter();
	}

	public void removeFilter(Filter filter) {
		if (filters.remove(filter) != null)
			refilter();
	}

	public boolean hasFilter() {
		return !filters.isEmpty();
	}

	public boolean isFiltersApplied() {
		return filtersApplied;
	}

	public void setFiltersApplied(boolean applied) {
		filtersApplied = applied;
		refilter();
	}

	public int getActualRowAt(int row) {
		return rows[row];
	}

	private boolean passes(int row, Filter filter, int[] columns) {
		if (columns == null) {
			for (int c = 0; c < actual.getColumnCount(); c++)
				if (!filter.isValueFiltered(actual.getValueAt(row, c)))
					return true;
			return false;
		}
		for (int c : columns)
			if (!filter.isValueFiltered(actual.getValueAt(row, c)))
				return true;
		return false;
	}

	private void refilter() {
		List<Integer> kept = new ArrayList<>();
		rows:
		for (int r = 0; r < actual.getRowCount(); r++) {
			if (filtersApplied)
				for (Map.Entry<Filter, int[]> f : filters.entrySet())
					if (!passes(r, f.getKey(), f.getValue()))
						continue rows;
			kept.add(r);
		}
		rows = kept.stream().mapToInt(Integer::intValue).toArray();
		fireTableDataChanged();
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return actual.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return actual.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return actual.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return actual.getValueAt(rows[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return actual.isCellEditable(rows[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		actual.setValueAt(value, rows[row], column);
	}
}
