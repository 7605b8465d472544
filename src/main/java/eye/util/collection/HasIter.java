/*
 * Exposes a raw, untyped Iterator without implementing Iterable.
 */
package eye.util.collection;

import java.util.Iterator;

public interface HasIter {
  Iterator iterator();
}
