/*
 * A BorderLayout panel that keeps references to its center and north children, so placing a new
 * one removes the previous one first. Plain add() goes to the center, and add with a constraint
 * only accepts the five BorderLayout position strings.
 */
package eye.swing.widget;

import eye.util.ExceptionUtil;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;

public class EyeBorderPanel extends EyePanel {
	
	JComponent north;
	JComponent center;

	public EyeBorderPanel() {
		this.setLayout(new BorderLayout());
	}

	@Override
	public Component add(Component component) {
		// Every unconstrained add replaces the center, and components that are not JComponents
		// fail the cast.
		center((JComponent)component);
		return this;
	}

	@Override
	public void add(Component c, Object x) {
		JComponent component = (JComponent)c;
		String value = (String)x;
		// Switching on a null String throws NullPointerException; any other string outside the
		// five positions throws the unsupported exception.
		switch (value) {
		case BorderLayout.CENTER: 
			center(component);
			break;
		case BorderLayout.NORTH: 
			north(component);
			break;
		case BorderLayout.WEST: 
			west(component);
			break;
		case BorderLayout.EAST: 
			east(component);
			break;
		case BorderLayout.SOUTH: 
			south(component);
			break;
		default:
			throw ExceptionUtil.throwUnsupported(value);
		}
	}

	public void center(JComponent component) {
		// Re-adding the current center does nothing, which avoids removing it and adding it again.
		if (center == component) {
			return;
		}
		if (center  != null) {
			remove(center);
		}
		super.add(component, BorderLayout.CENTER);
		center = component;
	}

	public void east(JComponent component) {
		super.add(component, BorderLayout.EAST);
	}

	public void north(JComponent component) {
		if (north  != null) {
			remove(north);
		}

		super.add(component, BorderLayout.NORTH);
		north = component;
	}
	
	public void south(JComponent component) {
		super.add(component, BorderLayout.SOUTH);
	}

	public void west(JComponent component) {
		super.add(component, BorderLayout.WEST);
	}

}
