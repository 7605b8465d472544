/*
 * Static array helpers added on top of Apache Commons Lang's ArrayUtils: concatenation, resizing,
 * linear search, shifting insertion, conversion to and from lists and sets, and string rendering.
 * Most methods build new arrays, but the two insert methods fill arrays in place and printArray
 * writes to standard output. Null handling differs per method, so callers must check each one.
 */
package eye.util.collection;

import eye.util.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

public class ArrayUtil extends ArrayUtils {

	/**
	 * Can we combine with {@link ArrayUtils#addAll(Object[], Object...)}? this is more
	 * efficient since we dont have to continously allocate
	 */
	public static String[] append(String[] a, String[] b) {
		// Returns one input array itself, not a copy, when the other is null or empty; if both are
		// null, the result is null.
		if (a == null || a.length == 0) {
			return b;
		}
		if (b == null || b.length == 0) {
			return a;
		}
		String[] accum = new String[a.length + b.length];
		int i = 0;
		for (i = 0; i < a.length; i++) {
			accum[i] = a[i];
		}
		// i equals a.length after the first loop, so b's elements land right after a's.
		for (String element : b) {
			accum[i++] = element;
		}
		return accum;
	}
	
	public static <T> T[] append(T[] original, T newValue) {
		int length = original.length;
		// copyOf keeps the runtime component type, so the result has the same array class as
		// original; a null original throws.
		T[] result = Arrays.copyOf(original, length + 1);
		result[length] = newValue;
		return result;
	}

	public static boolean contains(int[] array, int obj) {
		return indexOf(array, obj) > -1;
	}
	
	public static boolean contains(Object[] array, Object obj) {
		return indexOf(array, obj) > -1;
	}

	/**
	 * Convert a comman seperated string to an array of strings
	 */
	public static String[] createFrom(String val) {
		// split drops trailing empty strings, so "a, b," gives {"a","b"}, but an inner gap such as
		// "a,,b" keeps an empty string.
		String[] vals = val.split(",");
		for (int i = 0; i < vals.length; i++) {
			vals[i] = vals[i].trim();
		}
		return vals;
	}

	public static String[] extend(String[] original, String[] extension) {
		if (original == null) {
			return extension;
		}
		if (extension == null) {
			return original;
		}
		String[] combined = resize(original, original.length + extension.length);
		for (int i = 0; i < extension.length; i++) {
			combined[original.length + i] = extension[i];
		}
		return combined;
	}

	public static int indexOf( int[] array, int obj) {
		for (int i = 0; i < array.length; i++) {
			if (obj == array[i]) {
				return (i);
			}
		}
		return (-1);
	}

	/**
	 * Like contains, but returns the index
	 */
	public static int indexOf(Object[] array, Object obj) {
		for (int i = 0; i < array.length; i++) {
			// obj.equals is called, so a null obj throws NullPointerException, while null elements
			// simply never match.
			if (obj.equals(array[i])) {
				return (i);
			}
		}
		return (-1);
	}

	public static void insert(double[] rowWidths, int index, double value, double defaultValue) {
		// Shifts everything after index one slot right, carrying the displaced value in spill, and
		// the old last value falls off the end. The last slot must hold defaultValue, else it
		// throws. Example: {1,2,3,0}, index 1, value 9, default 0 gives {1,9,2,3}.
		double spill = rowWidths[index];
		rowWidths[index] = value;
		for (int i = index + 1; i < rowWidths.length; i++) {
			if (i == rowWidths.length - 1 && rowWidths[i] != defaultValue) {
				throw new RuntimeException(i + "th item cannot be " + rowWidths[i]);
			}
			double oldSpill = spill;
			spill = rowWidths[i];
			rowWidths[i] = oldSpill;
		}
	}

	public static void insert(int i, String[] newColumnNames,
			String[] originalColumnNames) {
		int j = 0;
		// Copies every original name into newColumnNames starting at position i; j advances in the
		// body and i in the loop header.
		for (; j < originalColumnNames.length; i++) {
			newColumnNames[i] = originalColumnNames[j++];
		}
	}

