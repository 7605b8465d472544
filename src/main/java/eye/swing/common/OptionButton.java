/*
 * Button that lets the user choose one string from `options` in a `PickDialog` combo box.
 * Subclasses supply the options, how each is labelled, what choosing does (`run`) and how the
 * button label is refreshed. The dialog commits only after `S.setEditor(null)` returns true and
 * `run` reports success, and only then is `updateLabel` called. Options starting with `SEPERATOR`
 * are shown as headings and cannot be committed. When `isOnlyCombo` is true, closing the dropdown
 * on a choice commits at once, without an OK button.
 */
package eye.swing.common;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.TitledSeparator;

import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.widget.EyePanel;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.common.TextBoxVodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jdesktop.swingx.VerticalLayout;

public abstract class OptionButton extends EyeButton {
	/**
	 * An option starting with this text is a heading, and the text after it is the heading's
	 * title.
	 */
	protected static String SEPERATOR = "----------------";

	public static void createPartualBorder(Color color, JComponent c,
			String label) {

		EyeTitledBorder border = new EyeTitledBorder(label);
		// A thin line with rounded corners, set up with `setSides(10)`, carrying the label as a
		// tiny coloured title.
		PartialLineBorder line = new PartialLineBorder(color, 1, true, 2);
		line.setSides(10);
		border.setBorder(line);
		border.setTitleColor(color);
		border.setTitleFont(Styles.Fonts.tiny);
		// Text on a `JideButton` is moved to the left so it lines up with the border title.
		if (c instanceof JideButton) {
			((JideButton) c).setHorizontalTextPosition(SwingConstants.LEFT);
			((JideButton) c).setHorizontalAlignment(SwingConstants.LEFT);
		}
		c.setBorder(border);
	}

	/**
	 * The combo's item at position i is `options.get(i)`, which the selection listener relies on.
	 */
	protected List<String> options;
	public TextBoxVodel vodel;

	public List<String> getOptions() {
		return options;
	}

	/**
	 * Returns true when the option was applied; the dialog then refreshes the label and closes.
	 */
	public abstract boolean run(String option);

	protected abstract String getOptionLabel(String option);

	protected boolean isOnlyCombo() {
		return false;
	}

	/**
	 * Called on every combo selection change, before anything is committed.
	 */
	protected void onSelected(String key) {

	}

	protected abstract void updateLabel();

	protected void useBoxStyle(Color borderColor) {
		setButtonStyle(3);
		setForeground(Color.black);
		// Uses the vodel's label as the border title, so `vodel` must be set first.
		createPartualBorder(borderColor, this, vodel.getLabel());
	}

	public class PickDialog extends EyeDialog {
		private JComboBox box;

		@Override
		protected JComponent createContent() {
			setTitle(vodel.getLabel());

			cur = new EyePanel(new VerticalLayout());
			cur.setUI(ColorService.sexyControlUI);
			box = new JComboBox(options.toArray());
			box.setEditable(false);
			box.setFont(Styles.Fonts.input);
			final EmptyBorder padding = new EmptyBorder(6, 6, 6, 6);

			box.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList arg0,
						Object value, int arg2, boolean arg3, boolean arg4) {

					// entries starting with the separator are shown as titled separators
					if (value instanceof String) {
						String text = (String) value;
						// For example, `SEPERATOR` plus "Growth" is drawn as a separator titled
						// "Growth".
						if (text.startsWith(SEPERATOR)) {
							String following = text.replace(SEPERATOR,
									"");
							TitledSeparator sep = new TitledSeparator(
									following, SwingConstants.LEFT, SwingConstants.HORIZONTAL);
							sep.setOpaque(true);
							return sep;
						}
					}
					JLabel l = (JLabel) super.getListCellRendererComponent(
							arg0, value, arg2, arg3, arg4);
					l.setBorder(padding);

					// A failing `getOptionLabel` shows an error row and is logged, so one bad
					// option does not break the whole list.
					try {
						String version = "<HTML>"
								+ getOptionLabel((String) value);
						l.setText(version);
					} catch (Throwable e) {
						l.setText("ERROR:" + e.getMessage());
						Log.warning(e);
					}

					return l;
				}
			});
			cur.add(box);

			// Preselects the current value. A value not in `options` gives index -1, which leaves
			// nothing selected.
			String curGroup = vodel.getValue();
			if (curGroup != null) {
				int index = options.indexOf(curGroup);
				box.setSelectedIndex(index);
			}
			// Added after the preselection, so setting the initial value does not call
			// `onSelected`.
			box.addActionListener(e -> {
				int index1 = box.getSelectedIndex();
				String key = options.get(index1);
				onSelected(key);
			});
			if (isOnlyCombo()) {
				box.addPopupMenuListener(new PopupMenuListener() {
					// Reset each time the popup opens. A cancelled close sets it before the popup
					// hides, so only a real choice reaches `callRun`.
					boolean canceled = false;

					@Override
					public void popupMenuCanceled(PopupMenuEvent e) {
						canceled = true;
					}

					@Override
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
						if (!canceled)
							callRun();
					}

					@Override
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
						canceled = false;
					}

				});
				box.addFocusListener(new FocusListener() {

					@Override
					public void focusGained(FocusEvent e) {
						// Removes itself so the popup opens automatically only the first time the
						// box gains focus. After a 300 ms delay, it opens only if the box is still
						// on screen.
						box.removeFocusListener(this);
						new LazyAction(300) {
							@Override
							public void run() {
								if (box.isShowing())
									box.showPopup();
							}
						};
						box.removeFocusListener(this);
					}

					@Override
					public void focusLost(FocusEvent e) {

					}

				});
				// Closing the popup commits, so the OK button is not needed.
				okButton.setVisible(false);
			}

			return cur;
		}

		@Override
		protected boolean run() {
			String value = (String) box.getSelectedItem();
			// Headings and an empty selection keep the dialog open.
			if (value == null || value.startsWith(SEPERATOR))
				return false;
			// Nothing is applied unless `S.setEditor(null)` succeeds.
			if (S.setEditor(null)) {
				boolean finished = OptionButton.this.run((String) box
						.getSelectedItem());
				if (finished) {
					updateLabel();
					return true;
				}
			}
			return false;
		}
	}
}
