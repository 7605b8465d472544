// Stand-in for JIDE's commercial com.jidesoft.grid.SortableTable: a table whose rows sort by a click on a
// column header.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class SortableTable extends JTable {
	public SortableTable() {
		setAutoCreateRowSorter(true);
	}

	public SortableTable(TableModel model) {
		super(model);
		setAutoCreateRowSorter(true);
	}
}
