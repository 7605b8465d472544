package eye.transfer;

import eye.page.stock.EyeRef;
import eye.service.stock.SignalReason;
import eye.util.DateUtil;
import eye.util.Namable;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Constants with a label are nav types. Several share "Trading Model", so label lookups return
 * whichever is declared first.
 */
public enum EyeType {
	Boolean("True/False"), Float("Number"),
	Price, String, Integer, Long, Date, Percent, DateTime, DateOnly,
	Op, Prop, pickFilter("Stock Screener"),
	tradingModel("Trading Model"), watchlist("Watchlist"), 
	stockPick("Trading Model"), macro("Formula"),
	account, visuals("Visuals Test"), StringList, DateList,
    watchPick("Trading Model"),
    holding("home"),
	note, Coded, course("Course"), homework("Homework"), simOrder("Order"), portfolio("Portfolio");

	private String label;

	private EyeType() {
	}

	private EyeType(String label) {
		this.label = label;
		// Only this constructor sets the flag, so unlabelled constants stay false.
		isNavType = true;
	}

	/** true for types constructed with a label; only used for internal links */
	public boolean isNavType;

	/** use this guy to test for internal vs external links. The href must include "-link", and there must be
	 * a nav type whose name or url safe label is within the href. Returns null otherwise. */
	public static EyeType getInternalLinkType(java.lang.String href) {
		if (!href.contains("-link")) {
			return null;
		}
		// Declaration order decides ties: an href containing "tradingmodel" resolves to
		// tradingModel, never stockPick or watchPick, and one containing "home" resolves to
		// holding.
		for (EyeType type : EyeType.values()) {
			if (type.isNavType) {
				if (StringUtil.containsAny(href, new java.lang.String[] { type.name(), type.getUrlSafeLabel() })) {
					return type;
				}
			}
		}
		return null;
	}

	/** this is usually only used when a field was not store with an attached a type */
	public static EyeType guessType(String label) {
		// Matches by prefix, so "highPrice" and also "issuer" count as Boolean.
		if (StringUtil.startsWith(label, "is,high,low,rebalance,not,has".split(","))) {
			return EyeType.Boolean;
		}
		return EyeType.Float;
	}

	public static EyeType parse(String target) {
		// Case and spaces are ignored, so "Stock Screener" and "pickfilter" both give pickFilter.
		// A null target throws NullPointerException.
		target = target.toLowerCase().replace(" ", "");
		for (EyeType t : values()) {
			if (target.equals(t.name().toLowerCase())
					|| t.label != null && target.equals(t.label.toLowerCase().replace(" ", ""))) {
				return t;
			}
		}
		throw new IllegalStateException(target + " should be a eye type");
	}

	/** like toString, but we've asserted a type */
	public String format(Object value) {
		if (value == null) {
			// too many times we treat null and "" as the same concept..
			return "";
		}
		switch (this) {
		case String:
			if (value instanceof String) {
				return (String) value;
			} else if (value instanceof Enum) {
				return ((Enum) value).name();
			} else if (value instanceof Namable) {
				return ((Namable) value).toHandle();
			}
			// After logging the mismatch, the value is still formatted rather than rejected.
			String message = "Why is " + value + " of type " + value.getClass().getSimpleName() + " reported as String?";
			Log.firstSevere("type error for " + value.getClass(), message);
			return ObjectUtil.format(value);
		case Date:
		case DateOnly:
			if (value instanceof String) {
				// already formatted
				return (String) value;
			} else if (value instanceof Date && DateUtil.getYear((Date) value) == 1960) {
				return "Inception";
			}
			return DateUtil.displayFormat.format(value);

		case DateTime:
			return DateUtil.displayTimeFormat.format(value);
		case DateList:
			return ArrayUtils.toString(value);
		case StringList:
			if (value instanceof String[]) {
				return SignalReason.toPrettyString((String[]) value);
			} else {
				return value.toString();
			}
		case Float:
			return NumberUtil.formatWithUnits(value);
		case Long:
			return NumberUtil.formatNumber(value);
		case Price:
			return NumberUtil.formatCash(value);
		case Integer:
			return ObjectUtil.format(value);
		case Percent:
			return NumberUtil.formatAsPercent(value);
		case homework:
		case pickFilter:
			if (value instanceof EyeRef) {
				return "<HTML><a href=''>" + ((EyeRef) value).recordLabel + "</a>";
			} else {
				return "<HTML><a href=''>link</a>";
			}
		default:
			return ObjectUtil.format(value);
		}
	}

	/**
	 * Example: "Stock Screener" becomes "stockscreener"; unlabelled constants use the lower-cased
	 * name.
	 */
	public String getUrlSafeLabel() {
		if (label == null) {
			return name().toLowerCase();
		}
		return label.replace(" ", "").toLowerCase();
	}

	/** true for floating point number types */
	public boolean isFloat() {
		// Integer and Long are not floating types; isNumeric also accepts Integer.
		switch (this) {
		case Float:
		case Price:
		case Percent:
			return true;
		default:
			return false;
		}
	}

	public boolean isList() {
		return this == EyeType.DateList || this == EyeType.StringList;
	}

	/**
	 * Long is not counted as numeric here.
	 */
	public boolean isNumeric() {
		switch (this) {
		case Float:
		case Price:
		case Integer:
		case Percent:
			return true;
		default:
			return false;
		}
	}

	public java.lang.String label() {
		if (label == null) {
			return name();
		}
		return label;
	}

	public java.lang.String shortLabel() {
		if (label == null) {
			return name();
		}
		// Keeps only the last word, e.g. "Visuals Test" gives "Test"; single-word labels are
		// returned whole.
		int space = label.lastIndexOf(" ");
		if (space != -1) {
			return label.substring(space + 1);
		}
		return label;
	}

	/** for editors that want to pre check before kicking back to the user. */
	public boolean typeCheck(Object value) {
		if (value == null) {
			return true;
		}
		// This is java.lang.Float, not the enum constant, and the check runs only with assertions
		// enabled.
		assert !(value instanceof Float) : value + " should never be a float";

		switch (this) {
		case String:
			return value instanceof String || value instanceof Enum;
		case StringList:
			return value instanceof String[] || value instanceof List;
		case Float:
		case Long:
		case Integer:
		case Percent:
			// Any Number passes, so a Double passes the Integer and Long checks.
			return value instanceof Number;

		//complex types ignore
		default:
			// Date, Price and the record types always pass.
			return true;
		}
	}
}
