/*
 * Binds a JCheckBox to a CheckBoxVodel both ways: a user toggle writes the value to the vodel, and
 * a vodel value change updates the box. display must run first, since it creates input, which both
 * handlers use.
 */
package eye.swing;

import eye.vodel.common.CheckBoxVodel;
import eye.vodel.event.ValueChangeEvent;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class CheckBoxView extends AbstractView<CheckBoxVodel> implements
        ItemListener, ValueChangeEvent.ValueChangeHandler {

    JCheckBox input;

    @Override 
    public void display() {
        setLayout(new BorderLayout());
        input = new JCheckBox(vodel.getLabel());
        input.setBackground(null);
        input.setOpaque(false);
        input.addItemListener(this);
        input.setFont(Styles.Fonts.input);
        input.setToolTipText(vodel.getToolTip());
        add(input, BorderLayout.WEST);
        vodel.addValueChangeHandler(this);
		if (vodel.getInstructions() != null) {
			add(FieldView.createInstructions(vodel.getInstructions()),
					BorderLayout.SOUTH);
		}
		// Syncs the box to the vodel's current value; null is passed because the handler does not
		// read the event.
		onVodelChange(null);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {

        // Only SELECTED and DESELECTED are handled; any other state change throws.
        if (e.getStateChange() == ItemEvent.SELECTED)
            vodel.setValue(Boolean.TRUE, true);
        else if (e.getStateChange() == ItemEvent.DESELECTED)
            vodel.setValue(Boolean.FALSE, true);
        else
            throw new IllegalStateException("Don't know what to do with " + e);
    }

    @Override
    public void onVodelChange(ValueChangeEvent e) {
        // When the new value differs from the box, setSelected fires itemStateChanged, which
        // writes the same value back to the vodel.
        input.setSelected(vodel.getValue());
    }

}
