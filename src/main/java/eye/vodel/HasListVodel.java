package eye.vodel;

import eye.vodel.event.ValueChangeEvent;

import java.util.ArrayList;

/** Holds a list of values and remembers the list as of the last fired
 * value change.
 */
public class HasListVodel<T> extends HasValueVodel<ArrayList<T>> {


   protected ArrayList<T> valuesWhenLastFired;

   public HasListVodel() {
      // This seeds valuesWhenLastFired, which maybeFireValueChange needs to be non-null.
      setValue(new ArrayList<T>(), false);
   }

   /** @return true if the value was added (that is, it wasn't already in the
    * list)
    */
   public boolean addValue(T value) {
      // Duplicates, by equals, are rejected. Adding marks dirty but fires no event; call
      // maybeFireValueChange for that.
      if (!getValue().contains(value)) {
         getValue().add(value);
         setDirty(true);
         return true;
      }
      return false;
   }

   public boolean allowNulls() {
      return true;
   }

   public T getValue(int i) {
      return getValue().get(i);
   }

   public void maybeFireValueChange(boolean userAction) {
      // Compares against the snapshot, so order matters. The snapshot is refreshed after firing,
      // so a repeat call with no further change does nothing.
      if (!valuesWhenLastFired.equals(getValue())) {
         new ValueChangeEvent(userAction).fireOn(this);
         updateLastFired();
         setDirty(true);
      }
   }

   /** Lists cannot be populated from a string */
   @SuppressWarnings("unchecked")
   @Override
   public void populate(String toParse) {
      throw new IllegalStateException();
   }

   public T populateValue(Object value) {
      return (T) value;
   }

   public void removeValue(T value) {
      getValue().remove(value);
   }

   public void revertValues() {
      assert valuesWhenLastFired != null;
      // Bypasses setValue, so no event fires and no dirtying happens. The clone keeps the snapshot
      // apart from later edits.
      value = (ArrayList<T>) valuesWhenLastFired.clone();
   }

   @Override
   public void setValue(ArrayList<T> newValue, boolean userInput) {
      super.setValue(newValue, userInput);
      // The snapshot is refreshed even when super returned early on an equal value.
      updateLastFired();
   }

   public int size() {
      if (getValue() == null) {
         return 0;
      }
      return getValue().size();
   }

   @Override
   public void toPrettyString(String prefix, StringBuilder accum) {
      accum.append(getValue());
   }

   public void updateLastFired() {
      // The clone is shallow, so elements are shared with the live list.
      valuesWhenLastFired = (ArrayList<T>) getValue().clone();
   }

}
