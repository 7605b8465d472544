/*
 * Base dialog that asks for a name. init builds a vertical panel holding a text field with the
 * default name preselected and an optional description label, and createContent returns that
 * panel.
 */
package eye.swing.common;

import eye.swing.EyeDialog;
import eye.swing.ScaledDim;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

public abstract class AbstractNameDialog extends EyeDialog {
	public JTextField name;
	public String description;

	/**
	 * Leaves the text field and content panel unset until init is called.
	 */
	public AbstractNameDialog() {
	}

	public AbstractNameDialog(String title, String defaultName) {
		init(title, defaultName);
	}

	/**
	 * description must be set before init, which adds its label only when it is non-null.
	 */
	public AbstractNameDialog(String title, String defaultName, String description) {
		this.description = description;
		init(title, defaultName);
	}

	public void init(String title, String defaultName) {
		setTitle(title);
		cur = new EyePanel(new VerticalLayout());
		name = new JTextField();
		name.setText(defaultName);
		name.setFont(Styles.Fonts.input);
		cur.add(name);
		if (description != null) {
			cur.add(new JLabel(description));
		}
		setInitFocusedComponent(name);
		name.selectAll();
		// A scaled size is used only when the UI scale is above 1; otherwise it is a fixed 300 by
		// 210.
		if (Sizes.getScale() > 1f) {
			setPreferredSize(new ScaledDim(300, 210));
		} else {
			setPreferredSize(new Dimension(300, 210));
		}
		clearWarning(name);
	}

	@Override
	protected JComponent createContent() {
		return cur;
	}
}
