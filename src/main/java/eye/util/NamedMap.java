/*
 * Keeps named items in a name-keyed map and an insertion-ordered list, and answers
 * case-insensitive prefix searches from a lazily built sorted index. put, remove and removeByValue
 * change the map and list together and set the index to null, so the next getPrefixMap call
 * rebuilds it through ensureTreeMap from the list in its current order. The lookups getAnyMatch,
 * getGoodMatch and getPrefixMatches all collect candidates through fillPrefixKeys over that index.
 * As a Swing ListModel it exposes the list but keeps no listeners.
 */
package eye.util;

import eye.util.charactoristic.Filter;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.swing.ListModel;
import javax.swing.event.ListDataListener;

import org.apache.commons.collections4.ListUtils;

/** EyeMap wrapper that also keeps the insertion order and a prefix index for auto suggest. */
public class NamedMap<N extends Namable> implements ListModel, Iterable<N>, PrettyPrintable {
	private final EyeMap<N> map = new EyeMap<N>();
	private final ArrayList<N> list = new ArrayList<N>();
	/**
	 * Maps lowercased search keys to items; null means stale, and ensureTreeMap rebuilds it on the
	 * next prefix lookup.
	 */
	private TreeMap<String, N> tree;

	/**
	 * When true, addToAutoSuggest also indexes the space-joined, run-together and acronym forms of
	 * each key.
	 */
	public boolean useAcronyms = true;

