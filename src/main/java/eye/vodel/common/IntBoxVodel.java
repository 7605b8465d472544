/*
 * Integer box built from a name, label and starting value. populate parses the text and sets it as
 * non-user input.
 */
package eye.vodel.common;

public class IntBoxVodel extends IntVodel {

	public IntBoxVodel() {
	}

	public IntBoxVodel(final String name, final String label, final int value) {
		setName(name);
		setLabel(label);
		setValue(value, false);
	}

	@Override
	public void populate(final String fieldInfo) {
		setValue(parse(fieldInfo), false);
	}
}
