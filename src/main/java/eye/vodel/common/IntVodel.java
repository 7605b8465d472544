package eye.vodel.common;

import eye.util.StringUtil;

public abstract class IntVodel extends NumberVodel<Integer> {

	public Integer nullValue;
	/**
	 * @return the maxValue
	 */
	public Integer getMaxValue() {
		return maxValue;
	}

	/**
	 * @return the minValue
	 */
	public Integer getMinValue() {
		return minValue;
	}


	/**
	 * @return the step
	 */
	public Integer getStep() {
		if (step == null) {
			step=1;
		}
		return step;
	}

	@Override
	public Integer parse(final String field) {
		if (StringUtil.isEmpty(field)) {
			return null;
		}
		// Plain parseInt with no trimming, units or separators, so "1,000" throws
		// NumberFormatException.
		return Integer.parseInt(field);
	}
	
	/**
	 * A value equal to nullValue is stored as null.
	 */
	@Override
	public void setValue(final Integer nvalue, final boolean userInput) {
		Integer newValue=nvalue;
		// nullValue acts as a sentinel, stored as null.
		if (nullValue != null) {
			if (nullValue.equals(newValue)) {
				newValue=null;
			}
		}
		super.setValue(newValue, userInput);
	}
}
