// Stand-in for JIDE's commercial com.jidesoft.combobox.ExComboBox: a combo box that pops up a PopupPanel of its
// own making (createPopupComponent) instead of a list; the popup is the project's patched
// com.jidesoft.plaf.basic.ExComboBoxPopup, which reads the options below.
package com.jidesoft.combobox;

import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.popup.JidePopup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

public abstract class ExComboBox extends JComboBox<Object> {
	public static final int DROPDOWN = 0;
	private static final KeyStroke ESCAPE = KeyStroke.getKeyStroke("ESCAPE"), ENTER = KeyStroke.getKeyStroke("ENTER");
	private Dimension preferredPopupSize;
	private int popupLocation;

	public ExComboBox() {
	}

	@Override
	public void updateUI() {
		setUI(new BasicComboBoxUI() {
			@Override
			protected ComboPopup createPopup() {
				return new ExComboBoxPopup(comboBox);
			}
		});
	}

	/** Makes the panel to pop up. */
	public abstract PopupPanel createPopupComponent();

	/** The panel currently made for the popup, if any. */
	public PopupPanel getPopupPanel() {
		return (PopupPanel) getClientProperty("ExComboBox.popupPanel");
	}

	/** Shown as a drop-down popup (not as a dialog). */
	public int getPopupType() {
		return DROPDOWN;
	}

	public Dimension getPreferredPopupSize() {
		return preferredPopupSize;
	}

	public void setPreferredPopupSize(Dimension size) {
		preferredPopupSize = size;
	}

	/** Where the popup went: 1 above the combo box, 3 below it. */
	public void setPopupLocation(int location) {
		popupLocation = location;
	}

	public boolean isButtonVisible() {
		return true;
	}

	/** The popup takes the size of its panel each time it shows. */
	public boolean isKeepPopupSize() {
		return false;
	}

	public boolean isPopupInLocalScreen() {
		return true;
	}

	/** The panel is made once and kept between showings. */
	public boolean isPopupVolatile() {
		return false;
	}

	public boolean isRetrievingValueFromPopup() {
		return false;
	}

	/** The panel starts from the value in the editor each time it shows. */
	public boolean isSettingPopupInitialValue() {
		return true;
	}

	/** The panel decides its own width. */
	public boolean isStretchToFit() {
		return false;
	}

	public boolean isStretchToFitSet() {
		return false;
	}

	/** Extra OK and cancel actions of a popup dialog: none, the popup's own take the value. */
	public Action getDialogOKAction() {
		return null;
	}

	public Action getDialogCancelAction() {
		return null;
	}

	/** Hooks for subclasses to adjust the popup, the dialog and its place. */
	public void customizePopup(JidePopup popup, PopupPanel panel) {
	}

	public void customizeDialog(JDialog dialog) {
	}

	public void customizeDialogLocation(JDialog dialog) {
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
	}

	/** While the popup shows, Escape closes it and Enter takes the panel's selection. */
	public void delegateKeyStrokes() {
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ESCAPE, "exComboBox.cancel");
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ENTER, "exComboBox.take");
		getActionMap().put("exComboBox.cancel", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				hidePopup();
			}
		});
		getActionMap().put("exComboBox.take", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (getPopupPanel() != null)
					setSelectedItem(getPopupPanel().getSelectedObject());
				hidePopup();
			}
		});
	}

	public void undelegateKeyStrokes() {
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(ESCAPE);
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(ENTER);
		getActionMap().remove("exComboBox.cancel");
		getActionMap().remove("exComboBox.take");
	}
}
