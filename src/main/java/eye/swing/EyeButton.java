package eye.swing;

import com.jidesoft.swing.JideButton;

import eye.swing.menu.EyePopupMenu;
import eye.swing.widget.EyePanel;
import eye.util.swing.ImageUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * A JIDE button that is its own action listener: subclasses just implement
 * actionPerformed.
 */
public abstract class EyeButton extends JideButton implements ActionListener {

	/** how long the button must be held down before its pulldown shows */
	private static final int HOLD_MILLIS = 500;

	private EyePopupMenu pulldown;
	private Timer holdTimer;

	public EyeButton() {
		addActionListener(this);
	}

	public EyeButton(String text) {
		super(text);
		addActionListener(this);
	}

	public EyeButton(String text, String toolTip) {
		this(text);
		setToolTipText(toolTip);
	}

	public EyeButton(Icon icon, String toolTip) {
		super(icon);
		addActionListener(this);
		setToolTipText(toolTip);
	}

	/** the label, icon and color of an action link, on a panel shaded to match */
	public Component actionWrap(String iconName, Color color) {
		setIcon(ImageUtil.getScaledIcon(iconName, 20, 20));
		setButtonStyle(HYPERLINK_STYLE);
		return wrap(ColorService.getBackgroundFor(color), color);
	}

	/** use a small, tight button */
	public EyeButton asCompact() {
		setFont(Styles.Fonts.compactButton);
		setBorder(new EmptyBorder(1, 3, 1, 3));
		return this;
	}

	/** use a raised, bordered button */
	public EyeButton asRaised() {
		setButtonStyle(TOOLBOX_STYLE);
		return this;
	}

	/**
	 * Holding the button down shows the menu below it instead of running the
	 * action; a normal click still runs it.
	 */
	public void setPulldown(EyePopupMenu menu) {
		pulldown = menu;
		if (holdTimer != null) {
			return;
		}
		holdTimer = new Timer(HOLD_MILLIS, e -> {
			// disarm first, so the release does not fire the action too
			ButtonModel model = getModel();
			model.setArmed(false);
			model.setPressed(false);
			pulldown.show(this, 0, getHeight());
		});
		holdTimer.setRepeats(false);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
					holdTimer.restart();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				holdTimer.stop();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				holdTimer.stop();
			}
		});
	}

	/** this button on a panel of the given background, drawn in the given color */
	public Component wrap(Color background, Color foreground) {
		setForeground(foreground);
		EyePanel panel = new EyePanel(this, background);
		panel.setOpaque(true);
		return panel;
	}
}
