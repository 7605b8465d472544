/*
 * Resolves names, autocomplete prefixes and free phrases to props across entities. A name of the
 * form "SYMBOL:Name" goes to that symbol's entity, which is created through the abstract create on
 * first use and cached. A bare name goes to thisEntity, which setThis must supply before lookups.
 * Most public lookups call ready() first. Suggestions, name guesses and phrase guesses each fall
 * back to looser matching when a stricter match fails.
 */
package eye.prop;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.util.NamedMap;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class PropLookupService extends EyeService {
   protected static final String CUSTOM_PROP_DESCRIPTION = "custom prop";

   /**
    * Callers such as Prop.register reach the lookup service through this accessor, which returns
    * the MorningstarPropService registered in ServiceEnv.
    */
   public static MorningstarPropService get() {
      return ServiceEnv.get().requireService(MorningstarPropService.class);
   }

   /**
    * Anything longer than 7 characters counts. A shorter name must start with an uppercase letter
    * or end in a digit followed by q or y, as in "eps2q".
    */
   public static boolean isProbablyProp(String propName) {
      if (propName.length() > 7) {
         return true;
      }
      boolean matched = propName.matches("[A-Z].*|.*[0-9][qy]");
      return matched;

   }

   /**
    * Orders by Frequency, with important first, then by shortLabel when the frequencies are equal.
    */
   private static void sortByFrequency(ArrayList<Prop> suggest) {

      suggest.sort((o1, o2) -> {
         int check = ObjectUtil.compare(o1.frequency, o2.frequency);
         if (check == 0) {
            check = ObjectUtil.compare(o1.shortLabel, o2.shortLabel);
         }
         return check;
      });
   }

   protected Set<String> entityNames;
   /**
    * Lazy index from each lowercase word of a category label to that category's first child. It is
    * built on the first guessByAnyPhrase call and not rebuilt afterwards.
    */
   private Multimap<String, Prop> byWord;
   private PropMap thisEntity;
   /**
    * Entities keyed by name, filled by setThis and by ensureOwner.
    */
   protected final NamedMap<PropMap> entities = new NamedMap();

   public PropLookupService() {
      setGlobalService(true);
   }

   public void addSuggestions(ArrayList list, String text, OpType returnType) {
      addSuggestions(list, text, returnType, 20);
   }

   /**
    * adds the props matching the given text and return type to the list, up to the limit
    *
    * @param list
    * @param text
    * @param returnType
    * @param limit
    */
   public void addSuggestions(ArrayList list, String text, OpType returnType, int limit) {
      // Text must already be lowercase.
      assert text.contentEquals(text.toLowerCase());
      // For "salest" the call first adds matches for "salest12m", so T12M props come ahead of the
      // plain parse.
      if (text.length() > 3 && text.endsWith("t")) {// typed T12M
         addSuggestions(list, text + "12m", returnType, limit);
      }
      // Rewrites the colon so "fred:" is not taken as an entity separator.
      if (text.startsWith("fred:")) {
         text = text.replace("fred:", "fred_");
      }
      PropLookupFilter filter = new PropLookupFilter(text);
      // Uses the text with the time suffix removed, so "sales2q" searches for "sales" with code
      // 2Q.
      text = filter.text;
      int index = text.indexOf(":");
      NamedMap manager = getProps(returnType);
      // A colon at position 0 is not a symbol separator, so the text is searched as a plain
      // prefix.
      if (index > 0) {

         String symbol = text.substring(0, index);
         // A symbol that does not look like a ticker adds nothing to the list.
         if (!EditorPropService.matchesTicker(symbol)) {
            return;
         }
         String propKey = text.substring(index + 1);
         PropMap owner = this.ensureOwner(symbol);
         // Entities named B plus one digit are searched on their own prop keys.
         if (owner != null && isBx(owner)) {
            owner.allProps.fillPrefixKeys(propKey, list, limit, filter);
            return;
         } else {

            // find matching props on this entity, then require the owner's counterpart of each non-global one
            ArrayList<Prop> alt = new ArrayList<>();
            // Other entities reuse this entity's matches and then require each one's "SYMBOL:name"
            // counterpart. Global props are skipped because they carry no owner prefix.
            manager.fillPrefixKeys(propKey, alt, 20, filter);
            NamedMap<Prop> ownerMap = owner.getMap(returnType);
            String prefix = symbol.toUpperCase() + ":";
            for (Prop altProp : alt) {
               if (!altProp.global) {
                  String name = prefix + altProp.getName();
                  Prop p = ownerMap.require(name);
                  if (filter.include(p)) {
                     list.add(p);
                  }
               }
            }
         }
      } else {
         ArrayList<Prop> suggest = new ArrayList<>();
         // Subtracts what is already in the list, for example what the t12m call above added, so
         // the total stays within limit.
         int propLimit = limit - list.size();
         manager.fillPrefixKeys(text, suggest, propLimit, filter);
         list.addAll(suggest);
      }

      // When the single suggestion is a 1Q prop, the rest of its category is added without
      // duplicates.
      if (list.size() == 1) {
         // if there is only one suggestion, also show the rest of its category.
         for (int i = 0, length = list.size(); i < length; i++) {
            Object item = list.get(i);
            if (item instanceof Prop) {
               Prop prop = (Prop) item;
               if ("1Q".equals(prop.timeCode)) {
                  ListUtil.addUnion(list, prop.category.children);
               }
            }
         }
      }
   }

   /**
    * @NonUi
    * @param symbol
    * @return
    */
   public PropMap ensureOwner(String symbol) {
      // Creates an unregistered entity on first request for a symbol and caches it for later
      // calls.
      assert StringUtil.notEmpty(symbol);
      PropMap entity = entities.get(symbol);
      if (entity == null) {
         entity = create(symbol, false);
         entities.put(entity);
      }
      return entity;
   }

   public Prop getByPhrase(String key) {
      return getByPhrase(key, false);
   }

   /**
    * @NonUi<br> look up a prop by its full name
    * @param name
    * @return
    */
   public Prop getProp(String name) {
      // For "AAPL:Sales" the prop is looked up in AAPL's allProps under the full name. Missing X_
      // and Z_ names become global custom props with the text after the first underscore as label,
      // so "X_Margin" gets label "Margin". Missing Qd_ and Fred_ names become special props. Any
      // other miss returns null.
      ready();
      PropMap entity = getEntity(name);
      if (entity == null) {
         return null;
      }
      Prop prop = (Prop) entity.allProps.get(name);
      if (prop == null) {
         if (name.startsWith("X_") || name.startsWith("Z_")) {
            prop = thisEntity.create(name, name, CUSTOM_PROP_DESCRIPTION, null).becomeGlobal();
            prop.setLabel(name.substring(name.indexOf("_") + 1));
            prop.global = true;
         } else if (name.startsWith("Qd_")) {
            prop = new QdProp(name);
            // The owner must be set before register, which reads owner.allProps.
            prop.owner = thisEntity;
            prop.register();
         } else if (name.startsWith("Fred_")) {
            prop = new FredProp(name);
            prop.owner = thisEntity;
            prop.register();
         }
      }
      return prop;
   }

   /**
    * @NonUI<br> the props of this entity for the given type
    * @param type
    * @return
    */
   public NamedMap<Prop> getProps(OpType type) {
      ready();
      return thisEntity.getMap(type);
   }

   /**
    * @NonUI<br> the props of the entity of the given name for the given type
    * @param name
    * @param type
    * @return
    */
   public NamedMap<Prop> getProps(String name, OpType type) {
      ready();
      PropMap entity = getEntity(name);
      return entity.getMap(type);
   }

   public PropMap<Prop> getThisEntity() {
      ready();
      return thisEntity;
   }

   /**
    * @NonUI<br> guesses a prop from the words of the text matching category labels.
    * @param text
    * @return
    */
   public Prop guessByAnyPhrase(String text) {

      // Splits camel-case text into lowercase words. Each word must appear in some category label,
      // and the candidates are the intersection across all words. An empty intersection returns
      // null, and several candidates are resolved by frequency.
      text = StringUtil.addSepToJavaNormalFormName(text, " ");
      text = text.toLowerCase();
      if (byWord == null) {
         byWord = ArrayListMultimap.create();
         for (Prop.PropCat cat : getThisEntity().cats) {
            String label = cat.getLabel().toLowerCase();
            for (String word : label.split(" ")) {
               byWord.put(word, cat.children.get(0));
            }
         }
      }

      Collection<Prop> cands = null;
      for (String word : text.split(" ")) {
         Collection<Prop> props = byWord.get(word);
         if (cands == null) {
            cands = props;
         } else {
            // For "net income", only categories whose labels contain both "net" and "income"
            // remain.
            cands = CollectionUtils.intersection(cands, props);
            if (cands.size() == 0) {
               return null;
            }
         }

      }

      if (cands.size() == 0) {
         return null;
      }
      if (cands.size() == 1) {
         return cands.iterator().next();
      }
      ArrayList<Prop> props = new ArrayList(cands);
      sortByFrequency(props);
      return props.get(0);
   }

   /**
    * @NonUI<br> guesses a prop from its name or a phrase
    * @param propName
    * @return
    */
   public Prop guessProp(String propName) {
      // Tries in order: "Fred:" rewritten to "Fred_", rejection of a non-ticker prefix, an exact
      // getProp lookup, a close match among this entity's props, and finally a phrase match if the
      // name looks like a prop.
      if (propName.contains(":")) {
         if (propName.startsWith("Fred:")) {
            return guessProp(propName.replace("Fred:", "Fred_"));
         }
         String prefix = propName.substring(0, propName.indexOf(":"));
         if (!EditorPropService.matchesTicker(prefix)) {
            return null;
         }
      }
      Prop prop = getProp(propName);
      if (prop != null) {
         return prop;
      }
      Prop p = (Prop) thisEntity.allProps.getGoodMatch(propName);
      if (p == null && isProbablyProp(propName)) {
         return getByPhrase(propName);
      }
      return p;

   }

   public boolean isBx(PropMap entity) {
      // Matches only "B" followed by exactly one digit.
      return entity.getName().matches("B[0-9]");
   }

   protected abstract PropMap create(String name,  boolean register);

   /**
    * A name without a separator belongs to thisEntity. A name with one belongs to the entity named
    * by its prefix, created on demand.
    */
   protected PropMap getEntity(String name) {

      if (name.startsWith("Fred:")) {
         name = name.replace("Fred:", "Fred_");
      }
      int split = name.indexOf(Prop.SEP);
      if (split == -1) {
         assert thisEntity != null;
         return thisEntity;
      }
      String entityName = name.substring(0, split);
      return ensureOwner(entityName);
   }

   protected void setThis(PropMap thisEntity) {
      // Compares references, so the name must be the THIS constant itself and not merely an equal
      // string.
      assert thisEntity.getName() == PropMap.THIS;

      entities.put(thisEntity);
      this.thisEntity = thisEntity;
   }

   /**
    * Each part must occur in the label after the previous match. The first part must start the
    * label. A later alphabetic part that does not directly follow the previous match must start at
    * an uppercase letter. If "NetInc" splits into "Net" and "Inc", label "Net Income" passes:
    * "Net" is at 0 and "Inc" is at 4 on an uppercase "I".
    */
   private Prop getByPhrase(String key, boolean everyLetter) {
      String parts[];
      if (everyLetter) {
         parts = key.split("");
      } else {
         parts = StringUtil.addSpacesToJavaNormalFormName(key).split("[ ]");
      }
      String first = parts[0];
      Collection<Prop> props = getThisEntity().allProps.getPrefixMap(first).values();

      for (Prop p : props) {
         int index = -1;
         boolean matches = true;

         String label = p.getLabel();
         for (String part : parts) {
            int newIndex = StringUtils.indexOfIgnoreCase(label, part, index + 1);
            if (newIndex == -1) {
               matches = false;
            } else if (newIndex == (index + 1)) {
               matches = true;
            } else if (index == -1 && newIndex != 0) {
               matches = false;
            } else {
               matches = !StringUtils.isAlpha(part) || Character.isUpperCase(label.charAt(newIndex));
            }
            if (!matches) {
               break;
            }
            index = newIndex;
         }
         if (matches) {
            return p;
         }
      }

      // If the word split finds nothing, the search is retried with one character per part.
      if (!everyLetter) {
         return getByPhrase(key, true);
      }
      return null;
   }

}
