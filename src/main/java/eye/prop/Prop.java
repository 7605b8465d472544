package eye.prop;

import eye.swing.Sizes;
import eye.util.ExceptionUtil;
import eye.util.Hidable;
import eye.util.LabeledObject;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * represents information about an atomic prop
 */
public class Prop extends LabeledObject implements Hidable, Cloneable {
   /**
    * change me to true and AAII props will be hidden
    */
   public static boolean HIDE_AAII = true;
   /**
    * The static AAII string
    */
   public static final String AAII = "AAII";
   /**
    * divides prop entity from name
    */
   public static final String SEP = ":";
   /**
    * org defined keyword text.
    */
   public static String institutionalPropRefText = "#018F91";
   /**
    * Accepts an optional entity prefix followed by ":", where the prefix is uppercase letters
    * (possibly none) or "B" plus a digit 1-9. The name must start with an uppercase letter. For
    * example, "B2:Sales" and "Sales" match, while "sales" and "B0x:Sales" do not.
    */
   private static final Pattern PROP_FORMAT = Pattern.compile("((([A-Z]*)|(B[1-9]))[:])?[A-Z]+[A-Za-z0-9.a_]*");

   /**
    * A prop created with this constructor will not be immediately registered.
    *
    * @param name
    */
   public Prop(PropMap owner, String name, String label, String desc, OpType type, PropCat category) {
      setName(name);
      this.opType = type;
      this.owner = owner;
      this.category = category;
      setLabel(label);
      setDescription(desc);
   }

   /**
    * @param name
    * @param type
    */
   public Prop(String name, OpType type) {
      assert name != null;
      setName(name);
      this.opType = type;
   }

   /**
    * the operation type on which this prop operates
    */
   public OpType opType;
   /**
    * entity this property belongs to
    */
   public PropMap owner;
   /**
    * specifies the unit of this property
    */
   private String unit;
   protected String shortLabel;
   /**
    * keyword defined in the sheet for the prop, will only be used to search for and describe the prop. Does not effect the functionality in other ways.
    */
   public String keywords;
   /**
    * specifies the unit label of this property
    */
   private String unitLabel;
   /**
    * specifies what category a section this prop belongs to
    */
   public PropCat category;
   /**
    * specfiies what section of Screener Data this prop belongs to
    */
   public String source;
   /*
 * is institutional source ie starts with #
 */
   public boolean isInstitutional;
   /**
    * indicates which time period prop is for
    */
   public String timeCode;
   private String timeLabel;
   /**
    * global props are not prefixed with an owner
    */
   public boolean global;
   /**
    * what the prop is replaced by.
    */
   public String replacedWith;
   /**
    * how often should a prop be used
    */
   public Frequency frequency;

   /**
    * @param propName
    * @return true if the given propName is actually prop
    */
   public static boolean isProp(String propName) {
      return PROP_FORMAT.matcher(propName).matches();
   }

   /**
    * Used by sortByFrequency to order suggestions, so the declaration order matters. rank() steps
    * by 100 from important to rare.
    */
   public enum Frequency {
      important, standard, frequent, irregular, rare;

      public boolean isCommon() {
         switch (this) {
            case important:
            case standard:
            case frequent:
               return true;
            case irregular:
            case rare:
               return false;
         }
         // Only reached if a constant is added without a case above.
         throw new IllegalStateException(this + " isnot ranked correctly. Help!");

      }

      public int rank() {
         switch (this) {
            case important:
               return 100;
            case standard:
               return 200;
            case frequent:
               return 300;
            case irregular:
               return 400;
            case rare:
               return 500;
         }
         throw new IllegalStateException(this + " isnot ranked correctly. Help!");
      }
   }

   public Prop() {
   }

   public Prop becomeGlobal() {
      global = true;
      return this;
   }

   /**
    * Object.clone() is shallow, so the copy shares category and other references with this prop.
    * The copy is renamed "<owner>:<name>" using newOwner.getOwner(). It is then registered in the
    * new owner's maps and its category.
    */
   public Prop copy(PropMap newOwner) {
      Prop newProp;
      try {
         newProp = (Prop) clone();
      } catch (CloneNotSupportedException e) {
         throw ExceptionUtil.wrap(e);
      }
      newProp.setOwner(newOwner);
      newProp.setName(newOwner.getOwner() + SEP + getName());
      newProp.register();
      return newProp;

   }

