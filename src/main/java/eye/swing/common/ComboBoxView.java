/*
 * Shows a combo-box vodel as a strict auto-completing combo whose model and selection come from
 * the vodel. The user's selection is written back with vodel.setValue(..., true). Refresh events
 * reload both the model and the selection, while value-change events only reselect.
 */
package eye.swing.common;

import com.jidesoft.swing.AutoCompletionComboBox;

import eye.swing.AbstractView;
import eye.util.swing.EyeTitledBorder;
import eye.vodel.FieldVodel;
import eye.vodel.common.ComboBoxVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ComboBoxView extends AbstractView<ComboBoxVodel> implements ValueChangeEvent.ValueChangeHandler,
		VodelRefreshEvent.VodelRefreshHandler {

	public AutoCompletionComboBox combo;

	@Override
	public void display() {
		combo = new AutoCompletionComboBox();
		// Strict mode limits typed input to entries of the model.
		combo.setStrict(true);
		add(combo);
		combo.setModel(vodel.getSource());
		combo.setSelectedItem(vodel.getValue());
		// The listener is added after the initial setSelectedItem, so seeding the combo does not
		// write back to the vodel.
		combo.addActionListener(e -> vodel.setValue(combo.getSelectedItem(), true));
		combo.setToolTipText(vodel.getInstructions());

		// A padded titled border is used only when the label sits in the section position and a
		// label exists.
		if (vodel.labelPos == FieldVodel.LabelPos.Section && vodel.getLabel() != null) {
			EyeTitledBorder labelBorder = new EyeTitledBorder(vodel.getLabel());
			CompoundBorder border = new CompoundBorder(labelBorder, new EmptyBorder(5, 10, 5, 10));
			setBorder(border);
		}
		if (vodel.isReadOnly()) {
			combo.setEditable(false);
		}
	}

	@Override
	public void onRefresh(VodelRefreshEvent e) {
		// The model is replaced before reselecting, because the new source decides which items can
		// be selected.
		combo.setModel(vodel.getSource());
		combo.setSelectedItem(vodel.getValue());
	}

	@Override
	public void onVodelChange(ValueChangeEvent e) {
		combo.setSelectedItem(vodel.getValue());
	}

	public void updateInstructions() {
		combo.setToolTipText(vodel.getInstructions());
	}
}
