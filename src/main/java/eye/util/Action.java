/*
 * Wraps a one-argument function, act, and applies it to a List by index: iterList discards
 * results, iterListUpdate writes each result back in place, and map collects results into a new
 * LinkedList, leaving the input unchanged.
 */
package eye.util;

import java.util.LinkedList;
import java.util.List;

public abstract class Action {
   /** Applies the action to each entry in list */
   public static void iterList(List list, Action proc) {
      iterListMaybeUpdate(list, proc, false);
   }
   /** Updates entries in list */
   public static void iterListUpdate(List list, Action proc) {
      iterListMaybeUpdate(list, proc, true);
   }
   public static List map(List list, Action proc) {
   	List accum = new LinkedList();
   	for (int i = 0; i < list.size();i++) {
   		accum.add(proc.act(list.get(i)));
   	}
   	return accum;
   }
	private static void iterListMaybeUpdate(List list, Action action, boolean update) {
		for (int i=0; i < list.size(); i++) {
		   Object out = action.act(list.get(i));
		   if (update) list.set(i, out);
		}
	}

	public abstract Object act(Object in);
}
