// Stand-in for JIDE's commercial com.jidesoft.combobox.ComboBoxModelWrapperUtils: finds, inside the models that
// wrap other models, the one of a given class.
package com.jidesoft.combobox;

import javax.swing.ComboBoxModel;

public class ComboBoxModelWrapperUtils {
	/** The model itself or the first model it wraps that is of the class; the innermost model if none is. */
	public static ComboBoxModel getActualComboBoxModel(ComboBoxModel model, Class<?> type) {
		while (!type.isInstance(model) && model instanceof FilterableComboBoxModel)
			model = ((FilterableComboBoxModel) model).getActualModel();
		return model;
	}
}