	public static void printArray(double[] array) {
		System.out.print("{");
		for (double element : array) {
			System.out.print(element);
			System.out.print(" ");
		}
		System.out.println("}");
	}

	public static void printArray(Object[] array) {
		System.out.print("{");
		for (Object element : array) {
			// Nested Object arrays are printed recursively, and each nested closing brace is
			// followed by a newline.
			if (element instanceof Object[]) {
				printArray((Object[]) element);
			} else {
				System.out.print(element);
				System.out.print(" ");
			}
		}
		System.out.println("}");
	}

	public static Object[] resize(Object[] colNames, int newSize) {
		Object[] accum = new Object[newSize];

		// Copies the shorter length, so growing pads with nulls and shrinking truncates.
		int max = Math.min(colNames.length, newSize);
		for (int i = 0; i < max; i++) {
			accum[i] = colNames[i];
		}
		return accum;
	}

	public static String[] resize(String[] colNames, int newSize) {
		String[] accum = new String[newSize];

		int max = Math.min(colNames.length, newSize);
		for (int i = 0; i < max; i++) {
			accum[i] = colNames[i];
		}
		return accum;
	}

	public static double sum(double[] array) {
		double accum = 0.0;
		for (double element : array) {
			accum += element;
		}
		return accum;
	}

	public static double[] toDoubleArray(List<? extends Number> list) {
		double[] array = new double[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = list.get(i).doubleValue();
		}
		return array;
	}

	public static int[] toIntArray(Collection<Integer> c) {
		int[] target = new int[c.size()];
		int index = 0;
		for (Integer i : c) {
			target[index++] = i;
		}
		return target;
	}

	public static List toList(Object item) {
		List list = new LinkedList();
		if (item != null) {
			list.add(item);
		}
		return list;
	}

	public static List toList(Object[] arr) {
		List lst = new ArrayList();
		if (arr != null) {
			ListUtil.addAll(lst, arr);
		}
		return lst;
	}

	public static <G> HashSet<G> toSet(G... array) {
		HashSet<G> set = new HashSet();
		for (G item : array) {
			set.add(item);
		}
		return set;
	}

	public static String toSortedString(double[] scores) {
		// Sorts a clone so the caller's array keeps its order.
		scores = scores.clone();
		Arrays.sort(scores);
		return Arrays.toString(scores);
	}

	public static String toString(double[] array) {
		StringBuilder buf = new StringBuilder();
		buf.append("{");
		for (double element : array) {
			// A length above 1 means an element already follows the opening brace, so a separator
			// is needed.
			if (buf.length() > 1) {
				buf.append(", ");
			}
			buf.append(element);
		}
		buf.append("}");
		return buf.toString();
	}

	public static String toString(double[] array, String sep) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			buf.append(NumberUtil.formatDecimal(array[i]));
			if (i != array.length - 1) {
				buf.append(sep);
			}
		}
		return buf.toString();
	}

	public static String toString(Object[] array) {
		StringBuilder buf = new StringBuilder();
		buf.append("{");
		if (array != null) {
			for (Object element : array) {
				if (element instanceof Object[]) {
					buf.append(toString((Object[]) element));
				} else {
					buf.append("'");
					buf.append(element);
					buf.append("' ");
				}
			}
		}
		buf.append("}");
		return buf.toString();
	}

	public static String toString(Object[] array, String sep) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			// Nested arrays are rendered with the braced toString and get no separator before
			// them, unlike plain elements.
			if (array[i] instanceof Object[]) {
				buf.append(toString((Object[]) array[i]));
			} else {
				if (i > 0) {
					buf.append(sep);
				}
				buf.append(array[i]);
			}
		}
		return buf.toString();
	}

	public static String[] toStringArray(List lst) {
		int size = lst.size();
		String[] accum = new String[size];
		for (int i = 0; i < size; i++) {
			// Each element is cast to String; any other type throws ClassCastException.
			accum[i] = (String) lst.get(i);
		}
		return accum;
	}
	
	public static String[] toStringArray(String ...text) {
		return text;
	}
}
