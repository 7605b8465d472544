/*
 * Formats and parses the number in a value term whose parent term holds a TimeOp. Numbers are
 * shown as integers. setValue accepts numbers, or strings of a count with an optional unit code,
 * and may change the parent's operator or replace the parent term entirely. It returns the term
 * that now carries the value, which may be the parent rather than the value term.
 */
package eye.vodel.term;

import eye.service.ServiceEnv;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;

import java.util.regex.Matcher;

public class TimeFormatter implements ValueFormatter<Number> {


	@Override
	public boolean addSuggestions(TermSuggestor termSuggestor, String text) {
		// Only empty text gets this fixed list, but true is always returned, so TermSuggestor
		// stops and adds no other suggestions.
		if (StringUtil.isEmpty(text)) {
			termSuggestor.add("1 day");
			termSuggestor.add("1 month");
			termSuggestor.add("1 quarter");
			termSuggestor.add("1 year");
			termSuggestor.add("1 monthly start");
			termSuggestor.add("1 quarterly start");
			termSuggestor.add("1 yearly start");

			termSuggestor.add("select when");
			termSuggestor.add("select within");
		}
		return true;
	}


	@Override
	public String getFormattedValue(Object value) {
		return NumberUtil.formatAsInteger(value);
		
	}

	@Override
	public String getLabel() {
		return "time unit";
	}

	@Override
	public boolean handles(Object obj) {
		// Strings must match the coded time pattern in full; any Number is accepted.
		if (obj instanceof String) {
			return TimeOp.TIME_PATTERN_WITH_CODE.matcher((String) obj).matches();
		}
		else if (obj instanceof Number) {
			return true;
		}
		return false;
	}

	@Override
	public TermVodel setValue(ValueTermVodel vodel, Object value) {
		// When the parent is not a time operator, the formatter detaches itself and stores the
		// value plainly, returning the same term.
		if (vodel.getParent() != null && 
				! (vodel.getParent().op instanceof TimeOp)) {
			ServiceEnv.adminReport("How did we end up with a time formatter, but no time op for " + vodel.toPrettyString() + " with parent " +  vodel.getParent());
			vodel.codedFormatter = null;
			vodel.setValue(value, false);
			return vodel;
		}
		else if (value instanceof String) {
			return doSetValue(vodel, (String) value);
		}
		else if (value instanceof Number) {
			return doSetValue(vodel, ((Number) value).doubleValue());
		}
		else {
			throw new UserException("Sorry, we cannot the time encoded in  " + value, true);
		}
		
	}

	@Override
	public String toString() {
		return TimeFormatter.class.getSimpleName();
	}


	/**
	 * Switches the parent's operator, stores the converted count and returns the parent, since the
	 * edit changed the whole time term.
	 */
	private TermVodel convert(ValueTermVodel vodel, double num, TimeOp op) {
		vodel.getParent().op = op;
		vodel.setRawValue(num, NumberUtil.formatAsInteger(num));
		return vodel.getParent();
	}


	private TermVodel doSetValue(ValueTermVodel vodel, double value) {
		// bug trap
		boolean shouldBeTrue = vodel.getParent().op instanceof TimeOp;
		if (!shouldBeTrue) {
			assert false : "Time Formatter should always have time ops as parents not: " + 
				vodel.getParent().toPrettyString();
			vodel.setValue(value, false);
			vodel.codedFormatter = null;
		}
		// whole trading years or quarters of days become the larger unit
		TimeOp parentOp = (TimeOp) vodel.getParent().op;
		// Only day counts convert, with years checked before quarters: 504 days becomes 2 YEARS,
		// 126 becomes 2 QUARTERS, 252 becomes 1 YEARS, and 100 stays in days.
		if (parentOp == TimeOp.DAYS) {
			if (value % 252.0 == 0.0) {
				return convert(vodel,  value / 252.0, TimeOp.YEARS);
			}
			if (value % 63.0 == 0.0) {
				return convert(vodel,  value / 63.0, TimeOp.QUARTERS);
			}
		}

		// numeric value just edit it
		vodel.setRawValue(value, NumberUtil.formatAsInteger(value));
		return vodel;
	}
	
	 private TermVodel doSetValue(ValueTermVodel vodel, String key) {
		// Text that is not a count is treated as the name of another time operator.
		Matcher matcher =  TimeOp.TIME_PATTERN.matcher(key);
		if (!matcher.matches())
		{
			System.out.println("TimeOp.OPS: " + TimeOp.OPS.getMap());
			// The time term is replaced by a new term with the matched operator; if it has no
			// parent it is killed and the new term is returned alone.
			TimeOp op = TimeOp.OPS.getAnyMatch(key);
			if (op != null) {
				// this is a switch operation, so replace the time op
				TermVodel timeOpTerm = vodel.getParent();
				assert timeOpTerm.op instanceof TimeOp :
					"How did we get a time op with no parent for " + vodel;
				TermVodel newOp = new TermVodel(op);
				if (timeOpTerm.getParent() != null) {
					return timeOpTerm.replaceWith(newOp,true);
				}
				else {
					timeOpTerm.kill(true);
					return newOp;
				}
			}
			else {
				throw new IllegalStateException("How did we get here with " + vodel + " and " + key);
			}
		}
		else {
		// Group 1 is the count and group 2 the optional unit code.
		String numberText = matcher.group(1);
		int number = NumberUtil.parseInt(numberText);
		String code = matcher.group(2);
		if (code != null) {
			String  timeCode = matcher.group(2);
			TimeOp op =  TimeOp.requirebyShortCode(timeCode);
			Log.config(() ->  "Found time code " + code + " for " + key + " resulting in " + op, "term.parser");
			// Custom operators take over the parent without storing the count; other codes store
			// it through convert.
			if (op.isCustom()) {
				vodel.getParent().becomeOp(op); 
				return vodel.getParent();
			}
			else {
				return convert(vodel, number, op);
			}
		}
		else {
			// A bare count follows the numeric path, so day counts can still become years or
			// quarters.
			return doSetValue(vodel, number);
		}
		}
	}
	
}
