/*
 * Edits a StringVodel in a one-line field sized to the current text, and writes the raw field text
 * back on finish.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.swing.Sizes;
import eye.vodel.common.StringVodel;

import java.awt.Dimension;

import javax.swing.JTextField;

public class StringEditor<GTextVodel extends StringVodel> extends FieldEditor<GTextVodel, JTextField> {

	public StringEditor() {
		super(new JTextField());
	}

	@Override
	protected void configureInput() {
		String value = vodel.formatValueForEdit();
		
		if (value != null) {
			input.setColumns(value.length()+1);
			// Minimum width is about seven pixels per character but never below Sizes.scale(50); a
			// 10-character value gives max(Sizes.scale(50), 70).
			input.setMinimumSize(
					new Dimension(Math.max(Sizes.scale(50), 7*value.length()), 
						Sizes.scale(20)));
		}
		
		if (vodel.getValue() == null) {
			input.setText("");
		}
		else {
			input.setText(value);
			input.selectAll();
		}
	}
	@Override
	protected void doFinish() {
		vodel.setValue(input.getText(), true);
	}

}
