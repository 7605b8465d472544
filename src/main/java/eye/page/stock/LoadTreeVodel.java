/*
 * Builds a navigation tree from a listings table and tracks one selected LoadNode. populate turns
 * rows whose owner has no root yet into roots. It passes the other rows to createNode, which
 * splits colon-separated labels into nested category nodes kept in the roots map under keys like
 * "Owner#Cat#Sub". Each leaf is registered by id in NavService's refs, and template leaves feed a
 * templates map that supplies root descriptions. Selection goes through setValue, which fires a
 * ValueChangeEvent; clicking a LoadNode (run) sets it as user input.
 */
package eye.page.stock;

import eye.EyeConstants;
import eye.NameInfo;
import eye.service.AuthService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.charactoristic.HasValue;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.function.Consumer;

/**
 * Tree for navigation options that are populated from listings.
 */
public class LoadTreeVodel extends ControlTreeVodel implements HasValue<LoadTreeVodel.LoadNode>,
      ValueChangeEvent.HasValueChangeHandlers {
   /**
    * Current selection; only setValue changes it, so change events stay in step with it.
    */
   private LoadNode value;
   /**
    * Becomes true once any root row's label starts with "My ", and is never reset by populate.
    */
   public boolean hasOwnContent;
   /**
    * Keyed by a template leaf's last path segment. When null, populate borrows the nav tree's map,
    * so trees share template descriptions.
    */
   protected HashMap<String, LoadNode> templates;

   public LoadTreeVodel() {
      super();
      searchHint = "Search";
   }

   public LoadTreeVodel(String name) {
      this();
      setName(name);
   }

   /**
    * Insert the item at the top of the global root.
    */
   public void addToGlobal(LoadNode nodeToAdd) {
      // Requires a root registered under EyeConstants.GLOBAL; index 0 makes the new node the first
      // child.
      ControlNode global = roots.get(EyeConstants.GLOBAL);
      assert global != null : roots.keySet() + " should include global";
      global.insert(nodeToAdd, 0);
   }

   /**
    * Insert a new item without id at the top of the global root.
    */
   public void addToGlobal(String label, String description) {
      LoadNode node = new LoadNode(label, description, null);
      addToGlobal(node);
   }

   /**
    * Adds the record under the first root.
    */
   public LoadNode addValue(EyeRecord r) {
      long id = r.getId();
      String label = r.getLabel();
      String description = r.getDescription();
      LoadNode node = new LoadNode(label, description, id);
      // Uses whichever root the roots map yields first, so the result depends on that map's
      // iteration order.
      ControlNode parent = (ControlNode) roots.values().iterator().next();
      parent.add(node);
      return node;
   }

   public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
      return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
   }

   public LoadTreeVodel.LoadNode createNode(Long id, String path, String description, String owner, ControlNode parent,
         EyeType type) {
      assert type != null;
      // A missing label is logged and replaced by "unknown" so the string handling below always
      // has a value.
      if (path == null) {
         Log.warning(description + " of type " + type + " has no label");
         path = "unknown";
      }
      LoadNode item;
      if (path.contains(":")) {
         if (path.contains("macro:")) {
         }
         // Example: path "Tools : Momentum: RSI" under parent "My Stuff" with owner "My Stuff"
         // splits into Tools, Momentum and RSI. The loop builds keys "My Stuff#Tools", then "My
         // Stuff#Tools#Momentum", and creates each missing category under the previous one. The
         // leaf is labelled "RSI" and its search text is "My Stuff Tools Momentum RSI".
         String[] split = path.split(" *: *");
         ControlNode catRoot = parent;
         StringBuilder root = new StringBuilder(parent.getName());
         StringBuilder search = new StringBuilder();
         search.append(owner);
         for (int i = 0; i < split.length - 1; i++) {
            String cat = split[i].trim();
            root.append("#" + cat);
            search.append(" ").append(cat);
            String rootKey = root.toString();
            // Categories are looked up by their accumulated key, so leaves sharing a prefix land
            // under the same category node instead of duplicates.
            ControlNode newNode = roots.get(rootKey);
            if (newNode == null) {
               newNode = new ControlNode(Style.actionRoot, cat);
               newNode.setType(type);
               roots.put(rootKey, newNode);
               newNode
                     .setDescription(
                           "<HTML><body style='width:100%'>Arbitrary user group. To add a description: <ul><li>right click on the group</li><li>select <code>'add description to group'. </code> </li></ul> <br><br><br> One Warning, if you rename a group you will have to add the description again.");
               newNode.setPrimarySearch(type.label() + " " + rootKey);
               catRoot.addCategory(newNode);
            }
            catRoot = newNode;
         }
         String subLabel = split[split.length - 1].trim();
         search.append(" ").append(subLabel);
         item = new LoadNode(path, subLabel, description, id);
         item.setPrimarySearch(search.toString());
         item.setSecondarySearch(description);
         item.setDescription(description);

         // leaf
         item.setType(type);
         catRoot.add(item);
         // The first template leaf for a given last segment wins, and later ones are left out of
         // the map. Template leaves have both search texts overwritten with "template".
         if (type == EyeType.macro && split[0].startsWith("Template") && !templates.containsKey(subLabel)) {
            // add templates to special template map
            templates.put(subLabel, item);
            item.setSecondarySearch("template");
            item.setPrimarySearch("template");
         }
      } else {
         // top level item
         item = new LoadNode(path, description, id);
         item.setType(type);
         String search = type.label() + " " + owner + "  " + path;
         item.setPrimarySearch(search);
         item.setSecondarySearch(description);

         parent.add(item);
      }
      // owner must be non-null here; any owner beginning with "My" marks the node as the user's
      // own.
      item.mine = owner.startsWith("My");
      // decide whether we get names from macro datum or from labels when getting description
      if (type == EyeType.macro && item.getDescription() != null && item.getDescription().contains("plot_")) {
         item.hasVars = true;
      }
      return item;
   }

   /**
    * LoadTree uses this to indicate account level. The root is stored in {@link #roots}.
    */
   public final ControlNode createRoot(String ownerLabel, String description, EyeType type) {
      ControlNode parent = addActionRoot(ownerLabel, Style.actionRoot, description);
      parent.setType(type);
      parent.style = Style.actionRoot;
      // Registering under the owner label lets later rows naming this owner find the root via
      // getParent.
      roots.put(ownerLabel, parent);
      return parent;
   }

   public void fireReload() {
      refresh(VodelRefreshEvent.DATA); // just rebuild tree locally;
   }

   public LoadTreeVodel.LoadNode getValue() {
      return value;
   }

   /**
    * Row order matters: a root row must come before the rows it owns, or those rows have no parent
    * and are turned into roots themselves. Columns are found by name, and the id column must hold
    * Long values.
    */
   public void populate(EyeTable listings) {
      if (templates == null) {
         templates = NavService.get().navTree.templates;
      }
      int labelCol = listings.findColumn("label");
      int descriptionCol = listings.findColumn("description");
      int idCol = listings.findColumn("id");
      int ownerCol = listings.findColumn("owner");
      int typeCol = listings.findColumn("type");
      // run through entries and throw onto tree
      for (Object[] row : listings.getRows()) {
         String label = (String) row[labelCol];

         String description = (String) row[descriptionCol];
         String owner = (String) row[ownerCol];
         Long id = (Long) row[idCol];
         EyeType type = EyeType.valueOf((String) row[typeCol]);
         // rows whose owner has no root yet become roots themselves
         ControlNode parent = getParent(owner);
         if (parent == null) {
            if (!hasOwnContent) {
               hasOwnContent = label.startsWith("My ");
            }
            // Root rows are not put into NavService refs; only nodes made by createNode are.
            createRoot(label, description, type);
         } else {
            LoadNode node = createNode(id, label, description, owner, parent, type);

            NavService.get().refs.put(id, node);
         }
      }
      // hide/note 'experimental'/system categories
      for (ControlNode root : roots.values()) {
         String key = root.getName().trim();
         ControlNode n = templates.get(key); // match up template with root
         if (n != null) {
            root.setDescription(n.getDescription().replaceAll("TYPE", root.getType().label()));
            if (root.getDescription().contains("SYSTEM_USE")) {
               root
                     .setDescription(root.getDescription().replace("SYSTEM_USE",
                           "<br>Used Internally, Please do not modify/add to this category unless you know exactly what you are doing!</br>"));
               root.internal = true;
            }
         }
         if (key.startsWith("Experimental") || key.startsWith("Depricated")) {
            root.internal = true;
         }
         if (root.internal) {
            // show all leaves as internal
            for (ControlNode leaf : root.getLeaves()) {
               leaf.internal = true;
            }
         }
      }
      // Orders non-internal before internal (false sorts before true), then categories before
      // leaves; for example, a visible category precedes a visible leaf, which precedes an
      // internal one.
      Consumer<ControlNode> sorter = t -> {
         t.sort((o1, o2) -> {
            if (o1.internal != o2.internal) {
               return Boolean.compare(o1.internal, o2.internal);
            }
            if (o1.isLeaf() != o2.isLeaf()) {
               return Boolean.compare(o1.isLeaf(), o2.isLeaf());
            } else {
               return 0;
            }
         });
      };
      // The depth-first enumeration of each top child visits every node beneath it, so every level
      // of children gets sorted.
      root.forEach(child -> {
         // iterate each root and sort from there down
         Enumeration<ControlNode> iter = (Enumeration) child.depthFirstEnumeration();
         while (iter.hasMoreElements()) {
            sorter.accept(iter.nextElement());
         }
      });
   }

   public void remove(Long id) {
      // The assert only fires with assertions on; otherwise a missing id leads to a null node on
      // the next line.
      LoadNode node = select(id, root);
      assert node != null : "id<" + id + "> should exist";
      node.removeFromParent();
      refresh("data");
   }

   public void select(Long watchlistId) {
      LoadNode node = select(watchlistId, root);
      // If the id is not found, the selection becomes null; passing false marks the change as
      // programmatic.
      setValue(node, false); // set, but don't force a change if the value is the same
   }

   @Override
   public void setReadOnly(boolean b) {
      super.setReadOnly(b);
   }

   public void setValue(LoadNode newValue, boolean userInput) {
      // Fires only when the value really changes by ObjectUtil.equals, so reselecting the same
      // node sends no event.
      if (!ObjectUtil.equals(value, newValue)) {
         value = newValue;
         new ValueChangeEvent(userInput).fireOn(this);
      }
   }

   protected ControlNode getParent(String owner) {
      return roots.get(owner);
   }

   /**
    * LoadNodes are treated as leaves and their children are not searched. Other nodes are searched
    * depth-first, and the first matching id is returned, or null if none matches.
    */
   private LoadTreeVodel.LoadNode select(Long watchlistId, ControlNode node) {
      if (node instanceof LoadNode) {
         LoadNode load = (LoadNode) node;
         if (ObjectUtil.equals(load.id, watchlistId)) {
            return load;
         }
      } else {
         for (ControlNode child : node) {
            LoadNode result = select(watchlistId, child);
            if (result != null) {
               return result;
            }
         }
      }
      return null;
   }

   /**
    * A leaf the user can select and run; a null id means a record not yet saved (isNew).
    */
   public static class LoadNode extends ControlNode implements Runnable {
      private EyeRef ref;
      public String path; // full path (with account)
      public Long id;
      public boolean mine;
      public boolean hasVars;
      public String metaData;
      public String prettyDescription;

      public LoadNode(String label, String description, Long id) {
         this(label, label, description, id);
      }

      public LoadNode(String path, String label, String description, Long id) {
         super(Style.action, label, description);
         this.id = id;
         this.path = path;
      }

      public LoadNode(String path, String label, String description, Long id, EyeType type) {
         this(path, label, description, id);
         setType(type);
      }

      /**
       * Creates the ref if missing or empty, otherwise returns the cached one.
       */
      public EyeRef createRef() {
         // Rebuilt whenever the cached ref is missing or empty. The ref name is the id as text, so
         // id 42 gives "42" and a null id gives "null".
         if (ref == null || ref.isEmpty()) {
            ref = new EyeRef(null, id, getName(), getDescription());
            ref.setName(id + "");
            ref.recordType = getType();
            ref.hasVars = hasVars;
            ref.recordName = path;
            assert ref.getName() != null;
         }
         return ref;
      }

      public EyeRef createRefWithLabel() {
         // The label is only set when a ref is built here; an existing non-empty ref from
         // createRef is returned without one. The "My Stock Screeners" part of the colon path is
         // renamed after the signed-in user.
         if (ref == null || ref.isEmpty()) {
            ref = createRef();
            ref.recordLabel = toString();
            ref.recordLabel = ref.recordLabel.replace("My Stock Screeners", AuthService.get().getUserLabel() + " Screeners");
         }
         return ref;
      }

      @Override
      public String getPrettyDescription() {
         // Macro descriptions are rewritten once and cached: h1 becomes h4 and h2 tags are
         // dropped. If that fails, for instance on a null description, the error is reported and
         // the raw text is returned uncached. Other nodes are recomputed on every call.
         if (path != null && path.contains("macro:")) {
            if (prettyDescription == null) {
               try {
                  prettyDescription = getDescription().replace("<h1>", "<h4>").replace("</h1>", "</h4>")
                        .replace("<h2>", "").replace("</h2>", "");
               } catch (Throwable e) {
                  ServiceEnv.adminReport(e);
                  return getDescription();
               }
            }
            return prettyDescription;
         } else {
            String pretty;
            if (hasVars) {
               pretty = NameInfo.replaceNamesWithLabels(getDescription());
            } else {
               pretty = getDescription();
            }
            return pretty;
         }
      }

      public boolean isMine() {
         return mine;
      }

      public boolean isNew() {
         return id == null;
      }

      @Override
      public void run() {
         // Only nodes owned by a LoadTreeVodel react; the selection is flagged as user input.
         if (getOwner() instanceof LoadTreeVodel) {
            LoadTreeVodel owner = (LoadTreeVodel) getOwner();
            owner.setValue(this, true);
         }
      }

      @Override
      public String toString() {
         // Walks up while parents have names and joins them with ":", so leaf "RSI" under "Tools"
         // under "My Stuff" gives "My Stuff:Tools:RSI".
         String accum = getName();
         for (ControlNode parent = (ControlNode) getParent(); parent != null && parent.getName() != null; parent = (ControlNode) parent.getParent()) {
            accum = parent.getName() + ":" + accum;
         }
         return accum;
      }

      public String toVarName() {
         // The extracted text is lowercased and every space or other non-word character becomes an
         // underscore; for example "Rel Str (RSI)" becomes "rel_str__rsi_".
         String sub = StringUtil.substring(getName(), ":", getType().shortLabel());
         sub = sub.replace(" ", "_").toLowerCase();
         sub = sub.replaceAll("\\W", "_"); // non-word characters become underscores
         return sub;
      }

      public void update(RefVodel ref) {
         // Pushes this node's ref into the RefVodel as a user change.
         ref.setValue(createRef(), true);
      }
   }
}
