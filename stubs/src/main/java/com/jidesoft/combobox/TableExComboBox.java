// Stand-in for JIDE's commercial com.jidesoft.combobox.TableExComboBox: a combo box whose choices are the rows of
// a table model (the value of a row is its first column) and whose popup shows that table.
package com.jidesoft.combobox;

import java.awt.BorderLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public class TableExComboBox extends ExComboBox {
	private final TableModel tableModel;

	public TableExComboBox(TableModel tableModel) {
		this.tableModel = tableModel;
		Object[] values = new Object[tableModel.getRowCount()];
		for (int r = 0; r < values.length; r++)
			values[r] = tableModel.getValueAt(r, 0);
		setModel(new DefaultComboBoxModel<>(values));
	}

	public TableModel getTableModel() {
		return tableModel;
	}

	@Override
	public PopupPanel createPopupComponent() {
		final PopupPanel panel = new PopupPanel();
		final JTable table = new JTable(tableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			if (!e.getValueIsAdjusting() && row >= 0)
				panel.setSelectedObject(tableModel.getValueAt(table.convertRowIndexToModel(row), 0));
		});
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.setDefaultFocusComponent(table);
		return panel;
	}
}
