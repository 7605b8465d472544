/*
 * Names the value types that expression slots produce or expect and decides which of them combine.
 * accepts matches equal types or a wildcard on either side. Its TermVodel form also lets a date
 * slot take a round number in a year range, turning that child into a date value in place.
 * canAcceptOrConvert further admits numbers into boolean and time slots, while getLabel and parse
 * give a display name and string parsing per type.
 */
package eye.prop;

import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.logging.Log;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Date;

public enum OpType {

	boolOp, 
	numOp, 
	wildcardOp, // child is either. Determined at run time by other children
	dateOp, // expect result to be a date in calendar time
	stringOp,
	timeOp;

	// used to determine if the op currently accepts a child type

	public boolean accepts(OpType that) {
		return this == that || this == wildcardOp || that == wildcardOp;
	}

	/**
	 * This has a side effect: a successful year check rewrites the child.
	 */
	public boolean accepts(TermVodel child) {
		OpType childType = child.getCurrentType();
		boolean result = accepts(childType);
		if (result) {
			return true;
		}
		switch (this) {
		case dateOp:
			if (childType == numOp) {
				// a round number may be a year meant as a date
				return checkForYearsToDate(child);
			}
			break;
		}
		return false;
	}

	public final boolean canAcceptOrConvert(OpType currentType) {
		if (accepts(currentType)) {
			return true;
		}

		if (this == OpType.boolOp && currentType == OpType.numOp) {
			return true;
		}

		if (this == OpType.timeOp && currentType == OpType.numOp) {
			return true;
		}

		return false;
	}

	public boolean canBeValue() {
		return this != OpType.timeOp;
	}

	public final boolean cannotAcceptOrConvert(OpType currentType) {
		return !canAcceptOrConvert(currentType);
	}

	public String getLabel() {
		switch (this) {
		case dateOp:
			return "date";
		case boolOp:
			return "true/false";
		case numOp:
			return "number";
		case stringOp:
			return "string";
		case timeOp:
			return "days";
		case wildcardOp:
			return "any";
		default:
			throw new IllegalStateException("Parse not supported for " + this);
		}

	}

	/**
	 * timeOp and wildcardOp throw. A bad number throws NumberFormatException, and any text other
	 * than true, in any case, gives false.
	 */
	public Object parse(String string) {
		switch (this) {
		case dateOp:
			return (Date) new Date(string);
		case boolOp:
			return Boolean.parseBoolean(string);
		case numOp:
			return Double.parseDouble(string);
		case stringOp:
			return string;
		default:
			throw new IllegalStateException("Parse not supported for " + this);
		}
	}

	private boolean checkForYearsToDate(TermVodel child) {
		if (child.getValue() instanceof Number) {
			Number n = (Number) child.getValue();
			if (NumberUtil.isRound(n)) {
				// guess they like to use years
				try {
					int value = n.intValue();
					// The bounds are exclusive, so 2000 becomes a date but 1992 stays a number.
					// Any failure, including a child that is not a ValueTermVodel, is logged and
					// returns false.
					if (value > 1992 && value < 2030) {
						Date date = DateUtil.parseUserDate(value + "");
						ValueTermVodel childVodel = (ValueTermVodel) child;
						childVodel.becomeOp(Ops.VALUE.dateCousin);
						childVodel.setValue(date, false);
						return true;
					}
				}

				catch (Throwable t) {
					Log.severe("While changing to to " + this, t);
				}

			}
		}

		return false;
	}

}
