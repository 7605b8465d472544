/*
 * Null-tolerant helpers for comparing, equality testing, display formatting and string-to-type
 * parsing of loosely typed values, plus an interrupt-wrapping sleep. compare and compareForNull
 * share the same null ordering, in which null sorts before any non-null value. format picks a
 * rendering by runtime type, and its varargs form joins several values for debugging. parseValue
 * maps a target class to the matching parser.
 */
package eye.util;

import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;

/*
 * Javascript style util for dealing with null Objects
 */
public class ObjectUtil {

	/**
	 * Nulls sort first: compare(null, "x") is -1, compare("x", null) is 1, and two nulls are 0.
	 * Non-null values go to compareTo through a raw cast, so comparing, say, an Integer with a
	 * String fails with ClassCastException inside compareTo.
	 */
	public static int compare(Object a, Object b) {
		int order;
		if (a == null || b == null) {
			if (a == null && b == null) {
				order = 0;
			} else {
				if (a == null) {
					order = -1;
				} else {
					order = 1;
				}
			}
		} else {
			if (a instanceof Comparable == false 
					|| b instanceof Comparable == false) {
				// Returns 0 either way; the assertion only fires when assertions are enabled.
				order = 0;
				assert false : "Why is " + a + " or " + b + " not comparable?";
			} else {
				order = ((Comparable) a).compareTo(b);				
			}
		}
		return order;
	}

	/** 
	 * Helpful if you have sort fallbacks if items are null 
	 */
	public static Integer compareForNull(Object a, Object b) {
		// Gives a result only when at least one side is null, with the same ordering as compare.
		// When both are present it returns null, so the caller moves on to its next sort key.
		Integer order;
		if (a == null || b == null) {
			if (a == null && b == null) {
				order = 0;
			} else {
				if (a == null) {
					order = -1;
				} else {
					order = 1;
				}
			}
		} else {
			order = null;
		}
		return order;	
	}

	/** Null comparable; two NaN values count as equal */
	public static boolean equals(Object a1, Object a2) {
		// The identity check also covers both arguments being null; when exactly one is null the
		// result is false.
		return a1 == a2 || (a1 != null && a2 != null && ((NumberUtil.isNan(a1)
			&& NumberUtil.isNan(a2)) || a1.equals(a2))); 		
	}

	/** Displays values in a more nice format than toString, if possible */
	public static String format(Object value) {
		String formattedValue;
		// The order of the instanceof checks matters. A UserException that also implements
		// HasHandle renders as its message, not its handle, and a null value renders as an empty
		// string.
		if (value == null) {
			formattedValue = "";
		} else {
			if (value instanceof Number) {
				formattedValue = NumberUtil.formatWithUnits(value);				
			} else {
				if (value instanceof Date) {
					formattedValue = DateUtil.displayFormat.format((Date) value);
				} else {
					if (value instanceof String) {
						formattedValue = (String) value;
					} else {
						if (value.getClass().isArray()) {
							formattedValue = ArrayUtils.toString(value);
						} else {
							if (value instanceof UserException) {
								formattedValue = ((UserException) value).getMessage();
							} else {
								if (value instanceof HasHandle) {
									formattedValue = ((HasHandle) value).toHandle();
								} else {
									formattedValue = value + "";
								}
							}
						}
					}
				}
			}
		}
		return formattedValue;
	}
	/** Useful in debugging */
	public static String format(Object...args) {
		// Each value gets a leading space, so format("a", null) yields " a " (the null adds a
		// space and an empty string).
		StringBuilder builder = new StringBuilder();
		for (Object obj: args) {
			builder.append(" ");
			builder.append(format(obj));
		}
		return builder.toString();
	}

	/** Null comparable */
	public static boolean notEquals(Object a1, Object a2) {
		return !equals(a1, a2);
	}

	/**
	 * A null value returns null whatever the type. Primitive and wrapper classes both parse to the
	 * boxed type, and the wrapper parsers throw NumberFormatException on bad text. Enums need the
	 * exact constant name, and any other type throws.
	 */
	public static Object parseValue(Class<?> type, String value) {
		if (value == null) {
			return null;
		}
		if (type == String.class) {
			return value;
		}
		if (type == Long.class || type == Long.TYPE) {
			return Long.valueOf(value);
		}
		if (type == Integer.class || type == Integer.TYPE) {
			return Integer.valueOf(value);
		}
		if (type == Double.class || type == Double.TYPE) {
			return Double.valueOf(value);	
		}
		if (type == Boolean.class || type == Boolean.TYPE) {
			return Boolean.valueOf(value);	
		}
		if (type == Date.class) {
			return DateUtil.parseUserDate(value);	
		}
		// convert to enum
		if (type.isEnum()) {
			return Enum.valueOf((Class) type, value);
		}
		throw new IllegalArgumentException("Cannot parse param of type " + ReflectUtil.shortName(type));
	}
/** TODO : Move into ConcurrentUtil */
public static void sleep(int millis) {
	// The method declares no checked exception, so an interrupt comes back to the caller wrapped
	// in Interupt.
	try {
		Thread.sleep(millis);
	} catch (InterruptedException e) {
		throw new Interupt(e);
	}
}
}
