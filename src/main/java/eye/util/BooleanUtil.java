package eye.util;

public class BooleanUtil {
	static Integer TRUE_INT = 1;
	static Integer FALSE_INT = 0;
	private static final String[] TRUES = {"yes", "true", "y", "on", "1" };
	private static final String[] FALSES = {"no", "false", "n", "off", "0" };

	/** True for Boolean true or a true string such as "yes" (case insensitive); anything else is false.
	 *  Thus the string "false", the string "no" and null will return false.
	 */
	public static boolean isTrue(Object value) {
		// Integers are always false here, whereas toBooleanObject treats 1 as true.
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			String text = (String)value;
			for (String trueString : TRUES) {
			  if (trueString.equalsIgnoreCase(text)) return true;
		  }
		}
		return false;
  }
	/**
	   * If the item represents a boolean, return either true or false. If not, throw a UtilException. The following k-v pairs 
	   * return true : (Boolean) true, (Integer) 1, (String) "true", "yes", "true", "y", "on", or "1"  
	   * Strings are, of course, case insensitive. The following k-v pairs return false: (Boolean) false, (Integer) 0, (String) "false", "no", "false" "n", "off", or "0"
	   * @see BooleanUtil#toBooleanObject(Object)
	   */
		public static boolean toBoolean(Object item) {
		 Boolean b = toBooleanObject(item);
		 // A null item also lands here, since toBooleanObject returns null for it.
		 if (b==null) throw new UtilException(item + " not parsable as a boolean");
		 else return b;
	  }
		/** If value is null or empty, return defaultValue. Otherwise, parse it using BooleanUtil.toBoolean(Object)
		 * @param value
		 * @param defaultValue
		 * @return true or false
		 */
	  public static boolean toBoolean(String value, boolean defaultValue) {
	  	// Only empty input yields defaultValue; an unrecognised string throws UtilException.
	  	if (StringUtil.isEmpty(value)) return defaultValue;
	  	else return BooleanUtil.toBoolean(value);
  }
		/** Return null if item is not obviously boolean. Otherwise, return false or true
		 * <ol>
		 * <li> If the value is a java.lang.Integer, we return true IFF the value is 1, and false IFF the value is 0. <p>
		 * <li> If the value is a java.lang.String, the following String values are accepted as true values: "true", "yes", "y", "on", "1": </p><p>
		 *  <li> If the value is a java.lang.Boolean, return the value. <p>
		 * <li> Strings are case insensitive. The following is returned, as the first matching entry: true, yes, y, on, 1 or false, no, n, off, 0 </p><p>
		 * otherwise return null.
		 * @param item
		 * @return null or an instance of Boolean
		 * @see BooleanUtil#toBoolean(Object)
		 */
		public static Boolean toBooleanObject(Object item) {
			// Integers other than 0 and 1, and other Number types such as Long, fall through to
			// null.
			if (item instanceof Integer) {
				Integer number = (Integer) item;
				if (number == 1) return Boolean.TRUE;
				else if (number == 0) return Boolean.FALSE;
			}
			else if (item instanceof String) {
				// Strings are not trimmed, so " yes" returns null; TRUES is checked before FALSES.
				String value = (String) item;
				for (String trueString : TRUES) {
					if (value.equalsIgnoreCase(trueString)) return Boolean.TRUE;
				}
				for (String falseString : FALSES) {
					if (value.equalsIgnoreCase(falseString)) return Boolean.FALSE;
				}
				
			} else if (item instanceof Boolean) {
				return (Boolean) item;
			}
			return null;
		}
		public static Integer toIntegerObject(Boolean b) {
			// A null b throws NullPointerException on unboxing.
			if (b) return TRUE_INT;
			else return FALSE_INT;
			
		}
}
