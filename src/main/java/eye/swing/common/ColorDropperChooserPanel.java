/*
 * A color chooser tab that picks a color from the screen. buildChooser sets up a Robot, a dropper
 * label and a swatch. Dragging from the label previews the pixel under the pointer in the swatch,
 * and letting go sets that pixel's color as the selection. updateChooser keeps the swatch showing
 * the model's color. Without a Robot the label is disabled and the mouse handlers do nothing.
 */
package eye.swing.common;

import eye.util.logging.Log;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * A color chooser tab that picks a color off the screen: press on the dropper,
 * drag it over any pixel and let go.
 */
public class ColorDropperChooserPanel extends AbstractColorChooserPanel {
	private JPanel swatch;
	/**
	 * Stays null when the Robot cannot be created.
	 */
	private Robot robot;

	@Override
	public String getDisplayName() {
		return "Dropper";
	}

	@Override
	public Icon getLargeDisplayIcon() {
		return null;
	}

	@Override
	public Icon getSmallDisplayIcon() {
		return null;
	}

	@Override
	public void updateChooser() {
		// The swatch is made in buildChooser, so this needs buildChooser to have run first.
		swatch.setBackground(getColorFromModel());
	}

	@Override
	protected void buildChooser() {
		setLayout(new BorderLayout(10, 10));
		try {
			// Creating a Robot can fail, for example in a headless environment or under a security
			// manager.
			robot = new Robot();
		}
		catch (AWTException | SecurityException e) {
			Log.warning(e);
		}
		JLabel dropper = new JLabel("<HTML>Press here, drag over any color on the screen and let go",
				SwingConstants.CENTER);
		dropper.setBorder(BorderFactory.createEtchedBorder());
		dropper.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		// A disabled label shows that picking is unavailable.
		dropper.setEnabled(robot != null);
		swatch = new JPanel();
		swatch.setPreferredSize(new Dimension(60, 60));
		swatch.setBorder(BorderFactory.createLineBorder(Color.gray));

		MouseAdapter drag = new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				if (robot != null) {
					// Dragging only previews; the selection model changes on release.
					swatch.setBackground(pick(e));
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (robot != null) {
					getColorSelectionModel().setSelectedColor(pick(e));
				}
			}
		};
		// Drags arrive through the motion listener and the release through the mouse listener, so
		// both registrations are needed.
		dropper.addMouseListener(drag);
		dropper.addMouseMotionListener(drag);
		add(dropper, BorderLayout.CENTER);
		add(swatch, BorderLayout.EAST);
	}

	private Color pick(MouseEvent e) {
		// Screen coordinates are used because the pointer may be far outside the panel during the
		// drag.
		return robot.getPixelColor(e.getXOnScreen(), e.getYOnScreen());
	}
}
