package eye.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A map between some type and classes for constructing the type
 * Preferable to the use of a simple name, where minute changes to the
 * suffixes of that name will cause unexpected errors to show up in the code.
 * Uses suffix as validation check.
 * 
 */
@SuppressWarnings("serial")
public class ClassMap<V> extends HashMap<String, Class<? extends V>> {
	/**
	 * Keys are simple class names with the suffix removed; TreeWidget under suffix "Widget" is
	 * stored as "Tree".
	 */
	private final String suffix;

	public ClassMap(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * Creates an instance of the class registered for the type of key
	 * 
	 * @param key
	 * @return A new instance of the registered class
	 */
	public V create(TypedObject key) {
		Class<? extends V> c = TypedMap.getFromMap(key, this);
		if (c == null) {
			throw new IllegalStateException(key.getType() + " must be associated with a value in map with suffix " + suffix + " Current values are\n " + keySet());
		}
		try {
			// Needs an accessible no-arg constructor; any failure is rethrown naming the key and
			// class.
			V instance = c.newInstance();
			return instance;
		} catch (Exception e) {
			throw new RuntimeException(key + " bound to " + c + " could not be created", e);
		}
	}

	public String genAddMethod() {
		String name = StringUtil.lowerCaseFirstLetter(suffix) + "s";
		String accum = "";
		for (String key : keySet()) {
			// For suffix "Widget" and key "Tree" this adds the line widgets.put(TreeWidget.class);
			accum += "\n" + name + ".put(" + key + suffix + ".class);";
		}
		return accum;
	}

	/**
	 * For use with reflection and Class.forName
	 * 
	 * @param classNames
	 *          comma-separated list of fully qualified names
	 */
	public void populate(String suffix, String classNames) {
		// Names go to Class.forName exactly as split, so spaces after commas break lookup; one
		// missing class aborts before anything is added.
		String[] names = classNames.split(",");
		Set<Class<? extends V>> set = new HashSet<Class<? extends V>>();
		try {
			for (String name : names) {
				@SuppressWarnings("unchecked")
				Class<? extends V> clazz = (Class<? extends V>) (Class<?>) Class.forName(name);
				set.add(clazz);
			}
		} catch (ClassNotFoundException e) {
			throw ExceptionUtil.wrap(e);
		}
		// Uses the suffix argument rather than the field.
		fillMap(suffix, set);
	}

	public void put(@SuppressWarnings("rawtypes") Class clazz) {
		String simpleName = clazz.getSimpleName();
		assert simpleName.endsWith(suffix) : simpleName + "does not end with " + suffix;
		// replace removes every occurrence, so "WidgetListWidget" becomes "List"; with assertions
		// off, a name lacking the suffix is stored unchanged.
		simpleName = simpleName.replace(suffix, "");
		@SuppressWarnings("unchecked")
    Class<? extends V> widget = clazz;
		put(simpleName, widget);
	}

	private void fillMap(String suffix, Set<Class<? extends V>> set) {
		int suffixLength = suffix.length();
		for (Class<? extends V> widget : set) {
			// Abstract classes are skipped since create could not instantiate them.
			if (!ClassUtil.isAbstract(widget)) {
				String simpleName = widget.getSimpleName();
				assert simpleName.endsWith(suffix);
				String type = StringUtil.getPrefix(simpleName, suffixLength);
				put(type, widget);
			}
		} // for each widget
	}
}
