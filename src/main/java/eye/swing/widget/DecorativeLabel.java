/*
 * A centred, non-focusable label in the decorative colour and font. One constructor binds it to a
 * string field model: the label starts with the model's label text and then shows the model's
 * value on every change. toString returns the displayed text.
 */
package eye.swing.widget;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.vodel.FieldVodel;

import java.awt.Font;

import javax.swing.JLabel;

public class DecorativeLabel extends JLabel {
	
	public DecorativeLabel() {
		this(Styles.Fonts.decorative);
	}
	
	public DecorativeLabel(final FieldVodel<String> vodel, Font style) {
		this(vodel.getLabel(), style);
		// After the first change the text follows the field's value instead of its label.
		vodel.addValueChangeHandler(e ->setText(vodel.getValue()));
	}

	public DecorativeLabel(Font font) {
		setForeground(ColorService.decorative);
		setFont(font);
		setFocusable(false);
		setHorizontalAlignment(CENTER);
	}
	
	public DecorativeLabel(String label) {
		this();
		setText(label);
	}
	
	public DecorativeLabel(String label, Font style) {
		this(style);
		setText(label);
	}
	
	@Override
	public String toString() {
		return	getText();
	}
	
}
