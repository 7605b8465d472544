/*
 * A date field that displays dates in a replaceable DateFormat and edits them in the locale's
 * short date style. Typed text is parsed by trying a bare year first, then the display format,
 * then jchronic natural-language parsing relative to the current value. Text stored in the field
 * is read back through the Date(String) constructor instead.
 */
package eye.vodel.common;

import com.mdimension.jchronic.Chronic;
import com.mdimension.jchronic.Options;
import com.mdimension.jchronic.tags.Pointer;
import com.mdimension.jchronic.utils.Span;

import eye.util.DateUtil;
import eye.util.StringUtil;
import eye.util.UserException;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateBoxVodel extends DateVodel {

	private String noValueText;
	/**
	 * This defaults to the locale's default date style, which can be replaced through
	 * setDateTimeFormat.
	 */
	private DateFormat dateTimeFormat = DateFormat.getDateInstance();

	public DateBoxVodel() {
	}

	public DateBoxVodel(Date value) {
		setValue(value, false);
	}

	public DateBoxVodel(String name, Date value) {
		setName(name);
		setValue(value, false);
	}

	public DateBoxVodel(String name, String label, Date defaultValue) {
		setLabel(label);
		setName(name);
		setValue(defaultValue, true);
	}

	/**
	 * add to the existing value, not the current date
	 */
	public void addYears(int years) {
		// This needs a non-null value. For example, 29 Feb 2024 plus one year gives 28 Feb 2025
		// under Calendar's rules.
		Calendar date = Calendar.getInstance();
		date.setTime(value);
		date.add(Calendar.YEAR, years);
		setValue(date.getTime(), true);
	}

	public boolean after(DateBoxVodel after) {
		// Both values must be non-null.
		return this.getValue().after(after.getValue());
	}

	public boolean before(DateBoxVodel other) {
		return this.getValue().before(other.getValue());
	}

	@Override
	public String formatValue() {
		if (getValue() == null) {
			return getDefaultContent();
		} else {
			return dateTimeFormat.format(getValue());
		}
	}

	/**
	 * format used in edit mode
	 */
	@Override
	public String formatValueForEdit() {
		if (value == null)
			return "";
		return DateFormat.getDateInstance(DateFormat.SHORT).format(value);
	}

	public DateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}

	public String getNoValueText() {
		return noValueText;
	}

	public Date parseValue(String value) {
		// A bare number is read as a year and mapped to 1 February of that year, keeping the
		// current time of day; for example, "2015" gives 1 Feb 2015.
		if (StringUtil.isNumeric(value)) {
			int val = Integer.parseInt(value);
			Calendar c = Calendar.getInstance();
			c.set(val, Calendar.FEBRUARY, 1);
			return c.getTime();
		}

		try {
			// Text the format cannot read throws ParseException, which sends control to the
			// fallback.
			return dateTimeFormat.parse(value);
		} catch (Throwable e) {
			// fall back to natural language parsing, relative to the current value
			Options options = new Options();
			// The PAST context resolves ambiguous text to an earlier date, and "now" is the
			// field's own value, so "yesterday" means the day before it.
			options.setContext(Pointer.PointerType.PAST);
			options.setNow(DateUtil.toCal(getValue()));
			options.setDebug(false);
			Span s = Chronic.parse(value, options);
			if (s == null)
				throw new UserException("Cannot parse ' " + value + "'", true);
			return s.getBeginCalendar().getTime();
		}
	}

	@Override
	public void populate(String fieldInfo) {
		// Empty text clears the value; other text goes through the Date(String) constructor, not
		// parseValue.
		if (StringUtil.isEmpty(fieldInfo))
			setValue(null, false);
		else
			setValue(new Date(fieldInfo), false);
	}

	public void setDateTimeFormat(DateFormat dateTimeFormat) {
		assert dateTimeFormat != null : "A new datetimeformat can not be null";
		this.dateTimeFormat = dateTimeFormat;
		refresh("dateTimeFormat", dateTimeFormat);
	}

	public void setNoValueText(String noValueText) {
		this.noValueText = noValueText;
	}

	@Override
	public String toString() {
		// A set value prints in DateUtil.displayFormat rather than the vodel's own format.
		if (getValue() == null)
			return super.toString();
		return DateUtil.displayFormat.format(getValue());
	}

}