	public void addAll(NamedMap<? extends N> thatList) {
		for (N child : thatList) {
			put(child);
		}
	}
	/** Used for GUI listeners */
	@Override
	public void addListDataListener(ListDataListener l) {}
	/** For auto suggest purposes, have ranking order */
	public void addToAutoSuggest(TreeMap tree, int index, N item) {
		// The name ranks by list position, the label adds 10^4 and the i-th alias adds 10^(i+4),
		// so item 3's label ranks 10003 and its second alias 100003.
		addToAutoSuggest(item.getName(), item, tree, index);
		// The label is skipped when it is the same String instance as the name, as
		// NamedObject.getLabel returns.
		if (item.getLabel()!=null && item.getLabel() != item.getName()) {
			addToAutoSuggest(item.getLabel().toLowerCase(), item, tree, (int) (index+Math.pow(10, 4)));
		}
		if (item instanceof HasAliases) {
			HasAliases alias = (HasAliases) item;
			String[] aliases = alias.getAliases();
			if (aliases !=null) {
				for (int i=0; i<aliases.length; i++) {
					addToAutoSuggest(aliases[i], item, tree, (int) (index+Math.pow(10, (i+4))));
				}
			}
		}
	}
	public void clear() {
		map.clear();
		list.clear();
		if (tree != null) {
			tree.clear();
		}
	}
	public boolean containsKey(String name) {
		return map.containsKey(name);
	}
	/** Builds as necessary...*/
	public N ensureObject(String name, Callable<N> construct) {
		N object = get(name);
		if (object==null) {
			try {
				object = construct.call();
			} catch (Exception e) {
				throw ExceptionUtil.wrap(e);
			}
			// The new object is keyed by its own getName, not by the name argument.
			put(object);
		}
		return object;
	}
	/** Builds as necessary...*/
	public <T extends NamedObject> N ensureObject(String name, Class<T> nClass) {
		T object = (T) get(name);
		if (object==null) {
			try {
				// This needs an accessible no-argument constructor, and the name is set only after
				// construction.
				object = nClass.newInstance();
			} catch (InstantiationException e) {
				throw ExceptionUtil.wrap(e);
			} catch (IllegalAccessException e) {
				throw ExceptionUtil.wrap(e);
			}
			object.setName(name);
			put((N) object);
		}
		return (N) object;
	}
	@Override
	public boolean equals(Object obj) {
		NamedMap other = (NamedMap) obj;
		if (other.getSize() != getSize()) {
			return false;
		}
		// With equal sizes, an intersection as large as list means the same elements in any order.
		return (ListUtils.intersection(other.list, list)).size() == list.size();
	}
	public void fillPrefixKeys(String prefix, List<N> keyList, int max) {
		fillPrefixKeys(prefix, keyList, max, null);
	}
	public void fillPrefixKeys(String prefix, List<N> keyList, int max, Filter<N> filter) {
		fillPrefixKeys(prefix, keyList, max, filter, false);
	}
	public void fillPrefixKeys(String prefix, List<N> keyList, int max, Filter<N> filter, boolean alreadyConcurrent) {
		if (prefix == null || prefix.length()==0) {
			return;
		}
		int count = 0;
		SortedMap<String, N> map = getPrefixMap(prefix);
		try {
			for (Map.Entry<String, N> entry : map.entrySet()) {
				if (count >= max) {
					return;
				}
				N value = entry.getValue();
				// One item can appear under several keys (name, label, acronym), so it is
				// collected only once.
				if (keyList.contains(value) == false) {
					if (filter==null || filter.include(value)) {
						keyList.add(value);
						count++;
					}
				}
			}
		} catch (ConcurrentModificationException e) {
			if (alreadyConcurrent) {
				throw e;
			}
			// The single retry keeps what was already collected, and the contains check skips
			// those items, but count restarts at zero; a second ConcurrentModificationException
			// propagates.
			fillPrefixKeys(prefix, keyList, max, filter, true);
		}
	}
	public N get(int index) {
		return list.get(index);
	}
	public N get(String name) {
		return map.get(name);
	}
	/** Returns a list in order by [name]  */
	public List<N> getAlphabeticalList() {
		// This sorts the backing list in place, so get(int), iteration and later index rebuilds
		// follow the new order.
		Collections.sort(list, Comparator.comparing(Namable::getName));
		return list;
	}
	public N getAnyMatch(String key) {
		N item = get(key);
		if (item != null) {
			return item;
		}
		ArrayList<N> matching = new ArrayList();
		// Only the first hit is used; the exact get is case-sensitive, but the prefix search is
		// not.
		fillPrefixKeys(key, matching, 2);
		if (matching.size()==0) {
			return null;
		}
		return matching.get(0);
	}
	@Override
	public Object getElementAt(int index) {
		return list.get(index);
	}
	public N getFirst() {
		return list.get(0);
	}
	public N getGoodMatch(String key) {
		N item = get(key);
		if (item != null) {
			return item;
		}
		ArrayList<N> matching = new ArrayList();
		// Prefix hits are only candidates, and one is returned only if its name, label or an alias
		// equals key ignoring case, e.g. "FOO" finding "foo".
		fillPrefixKeys(key, matching, 4);
		for (N cand : matching) {
			if (key.equalsIgnoreCase(cand.getName()) || key.equalsIgnoreCase(cand.getLabel())) {
				return cand;
			}
			if (cand instanceof HasAliases) {
				HasAliases alias = (HasAliases) cand;
				String[] aliases = alias.getAliases();
				if (aliases != null) {
					for (String str : aliases) {
						if (key.equalsIgnoreCase(str)) {
							return cand;
						}
					}
				}
			}
		}
		return null;
	}
	public List<N> getListCopy() {
		return new ArrayList(list);
	}
	/** Be really careful with messing with this map -- it does not update the list or the prefix index */
	public HashMap<String, N> getMap() {
		return map;
	}
	/** Return all of the keys that start with this prefix. Case insensitive. */
	public SortedMap<String, N> getPrefixMap(String prefix) {
		// Separators are normalised to spaces only for prefixes over two characters, so "ab_c"
		// becomes "ab c" and matches the space-joined keys, while "a_" stays as it is.
		if (prefix.length() > 2) {
			prefix = prefix.replaceAll("[_ \\-]", " ");
		}
		prefix = prefix.toLowerCase();
		TreeMap tree = ensureTreeMap();
		SortedMap<String,N> map = tree.tailMap(prefix);
		// The range runs from the prefix up to prefix+"zzzzzz", so "ab c" selects keys in ["ab c",
		// "ab czzzzzz").
		prefix = prefix+"zzzzzz";
		map = map.headMap(prefix);
		return map;
	}
	public List<N> getPrefixMatches(String prefix) {
		return getPrefixMatches(prefix, 1000);
	}
	/** Return all the objects that start with prefix, up to max. */
	public List<N> getPrefixMatches(String prefix, int index) {
		ArrayList<N> matching = new ArrayList();
		fillPrefixKeys(prefix, matching, index);
		return matching;
	}
	@Override
	public int getSize() {
		return list.size();
	}
	public List<N> getSortedList(Comparator<N> comparator) {
		Collections.sort(list, comparator);
		return list;
	}
	@Override
	public Iterator<N> iterator() {
		return list.iterator();
	}
	public Set<String> keySet() {
		return map.keySet();
	}
	public NamedList<N> parseList(String list, boolean throwErrorOnNonMatch) {
		return NamedList.parseList(list, this, throwErrorOnNonMatch);
	}
	public void put(N n ) {
		String name = n.getName();
		assert name != null : n + " should not have a null name";
		Object old = get(name);
		// The same instance is a no-op; a different object under the same name replaces the old
		// one in the map and moves to the end of the list.
		if (old != null) {
			if (old == n) {
				return;
			}
			list.remove(old);
		}
		map.put(name, n);
		list.add(n);
		// Dropping the index here makes the next prefix lookup rebuild it with the new item.
		tree = null;
	}
	public final N remove(N obj) {
		return remove(obj.getName());
	}
	public N remove(String name) {
		N val = map.remove(name);
		if (val != null) {
			list.remove(val);
			tree = null;
		}
		return val;
	}
	public boolean removeByValue(Object value) {
		// The list and index change even when no map entry matches.
		list.remove(value);
		tree = null;
		for (Map.Entry<String, N> entry : map.entrySet()) {
			if (value.equals(entry.getValue())) {
				map.remove(entry.getKey());
				// Returning straight after the removal ends the iteration before the modified map
				// is iterated further.
				return true;
			}
		}
		return false;
	}
	/** Used for GUI listeners */
	@Override
	public void removeListDataListener(ListDataListener l) {}
	public N require(String key) {
		return map.require(key);
	}
	@Override
	public String toPrettyString() {
		StringBuilder accum = new StringBuilder();
		toPrettyString("\n", accum);
		return accum.toString();
	}
	@Override
	public void toPrettyString(String prefix, StringBuilder buf) {
		for (N object : list) {
			// Every item must implement PrettyPrintable, or this cast throws.
			PrettyPrintable pretty = (PrettyPrintable) object;
			pretty.toPrettyString(prefix, buf);
		}
	}
	@Override
	public String toString() {
		return list.toString();
	}
	public List<N> values() {
		return list;
	}
	protected void addToAutoSuggest(String key, N item, TreeMap tree, int index) {
		if (key == null) {
			Log.severe(new IllegalStateException("How did we get a null key here?"));
			return;
		}
		assert tree.containsKey(key) == false : this+" already contains "+item;
		// The index suffix keeps keys for different items and ranks distinct when their text is
		// the same.
		String suffix = "  #"+StringUtil.prepend(index, 10);
		String lowerCase = key.toLowerCase();
		tree.put(lowerCase + suffix, item);
		if (useAcronyms) {
			// For example, "big_red-2x" gives the acronym "br2x" (a part that starts with a digit
			// is kept whole), the joined form "big red 2x" and the run-together form "bigred2x".
			String[] parts = lowerCase.split("_|[-]|[ ]");
			StringBuilder acr = new StringBuilder();
			StringBuilder sum = new StringBuilder();
			suffix = "  #" + StringUtil.prepend(index, 10);
			StringBuilder mushed = new StringBuilder();
			try {
				for (String part : parts) {
					if (!StringUtil.isEmpty(part)) {
						char charactor = part.charAt(0);
						if (Character.isDigit(charactor)) {
							acr.append(part);
						} else {
							acr.append(charactor);
						}
						if (sum.length() > 0) {
							sum.append(" ");
						}
						sum.append(part);
						mushed.append(part);
					}
				}
				if (parts.length > 0) {
					tree.put(sum.toString() + suffix, item);
					tree.put(mushed.toString() + suffix, item);
				}
				tree.put(acr.toString() + suffix, item);
			} catch (Throwable e) {
				Log.warning(key + " chould not be added to auto", e);
			}
		}
	}
	protected boolean isSkipped(N item) {
		return item instanceof Hidable && ((Hidable) item).isHidden();
	}

	private TreeMap ensureTreeMap() {
		if (tree==null) {
			tree = new TreeMap<String, N>();
			int index = 0;
			for (N item : list) {
				// The index is counted before hidden items are skipped, so rank stays tied to list
				// position.
				index++;
				if (isSkipped(item)) {
					continue;
				}
				addToAutoSuggest(tree, index, item);
			}
		}
		return tree;
	}
}
