// Stand-in for JIDE's commercial com.jidesoft.tree.QuickTreeFilterField: a search field whose text filters a tree
// model; the displayed model keeps the leaves whose text contains the typed text (ignoring case) and their ancestors.
package com.jidesoft.tree;

import com.jidesoft.filter.Filter;
import com.jidesoft.swing.LabeledTextField;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeModel;

public class QuickTreeFilterField extends LabeledTextField {
	private final FilterableTreeModel displayTreeModel;
	private Filter textFilter;

	public QuickTreeFilterField(TreeModel treeModel) {
		displayTreeModel = new FilterableTreeModel(treeModel);
		getTextField().getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				applyFilter(getText());
			}

			public void removeUpdate(DocumentEvent e) {
				applyFilter(getText());
			}

			public void changedUpdate(DocumentEvent e) {
				applyFilter(getText());
			}
		});
	}

	public TreeModel getTreeModel() {
		return displayTreeModel.getActualModel();
	}

	/** filters another model with the present text; the displayed model stays */
	public void setTreeModel(TreeModel treeModel) {
		displayTreeModel.setActualModel(treeModel);
		applyFilter(getText());
	}

	/** The filtered model, to show in a tree. */
	public FilterableTreeModel getDisplayTreeModel() {
		return displayTreeModel;
	}

	/** replaces the filter of the previous text by the one for this text (none when blank) */
	protected void applyFilter(String text) {
		Filter old = textFilter;
		textFilter = text == null || text.trim().isEmpty() ? null : createFilter(text.trim());
		displayTreeModel.replaceFilter(old, textFilter);
	}

	/** The filter for the typed text: filters out the values whose text does not contain it. */
	protected Filter createFilter(String text) {
		final String lower = text.toLowerCase();
		return value -> value == null || !value.toString().toLowerCase().contains(lower);
	}
}
