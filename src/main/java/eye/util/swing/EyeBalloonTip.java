package eye.util.swing;

import eye.swing.ColorService;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;

import java.awt.Color;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * 
 * Eye-specific bubble help
 *
 */


@SuppressWarnings("serial")
public  class EyeBalloonTip extends AbstractBalloonTip {

	/**
	 * Set on the first doBegin, so init runs once per instance.
	 */
	private boolean inited;
	public EyePanel root;

	
	public EyeBalloonTip() {
	}
	
	public EyeBalloonTip( EyePanel panel) {
		super(panel);
		
	}
	
	
	
	/**
	 * Hook run once, just before the first show.
	 */
	public void init() {
		
	}
	
	/**
	 * Unlike the base class, a hidden anchor is only logged at config level, and the current tip
	 * is left in place.
	 */
	public void show(final JComponent component, final int x, final int y) {
		if ( component.isShowing() ) {
			doBegin();
			super.show(component, x, y);
		} else {
			Log.config(component + " is not visible, so not showing popup", "control.flow");
		}
	}
	
	
	public void show(JComponent anchor, Point mousePosition) {
		show( anchor, mousePosition.x, mousePosition.y);
	}
	
	
	
	/**
	 * pop up w/ message
	 * 
	 * @param message
	 * @param maxWidth
	 *            -- width of message in UI
	 * @param anchor
	 */
	public void show(String message, double maxWidth, JComponent anchor) {
		
		panel.removeAll(); // for reuse		
		panel.setBackground(ColorService.alertBackground);
		setBackground(ColorService.alertBackground);
		message =  Sizes.addSizesToHtml(message, (int) maxWidth);
		JLabel label = new JLabel(message);
		panel.add(label);
		panel.validate();

		show(anchor);
		
		
		
		
	}
	
	
	
	/**
	 * pop up w/ message
	 * 
	 * @param message
	 * @param anchor
	 */
	public void show( String message, JComponent anchor) {
		
		panel.removeAll(); // for reuse		
		panel.setBackground(ColorService.alertBackground);
		setBackground(ColorService.alertBackground);
		panel.add(new JLabel(message));
		
		show(anchor);
	}
	

	/**
	 * Show balloon tip
	 * @param message
	 * @param anchor
	 * @param color
	 *            -- base color of the tip
	 */
	public void show(String message, JComponent anchor, Color color) {
		panel.removeAll(); // for reuse		
		
		setColor(color);
		JLabel label = new JLabel(message);
		label.setFont( Styles.Fonts.fieldLabel);
		panel.add(label);

		// Replaces the background and foreground set by setColor; the panel keeps the blended base
		// color.
		setBackground(ColorService.alertBackground);
		setForeground(ColorService.alertBorder);

		show(anchor);

	}
	
	/**
	 * Keeps one tip on screen: any tip held in S.tip is hidden and this one takes its place.
	 */
	protected void doBegin() {
		if (S.tip != null) {
			S.tip.hide();
		}
		S.tip = this;
		if (!inited) { // first time init
			inited = true;
			init();
		}
	}
	
	
	
	
}
