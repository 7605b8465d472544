package eye.util.collection;

import com.google.common.collect.AbstractIterator;

import java.util.Iterator;

/**
 * Simple Iterable class for when we want to simulate an iterable using a flat
 * input list and orphaned implement iterable in places
 */
public abstract class AbstractIterable<T> extends AbstractIterator<T>
    implements Iterable<T> {

  /**
   * Returns this, so the object can be iterated only once; a second loop finds it already
   * exhausted.
   */
  @Override
  public Iterator<T> iterator() {
    return this;
  }

}
