/*
 * A boolean field that can be filled from text.
 */
package eye.vodel.common;

import eye.vodel.FieldVodel;

/**
 * Field vodel presented as a check box. A missing value reads as false.
 */
public class CheckBoxVodel extends FieldVodel<Boolean> {

	public CheckBoxVodel() {
	}

	public CheckBoxVodel(String name, String label) {
		setName(name);
		setLabel(label);
	}

	public CheckBoxVodel(String name, String label, boolean initValue) {
		this(name, label);
		Boolean b = initValue;
		setValue(b, false);
	}

	@Override
	public Boolean getValue() {
		Boolean val = super.getValue();
		return val == null ? Boolean.FALSE : val;
	}

	public boolean isTrue() {
		// Because getValue never returns null, this just reads the stored flag.
		return getValue() != null && getValue().booleanValue() == true;
	}

	@Override
	public void populate(String fieldInfo) {
		// "x" or any casing of "true" checks the box; null or any other text gives false.
		setValue("x".equals(fieldInfo) || Boolean.valueOf(fieldInfo), false);
	}
}
