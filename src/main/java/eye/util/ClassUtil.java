package eye.util;

import java.lang.reflect.Modifier;

public final class ClassUtil {
	private ClassUtil() {}
	
	/**
	 * Get the raw camelcase name of some instance, stripping of suffix.
	 * For example if we have a TreeWidget, with the suffix Widget, then the widget name will be Tree 
	 * @param c
	 * @param suffix 
	 * @return The (simple) name of class c, stripped of suffix
	 */
	public static String getRoot(Class<?> c, String suffix) {
		String accum = c.getName();
		// Nested, inner and anonymous classes take their root from the superclass.
		if (c.getName().contains("$")) {
			return getRoot(c.getSuperclass(), suffix);
		}
		int first = Math.max(accum.lastIndexOf(".") , accum.lastIndexOf("$")) + 1;
		int last = accum.lastIndexOf(suffix);
	  assert first != 0 : c + " should not be a local class" ; 
	  assert last != -1 : c + " should have suffix " + suffix;
	  assert first < last : c + " should be well formed, with " + first + " before " + last + " suffix " + suffix;
	  // For "eye.ui.TreeWidget" with suffix "Widget", first is 7 and last is 11, giving "Tree".
	  accum = accum.substring(first, last);
		return accum;
	}
		/** Gets the simple name of the class of obj, skipping anonymous classes.
	 * @param obj
	 * @return 
	 */
	public static String getSimpleName(Object obj) {
		Class c = obj.getClass();
		// Walks up from anonymous classes until a class with a simple name is reached.
		while (c.isAnonymousClass())
			c = c.getSuperclass();
		return c.getSimpleName();
  }
	/**
	 * @param root
	 * @return  Whether the class is abstract
	 */
	public static boolean isAbstract(Class root) {
		return Modifier.isAbstract(root.getModifiers());
	}
	public static Object newInstance(Class clazz) {
		try {
			// InstantiationException and IllegalAccessException are rethrown wrapped in
			// UtilException.
			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new UtilException("Unexpected exception: ", e);
		}
	
	}
	
	

}
