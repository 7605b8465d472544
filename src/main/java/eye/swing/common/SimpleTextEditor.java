/*
 * Base for one-line text editors: configureInput keeps the vodel's edit text in initValue, fills
 * the field with it and selects all of it so typing replaces it.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.vodel.FieldVodel;

import javax.swing.JTextField;

public abstract class SimpleTextEditor<V extends FieldVodel> extends FieldEditor<V, JTextField> {
	protected String initValue;

	public SimpleTextEditor() {
		super(new JTextField());
	}

	@Override	
	public void showContextMenu() {}

	@Override	
	protected void configureInput() {
		initValue = vodel.formatValueForEdit();
		input.setText(initValue);
		input.selectAll();
	};
}
