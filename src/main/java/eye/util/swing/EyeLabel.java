package eye.util.swing;

import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * JLabel with setters that return this, so color, font and text can be chained.
 */
@SuppressWarnings("serial")
public class EyeLabel extends JLabel {

	public EyeLabel() {
	}

	public EyeLabel(String text) {
		 super(text);
	}

	public EyeLabel(String text, Font font) {
		super(text);
		this.setFont( font);
	}

	public EyeLabel color(Color white) {
		this.setForeground( white);
		return this;
	}

	public EyeLabel font(Font s) {
		setFont( s);
		return this;
	}

	public EyeLabel text(String text) {
		try {
			// Catching Throwable here keeps setText errors from reaching the caller; they are
			// reported to admins.
			setText( text);
		} catch (Throwable e) {
			// report instead of failing, so a failure in one field does not
			// prevent others from being shown
			Env.adminReport(text+ " caused", e);
		}
		return this;
	}	
	
	

}
