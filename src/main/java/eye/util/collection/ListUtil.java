/*
 * Static helpers that build, merge, search, reorder and print java.util.List values, mostly raw
 * lists. No method here reads or writes shared state, so calls can come in any order. Larger
 * helpers are built from smaller ones: each numbered create overload extends the next shorter one,
 * flatten chains through the flattenedAux overloads, insertElement depends on removeSame, and the
 * string helpers feed into the Appendable form of toString. Some methods change the list passed in
 * (addUnion, dedup, insertElement, replace, replaceAll, shuffleWithWeeklySeed), while most others
 * build and return a new list.
 */
package eye.util.collection;

import eye.util.DateUtil;
import eye.util.ExceptionUtil;
import eye.util.Namable;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.UtilException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ListUtil {
  /**
   * One ArrayList instance shared by every caller of this field; no method in this class uses it.
   */
  public static final ArrayList EMPTY_LIST = new ArrayList();

  public static void addAll(List lst, Iterator newElements) {
    if (newElements != null) {
      while (newElements.hasNext()) {
        Object element = (Object) newElements.next();
        lst.add(element);
      }
    }
  }

  public static void addAll(List lst, Object[] array) {
    for (Object element : array) {
      lst.add(element);
    }
  }

  /**
   * A null accumulator is replaced by a new one-element list, so callers must keep the returned
   * reference rather than the argument.
   */
  public static List addTo(List accum, Object item) {
    if (accum == null) {
      accum = ListUtil.create(item);
    } else {
      accum.add(item);
    }
    return accum;
  }

  /**
   * Copies position i of three parallel lists into accum[0..2]; accum needs at least three lists,
   * and each source list needs an index i.
   */
  public static void addToEachList(List[] accum, List list1, List list2, List list3, int i) {
    accum[0].add(list1.get(i));
    accum[1].add(list2.get(i));
    accum[2].add(list3.get(i));
  }

  public static void addToEachList(List[] lists, Object object1, Object object2, Object object3) {
    lists[0].add(object1);
    lists[1].add(object2);
    lists[2].add(object3);
  }

  /**
   * Membership is tested with contains (equals), so an item that repeats in secondary is added
   * only once, and items already in primary are skipped.
   */
  public static void addUnion(List primary, List secondary) {
    for (int i = 0; i < secondary.size(); i++) {
      Object obj = secondary.get(i);
      if (!primary.contains(obj)) {
        primary.add(obj);
      }
    }
  }

  /**
   * A List argument is merged element by element rather than added as a single element.
   */
  public static void addUnion(List primary, Object secondary) {
    if (secondary instanceof List) {
      ListUtil.addUnion(primary, (List)secondary);
    } else {
      if (!primary.contains(secondary)) {
        primary.add(secondary);
      }
    }
  }

  public static <T> List<T> addUnique(List<T> list, T item) {
    if (list == null) {
      list = new ArrayList<T>();
    }
    assert item != null : "Cannot add null to list";
    if (!list.contains(item)) {
      list.add(item);
    }
    return list;
  }

  /**
   * Pattern.matches needs the whole string to match and compiles each regex on every call; the
   * first match ends the search.
   */
  public static boolean anyMatch(List regexes, String toBeMatched) {
    for (Iterator iter = regexes.iterator(); iter.hasNext();) {
      String regex = (String)iter.next();
      if (Pattern.matches(regex, toBeMatched)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares every ordered pair (i, j) with i != j and throws on the first equal pair. It returns
   * true otherwise, so the call can sit inside an assert; a null element makes equals throw
   * NullPointerException.
   */
  public static boolean assertNoDuplicates(String owner, List x) {
    if (x == null) {
      return true;
    }
    for (int i = 0; i < x.size(); i++) {
      for (int j = 0; j < x.size(); j++) {
        if (i == j) {
          continue;
        }
        if (x.get(i).equals(x.get(j))) {
          throw new RuntimeException(x + " has a duplicate " + x.get(i) + " of owner " + owner);
        }
      }
    }
    return true;
  }

  public static boolean assertNoNulls(List contents) {
    for (int i = 0; i < contents.size(); i++) {
      if (contents.get(i) == null) {
        throw new UtilException(" at pos " + i + " " + contents + " has a null field");
      }
    }
    return true;
  }

  public static ArrayList<String> asStringList(String string) {
    // Splits on single spaces, so "a  b" gives three entries, with an empty string between a and
    // b.
    String[] split = string.split(" ");
    return (ArrayList<String>)ArrayUtil.toList(split);
  }

  /**
   * Builds every combination that takes one item from each row, e.g. [[a,b],[x,y]] gives
   * [[a,x],[b,x],[a,y],[b,y]]. The grid and each row must be non-empty, or get(0) throws.
   */
  public static List cartesianProduct(List grid) {
    List accum = new ArrayList();
    List first = (List)grid.get(0);
    for (int i = 0; i < first.size(); i++) {
      Object item = first.get(i);
      Object itemList = ListUtil.create(item);
      accum.add(itemList);
    }
    for (int i = 1; i < grid.size(); i++) {
      List current = (List)grid.get(i);
      int curAccumSize = accum.size();
      // Only the combinations that existed before this row are extended; curAccumSize is captured
      // so the copies appended below are not revisited.
      for (int j = 0; j < curAccumSize; j++) {
        List ithItem = (List)accum.get(j);
        for (int k = 1; k < current.size(); k++) {
          Object item = current.get(k);
          List l = new ArrayList(ithItem);
          l.add(item);
          accum.add(l);
        }
        ithItem.add(current.get(0));
      }
    }
    return accum;
  }
  
  /**
   * Returns {keys, values}. Both come from the same map, so index i of each list pairs up only as
   * long as the map iterates keySet and values in the same order.
   */
  public static List[] convertToListArray(Map domain) {
    List keys = new ArrayList();
    List contents = new ArrayList();
    keys.addAll(domain.keySet());
    contents.addAll(domain.values());
    List[] pair = new List[] {keys, contents};
    return pair;
  }  

  public static <Z> List<Z> copy(List<Z> list) {
    ArrayList<Z> l = new ArrayList<Z>();
    l.addAll(list);
    return l;
  }

  public static List create() {
    List l = new ArrayList();
    return l;
  }

  public static List create(Iterator iter) {
    List v = create();
    while ((iter != null) && iter.hasNext()) {
      Object next = iter.next();
      v.add(next);
    }
    return v;
  }

  /**
   * Each larger create overload delegates to the one with one fewer argument and then appends its
   * last item, so the items keep argument order.
   */
  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5) {
    List l = create(item1, item2, item3, item4);
    l.add(item5);
    return l;
  }

  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5, Object item6) {
    List l = create(item1, item2, item3, item4, item5);
    l.add(item6);
    return l;
  }

  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5, Object item6, Object item7) {
    List l = create(item1, item2, item3, item4, item5, item6);
    l.add(item7);
    return l;
  }

  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5, Object item6, Object item7, Object item8) {
    List l = create(item1, item2, item3, item4, item5, item6, item7);
    l.add(item8);
    return l;
  }

  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5, Object item6, Object item7, Object item8,
                            Object item9) {
    List l = create(item1, item2, item3, item4, item5, item6, item7, item8);
    l.add(item9);
    return l;
  }

  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5, Object item6, Object item7, Object item8,
                            Object item9, Object item10) {
    List l = create(item1, item2, item3, item4, item5, item6, item7, item8, item9);
    l.add(item10);
    return l;
  }

  public static List create(Object item1, Object item2, Object item3, Object item4, Object item5, Object item6, Object item7, Object item8,
                            Object item9, Object item10, Object item11) {
    List l = create(item1, item2, item3, item4, item5, item6, item7, item8, item9, item10);
    l.add(item11);
    return l;
  }

  public static <T> List<T> create(T item) {
    List l = create();
    l.add(item);
    return l;
  }

  public static <T> List<T> create(T item, T item2) {
    List l = create(item);
    l.add(item2);
    return l;
  }

  public static <T> List<T> create(T item1, T item2, T item3) {
    List l = create(item1, item2);
    l.add(item3);
    return l;
  }

  public static <T> List<T> create(T item1, T item2, T item3, T item4) {
    List l = create(item1, item2, item3);
    l.add(item4);
    return l;
  }

  /**
   * Creates an ArrayList of the same types as the input items
   */
  public static <T> List<T> createArray(T... items) {
    List l = new ArrayList();
    // a null array gives an empty list
    if (items == null) {
      return l;
    }
    // null elements inside the array are kept
    for (Object item : items) {
      l.add(item);
    }
    return l;
  }

  /**
   * Despite the name, the list has columnCount null entries, so set(i, ...) works for every i
   * below columnCount.
   */
  public static <X> ArrayList<X> createEmptyList(int columnCount) {
    ArrayList list = new ArrayList();
    for (int i = 0; i < columnCount; i++) {
      list.add(null);
    }
    return list;
  }

  public static List[] createListArray(int size) {
    List[] accum = new ArrayList[size];
    for (int i = 0; i < size; i++) {
      accum[i] = new ArrayList();
    }
    return accum;
  }

  /**
   * Drops null options and keeps the first occurrence of each repeated value by equals; e.g. (a,
   * null, b, a) gives [a, b].
   */
  public static <T> List<T> createNonNullAndUnique(T... options) {
    ArrayList<T> accum = new ArrayList<T>();
    for (T option : options) {
      if (option != null) {
        if (!accum.contains(option)) {
          accum.add(option);
        }
      }
    }
    return accum;
  }

  /**
   * Walks i from the end and removes x[i] if an equal element sits earlier, keeping first
   * occurrences: [a,b,a] loses index 2 and becomes [a,b]. Removing at i leaves the indices below i
   * unchanged, which is why the backward walk works. Null elements cause a NullPointerException.
   */
  public static void dedup(List x) {
    if (x == null) {
      return;
    }
    for (int i = x.size() - 1; i > 0; i--) {
      for (int j = i - 1; j >= 0; j--) {
        assert (i != j);
        if (x.get(i).equals(x.get(j))) {
          x.remove(i);
          break;
        }
      }
    }
  }

  /**
   * Splits a flat list into rows of rowSize, e.g. [1..6] with rowSize 3 gives [[1,2,3],[4,5,6]].
   * When assertions are off, leftover items beyond a whole row are dropped by the integer
   * division, and rowSize 0 throws ArithmeticException.
   */
  public static List[] divide(List source, int rowSize) {
    assert (source.size() % rowSize == 0);
    int numRows = source.size() / rowSize;
    List[] lists = new List[numRows];
    for (int row = 0; row < numRows; row++) {
      lists[row] = new ArrayList();
      for (int col = 0; col < rowSize; col++) {
        lists[row].add(source.get(row * rowSize + col));
      }
    }
    return lists;
  }

  /**
   * Null items are ignored, and presence is judged by equals through indexOf.
   */
  public static void ensureContains(List accum, Object item) {
    if ((item != null) && (accum.indexOf(item) == -1)) {
      accum.add(item);
    }
  }

  public static void ensureType(List newKeySets, Class clazz) {
    // verify that all are of the correct type
    for (Iterator iter = newKeySets.iterator(); iter.hasNext();) {
      Object element = iter.next();
      // isAssignableFrom accepts subclasses and implementations; a null element throws
      // NullPointerException at getClass.
      if (!clazz.isAssignableFrom(element.getClass())) {
        throw new RuntimeException(element + " does not conform to " + clazz);
      }
    }
  }

  /**
   * Collects the items at indices 1, 3, 5, and so on.
   */
  public static List evenElements(List items) {
    ArrayList outList = new ArrayList();
    for (int i = 1; i < items.size(); i += 2) {
      outList.add(items.get(i));
    }
    return outList;
  }

  /**
   * A null filter raises UserException. An empty filter or "all" returns the input list itself,
   * not a copy. In regex mode the whole label must match. Otherwise a filter containing " OR " is
   * split into clauses checked by StringUtil.containsAny, and a plain filter is a case-insensitive
   * substring test.
   */
  public static <T extends Namable> List<T> filter(List<? extends T> strategies, boolean regEx, final String filter) {
    if (filter == null) {
      throw new UserException("Must specify a filter", true);
    }
    if (StringUtil.isEmpty(filter) || "all".equalsIgnoreCase(filter)) {
      return (List<T>)strategies;
    }

    ArrayList<T> accum = new ArrayList<T>();
    Pattern filterPattern = null;
    String[] clauses = null;
    if (regEx) {
      filterPattern = Pattern.compile(filter);
    } else {
      if (filter.contains(" OR ")) {
        clauses = filter.split(" OR ");
      }
    }
    boolean accept;
    for (T strategy : strategies) {
      if (regEx) {
        accept = filterPattern.matcher(strategy.getLabel()).matches();
      } else {
        if (clauses != null) {
          accept = StringUtil.containsAny(strategy.getLabel(), clauses);
        } else {
          accept = StringUtils.containsIgnoreCase(strategy.getLabel(), filter);
        }
      }
      if (accept) {
        accum.add(strategy);
      }
    }
    return accum;
  }

  public static List flatten(Object a, Object b) {
    List lst = new ArrayList();
    flattenedAux(lst, a);
    flattenedAux(lst, b);
    return lst;
  }

  public static List flatten(Object a, Object b, Object c) {
    List lst = new ArrayList();
    flattenedAux(lst, a);
    flattenedAux(lst, b);
    flattenedAux(lst, c);
    return lst;
  }

  public static List flatten(Object a, Object b, Object c, Object d) {
    List answer = flatten(a, b, c);
    flattenedAux(answer, d);
    return answer;
  }

  public static List flatten(Object a, Object b, Object c, Object d, Object e) {
    List answer = flatten(a, b, c, d);
    flattenedAux(answer, e);
    return answer;
  }

  public static List flatten(Object a, Object b, Object c, Object d, Object e, Object f) {
    List answer = flatten(a, b, c, d, e);
    flattenedAux(answer, f);
    return answer;
  }

  public static List flatten(Object a, Object b, Object c, Object d, Object e, Object f, Object g) {
    List answer = flatten(a, b, c, d, e, f);
    flattenedAux(answer, g);
    return answer;
  }

  public static List flatten(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
    List answer = flatten(a, b, c, d, e, f, g);
    flattenedAux(answer, h);
    return answer;
  }

  public static void flattenedAux(List list, Collection col) {
    for (Iterator i = col.iterator(); i.hasNext();) {
      flattenedAux(list, i.next());
    }
  }

  /**
   * Recurses depth-first into Collections and Object arrays, so nested structures become one flat
   * list in order. Null and primitive arrays fall through to the else branch and are added as
   * single elements.
   */
  public static void flattenedAux(List list, Object a) {
    if (a instanceof Collection) {
      flattenedAux(list, (Collection)a);
    } else if (a instanceof Object[]) {
      flattenedAux(list, (Object[])a);
    } else {
      list.add(a);
    }
  }

  public static void flattenedAux(List list, Object[] array) {
    for (Object element : array) {
      flattenedAux(list, element);
    }
  }

  public static boolean hasContent(List<?> homeworks) {
    return ((homeworks != null) && (homeworks.size() > 0));
  }

  /**
   * Moves an element, matched by identity, to newIndex. With [a,b,c,d], inserting b at 3 removes b
   * from index 1, giving [a,c,d]; newIndex becomes 2, and the result is [a,c,b,d]. If the element
   * was absent, newIndex must not exceed the size, or add throws.
   */
  public static void insertElement(List orderedElements, Object element, int newIndex) {
    // First, remove the element if it's there
    int curIndex = removeSame(orderedElements, element);
    // If the element existed, clamp the position to the shortened list and shift it
    // down when the removed element sat before it.
    if (curIndex != -1) {
      newIndex = Math.min(orderedElements.size(), newIndex);
      if (curIndex < newIndex) {
        newIndex--;
      }
    }
    // now insert there
    orderedElements.add(newIndex, element);
    assert (orderedElements.indexOf(element) == newIndex);
  }

  /**
   * Order-sensitive equality by element; a null element in a throws NullPointerException.
   */
  public static boolean isContentEqual(List a, List b) {
    if (a.size() != b.size()) {
      return false;
    }
    for (int i = 0; i < a.size(); i++) {
      Object aItem = a.get(i);
      Object bItem = b.get(i);
      if (!aItem.equals(bItem)) {
        return false;
      }
    }
    return true;
  }

  public static boolean isEmpty(List triggers) {
    return ((triggers == null) || (triggers.size() == 0));
  }

  /**
   * Each clause takes n consecutive items joined by wordSep, and clauses are joined by clauseSep.
   * With n=2, " ", ", ", "(", ")" and [a,b,c,d], the output is "(a b, c d)". The list length
   * should be a multiple of n, or next() throws NoSuchElementException. A null list appends
   * nothing, not even begin and end.
   */
  public static void joinPhrases(StringBuffer buf, List lst, int n, String wordSep, String clauseSep, String begin, String end) {
    if (lst == null) {
      return;
    }
    buf.append(begin);
    for (Iterator i = lst.iterator(); i.hasNext();) {
      for (int j = n; j > 0; j--) {
        String s = i.next().toString();
        buf.append(s);
        if (j > 1) {
          buf.append(wordSep);
        }
      }
      if (i.hasNext()) {
        buf.append(clauseSep);
      }
    }
    buf.append(end);
  }

  /**
   * Returns the element in the indicated direction, modulus list size.
   * 
   * @param plus
   *          This can be negative to get the element before.
   */
  public static <T> T move(List<T> models, int curPos, int plus) {
    // Java's % keeps the sign of the dividend: curPos 0, plus -1, size 4 gives -1, fixed below to
    // 3. An empty list throws ArithmeticException here.
    int newPos = (curPos + plus) % models.size();
    // Account for negative remainders returned
    if (newPos < 0) {
      newPos += models.size();
    }
    return models.get(newPos);
  }

  /**
   * Collects the items at indices 0, 2, 4, and so on.
   */
  public static List oddElements(List items) {
    ArrayList outList = new ArrayList();
    for (int i = 0; i < items.size(); i += 2) {
      outList.add(items.get(i));
    }
    return outList;
  }

  /**
   * Result keeps the first occurrence of each item by equals, in original order; [a,b,a,c] gives
   * [a,b,c]. After the first pass of the outer loop every item is already present, so later passes
   * add nothing.
   */
  public static <Z> ArrayList<Z> removeDuplicates(List<Z> list) {
    ArrayList<Z> accum = new ArrayList<Z>();
    int size = list.size();
    for (int i = 0; i < size; i++) {
      for (Z item : list) {
        if (accum.indexOf(item) == -1) {
          accum.add(item);
        }
      }
    }
    return accum;
  }

  /**
   * @return The original position of the item, changing the list as
   *         appropriate. -1 if not found in list
   */
  public static int removeSame(List orderedElements, Object element) {
    // Searches from the end of the list.
    for (int i = orderedElements.size() - 1; i >= 0; i--) {
      // Compares with == rather than equals, so only the same instance matches, and the last such
      // occurrence is removed.
      if (element == orderedElements.get(i)) {
        orderedElements.remove(i);
        return i;
      }
    }
    return -1;
  }

  /**
   * Only the first element equal to target is replaced; an absent target throws RuntimeException.
   */
  public static void replace(List l, Object target, Object replacement) {
    int index = l.indexOf(target);
    if (index == -1) {
      throw new RuntimeException(target + " must exist in list to be replaced");
    }
    l.set(index, replacement);
  }

  public static void replaceAll(List l, Object target, Object replacement) {
    for (int i = 0; i < l.size(); i++) {
      // Every position whose element matches target under ObjectUtil.equals is overwritten in
      // place.
      if (ObjectUtil.equals(target, l.get(i))) {
        l.set(i, replacement);
      }
    }
  }

  public static <T> List<T> reverse(List<T> lst) {
    ArrayList<T> outList = new ArrayList<T>();
    for (int i = lst.size() - 1; i >= 0; i--) {
      outList.add(lst.get(i));
    }
    return outList;
  }

  public static void shuffleWithWeeklySeed(List list) {
    // Seeded from the most recent Saturday, so the order stays the same for the whole week
    Date d = new Date();
    d = DateUtil.roundDownToSaturday(d);
    // Collections.shuffle with a Random seeded this way gives the same permutation for lists of
    // the same size and order within that week.
    Random r = new Random(d.getTime());
    Collections.shuffle(list, r);
  }

  public static double[] toDoubleArray(List<Double> list) {
    double[] doubles = new double[list.size()];
    for (int i = 0; i < list.size(); i++) {
      // Auto-unboxing throws NullPointerException on a null entry; the same holds in toIntArray.
      doubles[i] = list.get(i);
    }
    return doubles;
  }

  public static int[] toIntArray(ArrayList<Integer> list) {
    int[] ints = new int[list.size()];
    for (int i = 0; i < list.size(); i++) {
      ints[i] = list.get(i);
    }
    return ints;
  }

  public static String toPrettyString(List<? extends PrettyPrintable> cands) {
    StringBuilder buf = new StringBuilder();
    buf.append("[");
    for (PrettyPrintable p : cands) {
      p.toPrettyString("\n\t", buf);
    }
    buf.append("\n]");
    return buf.toString();
  }

  /**
   * Returns the whole buffer's text, including anything the caller put there before this call. The
   * prefix is passed unchanged to each element.
   */
  public static String toPrettyString(List<? extends PrettyPrintable> cands, String prefix, StringBuilder buf) {
    buf.append("[");
    for (PrettyPrintable p : cands) {
      p.toPrettyString(prefix, buf);
    }
    buf.append("\n]");
    return buf.toString();
  }

  public static String toString(List lst, String sep) {
    StringBuilder accum = new StringBuilder();
    toString(lst, sep, accum);
    return accum.toString();
  }

  /**
   * A separator goes before every item except the first, e.g. [1,2,3] with "," gives "1,2,3". An
   * IOException from the Appendable is rethrown through ExceptionUtil.wrap, and a null item throws
   * NullPointerException.
   */
  public static void toString(List lst, String sep, Appendable accum) {
    try {
      for (int i = 0; i < lst.size(); i++) {
        if (i != 0) {
          accum.append(sep);
        }
        String item = lst.get(i).toString();
        accum.append(item);
      }
    } catch (IOException e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Drains the iterator into a list first; a null iterator yields an empty string.
   */
  public static String toString(String sep, Iterator iterator) {
    List l = ListUtil.create(iterator);
    return ListUtil.toString(l, sep);
  }

  public static String[] toStringArray(List lst) {
    String[] accum = new String[lst.size()];
    for (int i = 0; i < lst.size(); i++) {
      accum[i] = lst.get(i).toString();
    }
    return accum;
  }

  /**
   * Each row starts with a newline and a tab, and its cells are tab-separated: [[1,2],[3]] gives
   * "\n\t1\t2\n\t3". Every entry must be a List.
   */
  public static String toStringGrid(List matches) {
    StringBuilder accum = new StringBuilder();
    for (int i = 0; i < matches.size(); i++) {
      accum.append("\n\t");
      List element = (List)matches.get(i);
      ListUtil.toString(element, "\t", accum);
    }
    return accum.toString();
  }
}
