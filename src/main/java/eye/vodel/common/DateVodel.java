package eye.vodel.common;

import eye.util.DateUtil;
import eye.vodel.FieldVodel;

import java.util.Date;

public abstract class DateVodel extends FieldVodel<Date> {

	public Date max;
	public Date min;
	/** If true then values are stripped down to the date only */
	public boolean dateOnly;

	{
		dateOnly = true;
	}

	public DateVodel() {
	}

	/**
	 * A little correcting of values to make sure they stay in range
	 */
	@Override public void setValue(Date newValue, boolean userInput) {
		if ((dateOnly)&&(newValue!=null)) {
			newValue=DateUtil.getPure(newValue);
		} 
		if (newValue != null) {
			if (dateOnly) {
				DateUtil.makePure(newValue);
			}
			// Out-of-range values are stored as the bound rather than rejected. If min lies after
			// max, max is checked first and wins.
			if ((max != null) && max.before(newValue)) {
				super.setValue(max, userInput);
				return;
			}
			if ((min != null) && min.after(newValue)) {
				super.setValue(min, userInput);
				return;
			}
		}
		super.setValue(newValue, userInput);
	}
}
