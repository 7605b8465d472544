/*
 * Double-valued number field: parses text that may carry units, formats as a decimal or a percent,
 * stores NaN as null and uses a default step of 1.
 */
package eye.vodel.common;

import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.vodel.term.UserParseException;

public class DoubleVodel extends NumberVodel<Double> {

	public DoubleVodel() {
	}

	public DoubleVodel(final String name, final String label) {
		setName(name);
		setLabel(label);
	}

	public DoubleVodel(final String name, final String label, final double value) {
		setName(name);
		setLabel(label);
		setValue(value, false);
	}

	@Override
	public String formatValue() {
		if (value == null) {
			return getDefaultContent();
		}
		if (percent) {
			return NumberUtil.formatAsPercent(value);
		}
		return NumberUtil.formatDecimal(value);
	}
	
	@Override
	public String formatValueForEdit() {
		if (value == null) {
			return "";
		}
		return NumberUtil.formatDecimal(value);
	}

	@Override
	public Double getStep() {
		if (step == null) {
			step = 1d;
		}
		return step;
	}

	/**
	 * Empty text parses to null. A UserException from the parser passes through unchanged, and any
	 * other exception becomes a UserParseException naming the input.
	 */
	@Override
	public Double parse(final String fieldInfo) {
		if (StringUtil.isEmpty(fieldInfo)) {
			return null;
		}
		try {
			return NumberUtil.parseWithUnits(fieldInfo);
		} catch (final Exception e) {
			if (e instanceof UserException) {
				throw (UserException) e;
			}
			throw new UserParseException(fieldInfo + " cannot be parsed as a number");
		}
	}

	@Override
	public void setValue(Double newValue, boolean userInput) {
		assert (newValue == null) || (newValue instanceof Double);
		// NaN is stored as null, so it is shown as the default content and edited as an empty
		// string.
		if ((newValue != null) && Double.isNaN(newValue)) {
			newValue = null;
		}
		super.setValue(newValue, userInput);
	}
}
