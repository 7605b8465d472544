/*
 * Button that opens a modal color chooser starting at a given color and passes the color picked on
 * OK to the subclass's chooseColor.
 */
package eye.swing.common;

import eye.swing.EyeButton;
import eye.swing.S;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public abstract class ColorButton extends EyeButton {
	private String label;
	private JDialog dialog;
	private Color originalColor;

	public ColorButton(String label, Color originalColor) {
		super("Pick color");
		this.label = label;
		this.originalColor = originalColor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		assert originalColor != null;
		JColorChooser choser = new JColorChooser(originalColor);
		AbstractColorChooserPanel[] oldPanels = choser.getChooserPanels();
		// Keeps only the chooser's first default panel and adds a ColorDropperChooserPanel after
		// it, so at least one default panel is expected.
		choser.setChooserPanels(new AbstractColorChooserPanel[]{oldPanels[0], new ColorDropperChooserPanel()});

		// The dialog is kept in a field so both listeners can dispose it. OK passes the color on
		// first, and cancel passes nothing.
		dialog = JColorChooser.createDialog(S.frame, "Chose color for " + label, true, choser,
				event -> onOk(choser),
				event -> onCancel());
		dialog.setVisible(true);

	}

	/**
	 * Called once per OK press with the chooser's current color.
	 */
	protected abstract void chooseColor(Color color);

	private Object onCancel() {
		dialog.dispose();
		return null;
	}

	private Object onOk(JColorChooser choser) {
		chooseColor(choser.getColor());
		dialog.dispose();
		return null;
	}

}
