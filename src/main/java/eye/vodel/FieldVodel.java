package eye.vodel;

import eye.util.HtmlUtil;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.page.Env;

/**
 * A vodel holding a single field value.
 */
public abstract class FieldVodel<V> extends HasValueVodel<V> {
   /** Where the label of a field is placed relative to the field.
    */
   public enum LabelPos {
      /** No label */
      None,
      /** Above the field */
      North,
      /** To the left of the field */
      West,
      /** As a section heading */
      Section,
      /** To the right of the field */
      East;

   }

   /**
    * These static flags are shared by every field.
    */
   private static boolean dropReadOnlyInputLabels = true;

   /** If the value is null, should we even render this field? */
   private static boolean hideEmptyFields = true;

   public static boolean isDropReadOnlyInputLabels() {
      return dropReadOnlyInputLabels;
   }

   public static boolean isHideEmptyFields() {
      return hideEmptyFields;
   }

   public static void setDropReadOnlyInputLabels(boolean value) {
      dropReadOnlyInputLabels = value;
   }

   public static void setHideEmptyFields(boolean hideEmptyFields) {
      FieldVodel.hideEmptyFields = hideEmptyFields;
      Log.config("Hide empty fields :" + hideEmptyFields, "render");
   }

   public static void setRequiredFields(String... fieldNames) {
      for (String fieldName : fieldNames) {
         // Each name must resolve to a FieldVodel, or the cast throws ClassCastException.
         FieldVodel<?> s = (FieldVodel<?>) Env.require(fieldName);
         s.setRequired(true);
      }
   }

   public LabelPos labelPos = LabelPos.None;

   /** Instructions are tied to fields (that are on individual pages)
    * and pop up when needed
    */
   private String instructions;

   private boolean required;

   private String userHandle;

   private String defaultContent = "";

   /**
    * Keeps the slave's value in step with this field's value.
    */
   public void addSlave(final FieldVodel<V> slave) {
      // The handler runs on every later change, programmatic ones included. The slave is set with
      // userInput false, so it is neither validated nor dirtied.
      addValueChangeHandler((e) -> {
         slave.setValue(getValue(), false);
      });
      // A null master value is not copied at registration, so the slave keeps its own value until
      // the master changes.
      if (getValue() != null) {
         slave.setValue(getValue(), false);
      }
   }

   /** Sets the label, upper casing the first letter of each word.
    * @param label
    */
   public void convertToLabel(String label) {
      // Each space-separated word gets its first letter upper cased, e.g. "first name" becomes
      // "First Name".
      if (label != null) {
         String[] labelWords = label.split(" ");
         StringBuilder accum = new StringBuilder();
         for (String labelWord : labelWords) {
            accum.append(StringUtil.upperCaseFirstLetter(labelWord));
            accum.append(" ");
         }
         label = accum.toString().trim();
      }
      super.setLabel(label);
   }

   public String formatValue() {
      // A null value shows defaultContent, which is "" unless set, instead of "null".
      if (value == null) {
         return defaultContent;
      }
      return value.toString();
   }

   /** Formats the value for editing; empty when there is no value. */
   public String formatValueForEdit() {
      // Editing shows empty rather than defaultContent, so placeholder text is never edited as if
      // it were a value.
      if (getValue() == null) {
         return "";
      }
      return formatValue();
   }

   public String getDefaultContent() {
      return defaultContent;
   }

   public String getInstructions() {
      return instructions;
   }

   public String getUserHandle() {
      // Falls back from the explicit handle to the label, then to the name.
      if (userHandle != null) {
         return userHandle;
      }
      if (getLabel() != null) {
         return getLabel();
      }
      return getName();
   }

   public boolean isRequired() {
      return required;
   }

   /** Sets the given string as the value, without user input handling.
    */
   @Override
   public void populate(String fieldInfo) {
      // The cast is unchecked, so V must accept a String.
      setValue((V) fieldInfo, false);
   }

   public void setDefaultContent(String defaultContent) {
      this.defaultContent = defaultContent;
   }

   public void setInstructions(String parenthetical) {
      instructions = parenthetical;
   }

   public void setRequired(boolean required) {
      this.required = required;
   }

   public void setUserHandle(String userHandle) {
      this.userHandle = userHandle;
   }

   public void toHtml(StringBuilder accum) {
      if (getValue() != null && getLabel() != null) {
         HtmlUtil.emitField(getLabel(), value, accum);
      }
   }

   @Override
   public void toPrettyString(String prefix, StringBuilder b) {
      super.toPrettyString(prefix, b);
      b.append(":" + getValue());
   }

   /**
    * Final and empty, so subclasses cannot run code between the value change and the event.
    */
   @Override
   protected final void onValueChange() {
   };

   @SuppressWarnings("unchecked")
   @Override
   protected String validate(V newValue) {
      // Only null fails the required check; an empty string passes.
      if (newValue == null && isRequired()) {
         return getLabel() + " must have a value";
      }
      return null;
   }
}
