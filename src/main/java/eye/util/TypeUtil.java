/*
 * Overloaded null-or-empty checks plus a null-tolerant equality test. Which overload runs depends
 * on the argument's static type.
 */
package eye.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class TypeUtil {

	public static final boolean hasContents(Boolean s) {
		// For Boolean, Date and Number, only null counts as empty, so false and zero both count as
		// having contents.
		return s != null;
	}

	public static final boolean hasContents(Collection<?> s) {
		return s != null && s.size() != 0;
	}

	public static final boolean hasContents(Date s) {
		return s != null;
	}

	public static final boolean hasContents(Iterable<?> s) {
		// Creates an iterator and checks for a first element without consuming any.
		return s != null && s.iterator().hasNext();
	}

	public static final boolean hasContents(Map<?, ?> s) {
		return s != null && s.size() != 0;
	}
	public static final boolean hasContents(Number s) {
		return s != null;
	}

	public static final boolean hasContents(String[] s) {
		return s != null && s.length != 0;
	}
	

	/** Null safe equality check */
	public static boolean isEqual(Object obj1, Object obj2) {
		// Two nulls are equal, and a null first argument never equals a non-null one.
		return obj1 == obj2
				|| (obj1 == null ? false : obj1.equals(obj2));
	}
}
