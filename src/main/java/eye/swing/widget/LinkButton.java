/*
 * A JIDE button styled as a hyperlink that runs a Runnable or ActionListener when clicked.
 * setRunnable wraps the Runnable in an action listener that catches every Throwable and passes it
 * to the rendering service's report. The label constructors set the hyperlink style, font and
 * padding; the other constructors build on the label one and switch to the hyperlink colour.
 */
package eye.swing.widget;

import com.jidesoft.swing.JideButton;

import eye.swing.ColorService;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.border.EmptyBorder;

public class LinkButton extends JideButton {
	
	/**
	 * This constructor sets no text or hyperlink style, only the colour, padding and action.
	 */
	public LinkButton(final Runnable click) {
			setForeground(ColorService.hyperlink);
			setRunnable(click);
			setBorder(new EmptyBorder(2, 3, 2, 3));
	}

	public LinkButton(String label) {
		setButtonStyle(JideButton.HYPERLINK_STYLE);
		setFont(Styles.Fonts.hyperlink);
		setForeground(ColorService.action);
		setText(label);
		setOpaque(false);
		setBorder(new EmptyBorder(2, 3, 2, 3));
	}

	public LinkButton(String label, final ActionListener listener) {
		this(label);
		setForeground(ColorService.hyperlink);
		addActionListener(listener);
	}
	
	public LinkButton(String label, final Runnable click) {
		this(label);
		setForeground(ColorService.hyperlink);
		setRunnable(click);
	}
	
	public void setRunnable(final Runnable click) {
		// Each call adds another listener, so calling it twice runs both runnables on a click.
		addActionListener((ActionEvent e)-> {
			try {
				click.run();
			} catch (Throwable e1) {
				SwingRenderingService.get().report(e1);
			}
		});
	}

}
