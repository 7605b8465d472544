// Stand-in for JIDE's commercial com.jidesoft.combobox.FilterableComboBoxModel: wraps a combo box model and lists
// only the elements its filters let through, following the changes of the wrapped model.
package com.jidesoft.combobox;

import com.jidesoft.filter.Filter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FilterableComboBoxModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
	private final ComboBoxModel<?> actual;
	private final List<Filter> filters = new ArrayList<>();
	private final List<Object> shown = new ArrayList<>();
	private boolean filtersApplied = true;

	public FilterableComboBoxModel(ComboBoxModel<?> actual) {
		this.actual = actual;
		actual.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				refilter();
			}

			public void intervalRemoved(ListDataEvent e) {
				refilter();
			}

			public void contentsChanged(ListDataEvent e) {
				refilter();
			}
		});
		refilter();
	}

	public ComboBoxModel<?> getActualModel() {
		return actual;
	}

	public void addFilter(Filter filter) {
		filters.add(filter);
		refilter();
	}

	public void removeFilter(Filter filter) {
		if (filters.remove(filter))
			refilter();
	}

	public Filter[] getFilters() {
		return filters.toArray(new Filter[0]);
	}

	public boolean isFiltersApplied() {
		return filtersApplied;
	}

	public void setFiltersApplied(boolean applied) {
		filtersApplied = applied;
		refilter();
	}

	private void refilter() {
		shown.clear();
		elements:
		for (int i = 0; i < actual.getSize(); i++) {
			Object element = actual.getElementAt(i);
			if (filtersApplied)
				for (Filter f : filters)
					if (f.isValueFiltered(element))
						continue elements;
			shown.add(element);
		}
		fireContentsChanged(this, -1, -1);
	}

	public int getSize() {
		return shown.size();
	}

	public Object getElementAt(int index) {
		return shown.get(index);
	}

	public Object getSelectedItem() {
		return actual.getSelectedItem();
	}

	public void setSelectedItem(Object item) {
		actual.setSelectedItem(item);
	}
}
