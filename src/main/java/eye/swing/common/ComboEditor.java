/*
 * Field editor that edits a combo-box vodel in an auto-completing combo. configureInput loads the
 * vodel's source and value, then opens the popup through a LazyAction. When the popup closes, the
 * current editor is cleared through S.setEditor(null). doFinish writes the selected item back and
 * falls back to the first entry.
 */
package eye.swing.common;

import com.jidesoft.swing.AutoCompletionComboBox;

import eye.swing.FieldEditor;
import eye.swing.FieldView;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.vodel.common.ComboBoxVodel;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ComboEditor extends FieldEditor<ComboBoxVodel, AutoCompletionComboBox> {

	public ComboEditor() {
		super(new AutoCompletionComboBox());
		input.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// view is read into a local once, so the null check and the call that follows use
				// the same value.
				FieldView myView = view;
				if (myView != null) {
					S.setEditor(null);
				}
			}

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
		});
		input.setFont(Styles.Fonts.sectionLabel);
	}

	@Override
	protected void configureInput() {
		input.setModel(vodel.getSource());
		input.setSelectedItem(vodel.getValue());

		// Constructing the LazyAction is all that happens here; no reference to it is kept.
		new LazyAction(300) {
			@Override
			public void run() {
				input.showPopup();
			}
		};
	}

	@Override
	protected void doFinish() {
		// With nothing selected, the first entry is chosen; an empty model throws, since there is
		// no value to store.
		if (input.getSelectedItem() == null) {
			if (input.getModel().getSize() == 0) {
				throw new IllegalStateException("how come " + input + " has not values");
			}
			input.setSelectedIndex(0);
		}
		vodel.setValue(input.getSelectedItem(), true);
	}

}
