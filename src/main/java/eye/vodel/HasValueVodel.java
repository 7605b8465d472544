package eye.vodel;

import eye.util.charactoristic.HasValue;
import eye.util.event.HandlerRegistration;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.term.UserParseException;

/** A vodel that holds a value and fires value change events.
 * 
 * @param <V>
 */
public abstract class HasValueVodel<V> extends DataVodel implements HasValue<V>,
      ValueChangeEvent.HasValueChangeHandlers {

   protected V value;

   @Override
   public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
      return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
   }

   @Override
   public V getValue() {
      return value;
   }

   public boolean hasContents() {
      return getValue() != null;
   }

   /**
    * This skips the equality check, validation, dirtying and the change event.
    */
   public void setRawValue(V newValue)  {
      this.value = newValue;
   }
   
   /**
    * If the value has changed, updates the value and fires a value change
    * event.
    * 
    * @param newValue
    * @param userInput if set, validates it through the user validator
    */
   @Override
   public void setValue(V newValue, boolean userInput) {
      // An identical or equal value returns early, with no validation, dirtying or event. Null to
      // null returns through ==.
      if (newValue == value || (newValue != null && newValue.equals(value))) {
         return;
      }
      // Only user input is validated; programmatic values are never checked.
      if (userInput){
         String message = validate(newValue);
         if (message != null){
            throw new UserParseException(message);
         }
      }
      // The value is assigned before the event fires, so handlers read the new value from getValue
      // and the old one from the event.
      V oldValue = value;
      value = newValue;
      onValueChange();
      if (userInput) {
         // User edits dirty record-bound vodels. Unbound ones only mark the page out of date.
         if (isTiedToRecord()) {
            setDirty(true);
         } else if (!isIgnoreForOutOfDate()) {
            Env.getPage().setOutOfDate(true);
         }
      }
      new ValueChangeEvent(userInput, oldValue).fireOn(this);
   }

   /** Called after the value changes, before the value change event fires. */
   protected void onValueChange(){
   }
   
   protected String validate(V newValue){
      return null;
   }
}
