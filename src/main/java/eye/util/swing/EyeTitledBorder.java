/*
 * Creates titled borders whose line, title color and title font are set in one constructor call.
 * The text-only form uses the label color for both line and title, with the block font. The other
 * forms take a given border, or a line color and thickness. The font-taking forms chain to simpler
 * constructors and then override the font or color.
 */
package eye.util.swing;

import com.jidesoft.swing.JideTitledBorder;

import eye.swing.ColorService;
import eye.swing.Styles;

import java.awt.Color;
import java.awt.Font;

import javax.swing.border.Border;
import javax.swing.border.LineBorder;

// simplifies border setup.

@SuppressWarnings("serial")
public class EyeTitledBorder extends JideTitledBorder {

	

	public EyeTitledBorder(String text) {
		super(new LineBorder(ColorService.label), text);
		setTitleColor(ColorService.label);
		setTitleFont(Styles.Fonts.block);
	}

	public EyeTitledBorder(String text, Border border, Color color ) {
		super(border, text);
		setTitleColor(color);
	}

	public EyeTitledBorder(String text, Border border, Font labelText, Color color ) {
		this( text, border, color);
		setTitleFont( labelText);
	}	
	public EyeTitledBorder(String text, Color color, int thickness) {
		super(new LineBorder( color, thickness), text);
		setTitleColor(color);
	}	
	
	public EyeTitledBorder(String text, Font font) {
		this( text);
		setTitleFont( font);
	}

	public EyeTitledBorder(String text, Font font, Color color) {
		this( text, font);
		setTitleColor( color);
	}
	
}