   /**
    * creates and registers a copy of this prop with the given time code applied
    *
    * @param newTimeCode
    * @param newTimeLabel
    * @return
    */
   public Prop copy(String newTimeCode, String newTimeLabel) {
      // Example: name "Sales" with code "2Q" gives "Sales_2Q", labelled shortLabel + " 2Q".
      // getRootName depends on this exact "_" + code suffix.
      Prop newProp;
      try {
         newProp = (Prop) clone();
      } catch (CloneNotSupportedException e) {
         throw ExceptionUtil.wrap(e);
      }
      newProp.setName(getName() + "_" + newTimeCode);
      newProp.setLabel(newProp.shortLabel + " " + newTimeCode);
      newProp.setTimeLabel(newTimeLabel);
      // PropLookupFilter compares time codes with ==, so the code must be interned.
      newProp.timeCode = newTimeCode.intern();
      newProp.frequency = frequency;
      if (replacedWith != null) {
         // A retired prop's time-coded copy points at the replacement's copy for the same period.
         newProp.replacedWith += "_" + newTimeCode;
      }
      newProp.register();
      return newProp;
   }

   public String getFormattedValue() {
      if (isThisOwner()) {
         return getLabel();
      }
      return owner.getName() + SEP + getLabel();
   }

   /**
    * @return the prop without the time code. If the prop is not time coded, it is the same a getName(), otherwise the name without its time code suffix.
    */
   public String getRootName() {
      if (isTimeCoded()) {
         // Assumes the name ends with "_" + timeCode, as copy(String, String) builds it. Example:
         // "Sales_2Q" with code "2Q" drops 3 chars to give "Sales".
         return getName().substring(0, getName().length() - (timeCode.length() + 1));
      }
      return getName();
   }

   public String getTimeLabel() {
      return timeLabel;
   }

   /**
    * the html tooltip
    *
    * @return
    */
   public String getToolTip() {
      StringBuilder accum = new StringBuilder();
      accum.append("<h4>");
      // The owner label is shown only for non-global props of an entity other than This.
      if (!global && owner != null && !owner.isThis()) {
         accum.append(owner.getLabel() + ":");
      }
      if (getTimeLabel() != null) {
         accum.append(shortLabel);
         if (getTimeLabel() != null) {
            accum.append(", " + getTimeLabel());
         }
      } else {
         accum.append(getLabel());
      }
      accum.append("</h4>");
      accum.append(getDescription());
      return Sizes.wrapInHtml(400, accum);
   }

   public String getTreeName() {
      if (shortLabel == null) {
         return getLabel();
      }
      return shortLabel;
   }

   public String getUnit() {
      return unit;
   }

   public String getUnitLabel() {
      return unitLabel;
   }

   /**
    * A label containing "and" is cut at "and" by StringUtil.substring and then marked "_etc".
    */
   public String getVarPrefix() {
      String pre = category == null ? getLabel() : category.getLabel();
      if (pre.contains("and")) {
         pre = StringUtil.substring(pre, null, "and") + "_etc";
      }
      return pre;
   }

   /**
    * @return true if AAII set and is AAII , otherwise false
    */
   public boolean isAAII() {
      return source != null && source.equals(AAII);
   }

   @Override
   public boolean isHidden() {
      // Any replacedWith hides the prop, including values starting with "#" that isReplaced
      // ignores.
      return isRetired() || (HIDE_AAII && isAAII());

   }

   /**
    * @return false
    */
   public boolean isImport() {
      return false;
   }

   public boolean isOutOf100() {

      // A unit label decides alone; the " rank" label suffix is checked only when there is no unit
      // label.
      if (unitLabel != null) {
         switch (unitLabel) {
            case "X%":
            case "X of 100":
               return true;
         }
      } else if (StringUtils.endsWithIgnoreCase(getLabel(), " rank")) {
         return true;
      }
      return false;
   }

   public boolean isReplaced() {
      // A "#" value makes the prop retired, and so hidden, but not replaced.
      return replacedWith != null && !replacedWith.startsWith("#");
   }

   /**
    * return true if this is has been replaced by another property.
    *
    * @return
    */
   public boolean isRetired() {
      return replacedWith != null;
   }

   /**
    * returns true if the owner of this prop is null or ThisEntity
    *
    * @return
    */
   public boolean isThisOwner() {
      return owner == null || owner.isThis();
   }

   public boolean isTimeCoded() {
      return timeCode != null;
   }

