/*
 * Edits a NumberVodel in a text field whose document accepts only inserts made of digits, minus
 * signs, commas, dots and the letters m, k and b. Commas are stripped before the text goes to
 * populate.
 */
package eye.swing.common;

import eye.swing.FieldEditor;
import eye.vodel.common.NumberVodel;

import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TextNumberEditor extends FieldEditor<NumberVodel, JTextField> {

	private static Pattern numberPart = Pattern.compile("(-|[,]|[0-9]|[.]|[m]|[k]|[b])*");
	public TextNumberEditor() {
		setInput(createTextBox());
	}

	private static JTextField createTextBox() {
		JTextField field = new JTextField();
		PlainDocument doc = new PlainDocument() {
			@Override
			public void insertString(int offs, String text, AttributeSet attributes)
					throws BadLocationException {
				// Each insert is checked as a whole, so a paste containing one bad character is
				// dropped entirely; "1.5m" passes and "1.5x" does not.
				boolean good = numberPart.matcher(text).matches();
				if (good) {
					super.insertString(offs, text, attributes);
				}
			}
		};
		field.setDocument(doc);
		return field;
	}

	@Override
	protected void configureInput() {
		String value = vodel.formatValueForEdit();
		if (value != null) {
			input.setText(value);
			input.setColumns(value.length() + 1);
			input.selectAll();
		} else {
			input.setText(null);
		}
	}

	@Override
	protected void doFinish() {
		String text = input.getText();
		// Strips thousands separators, so "1,250" reaches populate as "1250".
		text = text.replace(",", "");
		vodel.populate(text, true);
	}
}
