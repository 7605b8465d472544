/*
 * Registry of HasType values keyed mainly by their type string, in insertion order. Extra alias
 * keys can point at the same value, so iteration and toValues can return a value more than once.
 * Lookup by TypedObject first tries the object's type name, then derives candidate names from its
 * class chain by removing the type suffix. The backing map is exposed through getMap and can be
 * supplied through the constructor.
 */
package eye.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TypedMap<V extends HasType> implements Iterable<V>  {

	HashMap<String, V> map = new LinkedHashMap<>();

	public TypedMap() {}

	public TypedMap(HashMap<String, V> source) {
		// Uses the passed map itself, so changes on either side are visible to both.
		this.map = source;
		
	}

	public static <V> V getFromMap(TypedObject key, Map<String, V> map) {

		// Example with suffix "Rule": a FastRule whose type is not registered tries "Fast", then
		// its superclass BaseRule gives "Base", and a root named like TypedObject ends the search
		// with null.
		V t = map.get(key.getType());
		if (t != null) {
			return t;
		}

		String resolvedType;
		String suffix = key.getTypeSuffix();
		Class current = key.getClass();
		while (current != null) {

			String simpleName = current.getSimpleName();
			int index = simpleName.lastIndexOf(suffix);
			// A name that contains the suffix after its first character is cut before the last
			// occurrence; a name equal to the suffix is used whole.
			if (index > 0) {
				resolvedType = simpleName.substring(0, index);
			} else if (index == 0) {
				if (simpleName.equals(suffix)) {
					resolvedType = simpleName;
				} else {
					// name starts with the suffix: retry this class with the rest of the name as suffix
					suffix = simpleName.substring(suffix.length());
					continue;
				}
			} else {
				if (current.getSimpleName().endsWith("Object")) {
					// this is a root, dont touch it
					return null;
				}
				// Classes with "$" in their binary name, such as inner and anonymous ones, are
				// skipped in favour of their superclass.
				if (current.getName().contains("$")) {
					// anonymous class. keep ascending chain to parent
					current = current.getSuperclass();
					continue;
				}
				throw new IllegalStateException(key + " of class " + key.getClass()
						+ " cannot determine what type its anscenstor "
						+ simpleName + " is");
			}
			t = map.get(resolvedType);
			if (t != null) {
				return t;
			}
			current = current.getSuperclass();
		}
		return null;
	}

	public void clear() {
		map.clear();
	}

	/** registers secondary keys in addition to type name */
	public final void ensure(V value, String... additionalKeys) {
		// When a value of the same type is already registered, that existing value is kept and the
		// aliases point to it. The new value is dropped.
		if (value != null) {
			V v = get(value.getType());
			if (v == null) {
				put(value);
				for (String key: additionalKeys) {
					map.put(key, value);
				}
			} else {
				for (String key: additionalKeys) {
					map.put(key, v);
				}
			}
		}
	}

	public V get(String key) {
		return map.get(key);
	}

	/** Looks up type based */
	public V get(TypedObject key) {
		// Unlike get(String), this falls back to names derived from the key's class chain.
		return getFromMap(key, map);
	}

	public HashMap getMap() {
		return map;
	}

	@Override
	public Iterator<V> iterator() {
		return map.values().iterator();
	}
	public Set<String> keySet() {
		return map.keySet();
	}

	public void put(String key, V value) {
		// Registers the value under its own type as well as under key.
		put(value);
		map.put(key, value);
	}

	public void put(V value) {
		String type = value.getType();
		map.put(type, value);
	}

	public final void put(V value, String s) {
		put(value);
		map.put(s, value);
	}

	/**
	 * Each value goes under its own type, so a later value with the same type replaces an earlier
	 * one.
	 */
	public final void put(V value, V... rest) {
		put(value);
		if (rest != null) {
			for (V item: rest) {
				put(item);				
			}
		}
	}

	public V remove(String value) {
		// Only the given key is removed; other keys that map to the same value keep it.
		return map.remove(value);
	}

	public void remove(V value) {
		map.remove(value.getType());
	}

	public final V require(String type) {
		V that = map.get(type);
		if (that == null) {
			throw new IllegalStateException("Type '" + type + "' must be registered. \n Current types are:" + keySet());
		}
		return that;
	}

	public V require(TypedObject key) {
		V value =  get(key);
		if (value == null) {
			throw new IllegalStateException(key + " of type " + key.getType() + " must have an associated type from "
				+this.getClass().getSimpleName()
				+ " current types:" + keySet());
		}
		return value;
	}

	@Override
	public String toString() {
		return map.toString();
	}

	public List<V> toValues() {
		ArrayList<V> values = new ArrayList<V>();
		values.addAll(map.values());
		// Returns a copy, so changing the list leaves the map untouched.
		return values;
	}
}
