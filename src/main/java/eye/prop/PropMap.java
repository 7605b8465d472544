/*
 * Holds one entity's props in several NamedMaps: allProps, plus a map per op type that
 * Prop.setOwner picks from the prop's opType. create builds props whose names carry this map's
 * owner prefix, and getMap selects the map for a lookup type. Each map's autocomplete hook leaves
 * out hidden props and indexes timed props under their root name and short label.
 */
package eye.prop;

import eye.util.NamedMap;
import eye.util.NamedObject;
import eye.util.logging.Log;

import java.util.TreeMap;

/**
 * Prop Entity
 *
 *
 */
public class PropMap<P extends Prop> extends NamedObject {
   public static final String THIS = "This";

   public NamedMap<P> boolProps = createNamedMap();

   public NamedMap<P> numProps = createNamedMap();
   public NamedMap<P> allProps = createNamedMap();
   public NamedMap<P> dateProps = createNamedMap();
   public NamedMap<P> timeProps = createNamedMap();

   private String owner;
   public NamedMap<Prop.PropCat> cats;

   /**
    * creates and registers a prop
    *
    * @param name
    * @param label
    * @param desc
    * @param category
    */
   public Prop create(String name, String label, String desc, Prop.PropCat category) {
      return create(name, label, desc, category, true);
   }

   /**
    * @param name
    * @param label
    * @param desc
    * @param category
    * @param register
    */
   public Prop create(String name, String label, String desc, Prop.PropCat category, boolean register) {
      // With owner "AAPL", name "Sales" becomes "AAPL:Sales".
      if (owner != null) {
         name = owner + Prop.SEP + name;
      }

      assert desc != null;
      // Reached only when assertions are disabled, in which case the prop is still created.
      if (desc == null) {
         Log.warning("Property " + name + " does not have a description");
      }
      OpType type = OpType.numOp;
      // "IsProfitable", "X_IsProfitable" and "Z_IsProfitable" become boolean props. Every other
      // name becomes numeric, so this method makes no date props.
      if (name.startsWith("Is") || name.startsWith("X_Is") || name.startsWith("Z_Is")) {
         type = OpType.boolOp;
      }

      Prop p = new Prop(this, name, label, desc, type, category);
      // Unregistered props stay out of this map and out of their category until register is
      // called.
      if (register) {
         p.register();
      }
      return p;

   }

   /**
    * @NonUI
    * @param returnType
    */
   public NamedMap<P> getMap(OpType returnType) {
      switch (returnType) {
         case boolOp:
            return boolProps;
         case numOp:
            return numProps;
         case wildcardOp:
            // Wildcard lookups get every registered prop. Any type not listed here throws.
            return allProps;
         case dateOp:
            return dateProps;
      }
      throw new IllegalStateException(returnType + " not supported");
   }

   public String getOwner() {
      return owner;
   }

   public boolean isThis() {
      return THIS.equals(getName());
   }

   /**
    * @NonUI<br> register a prop
    *
    * @param prop
    */
   public void put(P prop) {
      assert prop.opType != null;
      // setOwner adds the prop to allProps before choosing its typed map, and it throws for op
      // types other than bool, num and date.
      prop.setOwner(this);

   }

   public void setOwner(String owner) {
      this.owner = owner;
   }

   @Override
   public void toPrettyString(String insetString, StringBuilder b) {
      b.append(insetString);

      b.append("======Boolean=======\n" + boolProps.toPrettyString() + "\n======Number=======\n" + numProps.toPrettyString() + "\n =========All===========\n" + allProps.toPrettyString());
   }

   @Override
   public String toString() {
      StringBuilder accum = new StringBuilder();
      accum.append(boolProps.toPrettyString());
      accum.append("\n");
      accum.append(numProps.toPrettyString());
      return accum.toString();
   }

   protected NamedMap<P> createNamedMap() {

      return new NamedMap<P>() {
         @Override
         public void addToAutoSuggest(TreeMap tree, int rank, P item) {
            // Retired props, and AAII props while HIDE_AAII is set, are never offered.
            if (item.isHidden()) {
               return;
            }
            // "Sales_2Q" is indexed under root "Sales" and again under its short label with rank
            // plus 10000.
            if (item.isTimeCoded()) {
                  String rootName = item.getRootName();
                  addToAutoSuggest(rootName, item, tree, rank);
                  if (item.getLabel() != null) {
                     // also add under the short label, ranked lower
                     addToAutoSuggest(item.shortLabel, item, tree, (int) (rank + Math.pow(10, 4)));
                  }
            } else {
               // Props without a time code use the default indexing.
               super.addToAutoSuggest(tree, rank, item);
            }
         }
      };
   }

   @Override
   protected String getTypeSuffix() {
      return "Map";
   }

}