   /**
    * Requires owner and a bool, num or date opType. An existing prop under the same name is
    * overwritten; that is only logged, and the log is skipped for names PropLookupService reports
    * as auto.
    */
   public void register() {
      Prop other = (Prop) owner.allProps.get(getName());
      if (other != null) {
         if (other.isAAII() || isAAII() || source == null) {
            Log.warning("Why do we still have aaii prop " + other);
         } else {
            if (!PropLookupService.get().isAuto(other.getName())) {
               Log.warning("Why are we overwriting prop " + other.toPrettyString() + "? (source=" + other.source + ") with " + toPrettyString() + source, "controlTree");
            }
         }
      }

      // owner.put calls setOwner, which adds the prop to allProps and to the map for its type.
      owner.put(this);
      if (category != null) {
         category.add(this);
      }
   }

   /**
    * Only adds an allProps entry under oldName; the type maps and the category are not updated.
    */
   public void registerUsingOldName(String oldName) {
      owner.allProps.getMap().put(oldName, this);
   }

   /**
    * Any unit forces numOp except "T/F" (bool) and "Date" (date). unitLabel is left as it was for
    * Date, Ratio, Code, "*" and unhandled units. "%" gets "X%", which isOutOf100 checks.
    */
   public void setMUnit(String unit) {
      assert unit != null;
      unit = unit.trim();
      opType = OpType.numOp;
      switch (unit) {
         case "$":
            unitLabel = "$X";
            this.unit = "dollars";
            return;
         case "%":
            unitLabel = "X%";
            this.unit = "1 to 100";
            return;
         case "T/F":
            opType = OpType.boolOp;
            unitLabel = "X?";
            this.unit = "True/False";
            return;
         case "Number Of Days":
            unitLabel = "X days";
            this.unit = "days";
            return;

         case "Date":
            opType = OpType.dateOp;
            this.unit = "date";
            return;
         case "Ratio":
         case "Code":
         case "*":
            this.unit = unit;
            return;
      }
      // An unhandled unit is still kept verbatim after the warning.
      Log.warning(unit + " not handled");
      this.unit = unit;
      assert this.unit != null;
   }

   public void setTimeLabel(String timeLabel) {
      this.timeLabel = timeLabel;
   }

   public void setTreeName(String shortLabel) {
      this.shortLabel = shortLabel;
   }

   /**
    * Unrecognised units leave unitLabel unchanged. A null unit throws in the string switch.
    */
   public void setUnit(String unit) {
      this.unit = unit;
      switch (unit) {
         case "percent":
         case "percent to sales":
         case "percent of sales":
            unitLabel = "X%";
            return;
         case "dollars per share":
         case "dollars":
            unitLabel = "$X";
            return;
         case "millions of shares":
         case "shares in millions":
            unitLabel = "Xm";
            return;
         case "dollars in millions":
            unitLabel = "Xm";
            return;
         case "0-100, 100 being best":
            unitLabel = "X of 100";
            return;
      }

   }

   /**
    * @NonUi<br> creates HTML to show this prop differently depending on who the owner is.<br> If This, we show the label.<br> If another entity, we show the entity name and the label.
    * @return
    */
   public String toHtml() {
      if (isThisOwner()) {
         return "<HTML>" + getLabel();
      }
      return "<HTML><b>" + owner.getName() + "</b>" + SEP + getLabel();
   }

   @Override
   public void toPrettyString(String insetString, StringBuilder b) {
      b.append(getName() + ":" + opType + ", " + source);
   }

   @Override
   public String toString() {
      return getName();
   }

   @Override
   protected String getTypeSuffix() {
      return "Prop";
   }

   /**
    * The prop is added to allProps and to exactly one type map. wildcardOp is valid for getMap
    * lookups but cannot be a prop's own type, so it throws here.
    */
   protected void setOwner(PropMap entity) {
      this.owner = entity;
      entity.allProps.put(this);
      assert opType != null;
      switch (opType) {
         case boolOp:
            entity.boolProps.put(this);
            break;
         case numOp:
            entity.numProps.put(this);
            break;
         case dateOp:
            entity.dateProps.put(this);
            break;
         default:
            throw ExceptionUtil.throwUnsupported(opType);
      }
   }

   /**
    * children keep registration order. guessByAnyPhrase stands for each category by its first
    * child.
    */
   public static class PropCat extends LabeledObject {
      public PropCat() {
      }

      boolean descriptionUpdated;
      public List<Prop> children = new ArrayList();
      public String classifications;

      public void add(Prop prop) {
         children.add(prop);
      }

      @Override
      public void toPrettyString(String insetString, StringBuilder buf) {
         super.toPrettyString(insetString, buf);
         buf.append(children);
      }

      @Override
      public String toString() {
         return getLabel();
      }

      @Override
      protected String getTypeSuffix() {
         return "PropCat";
      }

   }
}
