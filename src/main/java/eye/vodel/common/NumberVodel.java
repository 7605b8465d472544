package eye.vodel.common;

import eye.EyeConstants;
import eye.util.NumberUtil;
import eye.vodel.FieldVodel;
import eye.vodel.term.UserParseException;
import eye.vodel.validation.ValidationConstants;

/**
 * Field holding a number.
 */
public abstract class NumberVodel<T extends Number> extends FieldVodel<T> {
	protected T   maxValue;
	protected T   minValue;
	protected T   step;
	public boolean percent;

	@Override
	public String formatValue() {
		if (percent && (value != null)) {
			// Above 10 the value is shown truncated to an int, so 12.7 becomes "12%". At or below
			// 10 the normal format gets "%" appended. DoubleVodel replaces this.
			final int val=((Number)value).intValue(); 
			if (val>10) {
				return val+"%";
			}
			return super.formatValue()+ "%";
		}
		return super.formatValue();
	}
	
	@Override
	public String formatValueForEdit() {
		if (value == null) {
			return "";
		}
		// Raw toString, with no percent sign or grouping.
		return ((Number) value).toString();
	}


	/**
	 * @return the maxValue
	 */
	public T getMaxValue() {
		return maxValue;
	}

	/**
	 * @return the minValue
	 */
	public T getMinValue() {
		return minValue;
	}

	/**
	 * @return the step
	 */
	public abstract T getStep();

	abstract public T parse(String fieldInfo);

	@Override
	public void populate(final String fieldInfo) {
		populate(fieldInfo, false);
	}

	/**
	 * A parse failure becomes a UserParseException for user input; otherwise it is rethrown as is.
	 * 
	 * @param fieldInfo
	 * @param user
	 */
	public void populate(final String fieldInfo, final boolean user) {
		// Only NumberFormatException is translated, and only for user input.
		try {
			final T value = parse(fieldInfo);
			setValue(value, user);
		} catch (final NumberFormatException e) {
			if (user) {
				throw new UserParseException("Cannot parse " + fieldInfo + " correctly.");
			}
			throw e;
		}

	}

	/**
	 * @param maxValue
	 *            the maxValue to set
	 */
	public void setMaxValue(final T maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * @param minValue
	 *            the minValue to set
	 */
	public void setMinValue(final T minValue) {
		this.minValue = minValue;
	}

	/**
	 * @param step
	 *            the step to set
	 */
	public void setStep(final T step) {
		this.step = step;
	}
	
	@Override
	protected String validate(final T newValue) {
		// newValue must be non-null whenever a bound is set. Bounds are compared as doubles, so
		// any Number type works.
		if ((maxValue != null) && (newValue.doubleValue() > maxValue.doubleValue())) {
			return EyeConstants.getMsg(ValidationConstants.NUMBER_BOX_MAX_VALUE, getLabel(), NumberUtil.formatDecimal(newValue.doubleValue()),
					NumberUtil.formatDecimal(maxValue.doubleValue()));
		}
		if ((minValue != null) && (newValue.doubleValue() < minValue.doubleValue())) {
			return EyeConstants.getMsg(ValidationConstants.NUMBER_BOX_MIN_VALUE, getLabel(), NumberUtil.formatDecimal(newValue.doubleValue()),
					NumberUtil.formatDecimal(minValue.doubleValue()));
		}
		return super.validate(newValue);
	}
}
