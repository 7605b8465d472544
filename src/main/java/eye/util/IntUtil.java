/*
 * Copies a collection of Integers into an int array with Guava; null elements throw.
 */
package eye.util;

import java.util.Collection;

import com.google.common.primitives.Ints;

public final class IntUtil {

	private IntUtil() {
	}

	public static int[] asArray(Collection<Integer> values) {
		return Ints.toArray(values);
	}
}
