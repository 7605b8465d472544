// Stand-in for JIDE's commercial com.jidesoft.grid.QuickTableFilterField: a search field whose text filters a
// table model: the displayed model keeps the rows where one of the searched columns contains the text
// (ignoring case), the values turned to text by jide-oss's ObjectConverterManager when that is enabled.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;

public class QuickTableFilterField extends JPanel {
	private final JTextField textField = new JTextField(15);
	private IFilterableTableModel displayTableModel;
	private int[] columns;
	private Filter textFilter;
	private boolean objectConverterManagerEnabled;

	public QuickTableFilterField() {
		super(new BorderLayout());
		add(textField, BorderLayout.CENTER);
		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				applyFilter();
			}

			public void removeUpdate(DocumentEvent e) {
				applyFilter();
			}

			public void changedUpdate(DocumentEvent e) {
				applyFilter();
			}
		});
	}

	public QuickTableFilterField(TableModel tableModel, int[] columns) {
		this();
		this.columns = columns;
		setTableModel(tableModel);
	}

	public void setTableModel(TableModel tableModel) {
		displayTableModel = createFilterableTableModel(tableModel);
		textFilter = null;
		applyFilter();
	}

	protected IFilterableTableModel createFilterableTableModel(TableModel model) {
		return new FilterableTableModel(model);
	}

	/** The filtered model, to show in a table. */
	public IFilterableTableModel getDisplayTableModel() {
		return displayTableModel;
	}

	public JTextField getTextField() {
		return textField;
	}

	public boolean isObjectConverterManagerEnabled() {
		return objectConverterManagerEnabled;
	}

	public void setObjectConverterManagerEnabled(boolean enabled) {
		objectConverterManagerEnabled = enabled;
		applyFilter();
	}

	private void applyFilter() {
		if (displayTableModel == null)
			return;
		if (textFilter != null)
			displayTableModel.removeFilter(textFilter);
		final String text = textField.getText().trim().toLowerCase();
		textFilter = null;
		if (!text.isEmpty()) {
			textFilter = value -> {
				String s = objectConverterManagerEnabled ? ObjectConverterManager.toString(value) : String.valueOf(value);
				return s == null || !s.toLowerCase().contains(text);
			};
			displayTableModel.addFilter(columns, textFilter);
		}
	}
}
