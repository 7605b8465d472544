/*
 * Keeps an insertion-ordered, string-keyed map and a snapshot copy taken at construction, on each
 * setValue and after each fired change. Because put and removeValue edit the map in place without
 * firing, maybeFireValueChange compares against that snapshot to fire one event and mark the vodel
 * dirty, and revertValues restores it.
 */
package eye.vodel;

import eye.vodel.event.ValueChangeEvent;

import java.util.LinkedHashMap;

/** Holds an ordered map of values keyed by string and remembers the map
 * as of the last fired value change.
 */
public class HasMapVodel<T> extends HasValueVodel<LinkedHashMap<String, T>> {


   protected LinkedHashMap<String, T> valuesWhenLastFired;

   public HasMapVodel() {
      setValue(new LinkedHashMap<String, T>(),false);
   }

   public T get(String key) {
      return getValue().get(key);
   }


   public void maybeFireValueChange(boolean userAction) {
      // Map equality ignores entry order, so reordering alone fires nothing.
      if (!valuesWhenLastFired.equals(getValue())) {
         new ValueChangeEvent(userAction).fireOn(this);
         updateLastFired();
         setDirty(true);
      }
   }

   /** Maps cannot be populated from a string */
   @SuppressWarnings("unchecked")
   @Override
   public void populate(String toParse) {
      throw new IllegalStateException();
   }

   public T populateValue(Object value) {
      return (T) value;
   }

   public void put(String key, T value) {
      getValue().put(key, value);
   }


   public void removeValue(T value) {
      // Removes only the first entry whose value equals the argument; keys are not consulted.
      getValue().values().remove(value);
   }

   public void revertValues() {
      assert valuesWhenLastFired != null;
      value = (LinkedHashMap<String, T>) valuesWhenLastFired.clone();
   }

   @Override
   public void setValue(LinkedHashMap<String, T> newValue, boolean userInput) {
      super.setValue(newValue, userInput);
      updateLastFired();
   }

   public int size() {
      if (getValue() == null) {
         return 0;
      }
      return getValue().size();
   }


   public void updateLastFired() {
      // The clone is shallow, so mutating a stored value object goes undetected.
      valuesWhenLastFired = (LinkedHashMap<String, T>) getValue().clone();
   }

}
