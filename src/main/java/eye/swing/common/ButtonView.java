/*
 * Shows a button vodel as a plain JButton labeled from the vodel, and forwards each click to the
 * vodel's click method.
 */
package eye.swing.common;

import eye.swing.AbstractView;
import eye.vodel.common.screen.ButtonVodel;

import javax.swing.JButton;

public class ButtonView extends AbstractView<ButtonVodel> {

	@Override
	public void display() {
		JButton component = new JButton();
		component.setText(vodel.getLabel());
		component.addActionListener(e -> vodel.click());
		add(component);
	}

}
