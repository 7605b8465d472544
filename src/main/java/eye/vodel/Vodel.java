package eye.vodel;

import eye.util.Interupt;
import eye.util.NamedObject;
import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A named node of the vodel tree: the view-model of a page. A vodel has a
 * parent and children, is registered in the Env by name (unless local),
 * fires events to its handlers and is shown by a widget once rendered.
 */
public abstract class Vodel extends NamedObject implements VodelRefreshEvent.HasVodelRefreshHandlers,
      Iterable<Vodel>, Cloneable {

   /** The children of a vodel, in order. */
   public static class Children<T extends Vodel> extends ArrayList<T> {

      /**
       * The vodel whose children these are. Every child in the list has it as parent.
       */
      private final Vodel owner;

      public Children(Vodel owner) {
         this.owner = owner;
      }

      /** Moves the children of the given vodel to the owner of this list. */
      public void addAll(T vodel) {
         // Iterates a copy, because owner.add takes each child out of the source list as it moves
         // it.
         for (Vodel child : ((Vodel) vodel).children.copyList()) {
            owner.add(child);
         }
      }

      /** Clears the widgets of the children and of their descendants. */
      public void clearWidgets() {
         for (T child : this) {
            // Clears the whole subtree below the owner, but not the owner's own widget.
            child.clearWidget();
            ((Vodel) child).children.clearWidgets();
         }
      }

      public ArrayList<T> copyList() {
         return new ArrayList<T>(this);
      }

      /** Adds every descendant, depth first, to the list. */
      public void dump(List list) {
         dump(list, null);
      }

      /** Adds every descendant of the given class, depth first, to the list. */
      public void dump(List list, Class<?> clazz) {
         // Pre-order: a vodel is added before its descendants.
         for (T child : this) {
            if (clazz == null || clazz.isInstance(child)) {
               list.add(child);
            }
            ((Vodel) child).children.dump(list, clazz);
         }
      }

      /** All field vodels among the descendants. */
      public List<FieldVodel> fields() {
         List<FieldVodel> fields = new ArrayList<FieldVodel>();
         dump(fields, FieldVodel.class);
         return fields;
      }

      public T getPreviousSibling(Vodel child) {
         int index = indexOf(child);
         // Returns null for the first child, and for a vodel that is not in this list (indexOf
         // gives -1).
         return index > 0 ? get(index - 1) : null;
      }

      /**
       * Takes the children out of this list; killed if kill is set, otherwise
       * just detached so they can be added elsewhere.
       */
      public void removeAll(boolean kill) {
         // Iterates a copy, because kill takes each child out of this list. Detached children only
         // lose their parent, and clear() then drops them.
         for (T child : copyList()) {
            if (kill) {
               child.kill(true);
            } else {
               ((Vodel) child).parent = null;
            }
         }
         clear();
      }

      /** Puts the remote vodel (a child elsewhere) in place of mine, and mine in its place. */
      public void swapRemote(T mine, T remote) {
         // Both vodels must be children, of this list and of another parent. No registration or
         // normalizing follows the swap. It also works when both share this owner.
         Vodel remoteParent = remote.getParent();
         int mineIndex = indexOf(mine);
         int remoteIndex = remoteParent.children.indexOf(remote);
         set(mineIndex, remote);
         ((Children) remoteParent.children).set(remoteIndex, mine);
         ((Vodel) mine).parent = remoteParent;
         ((Vodel) remote).parent = owner;
      }

      /** Walks the owner, then its descendants depth first; beginVisit returning false skips a vodel's
       * children. */
      public void visit(VodelVisitor visitor) {
         // The class filter only chooses who gets beginVisit and endVisit; children of a
         // non-matching vodel are always walked. Iterating a copy lets the visitor change
         // children.
         boolean matches = visitor.clazz == null || visitor.clazz.isInstance(owner);
         boolean descend = !matches || visitor.beginVisit(owner);
         for (T child : copyList()) {
            if (!descend || visitor.stopped) {
               break;
            }
            ((Vodel) child).children.visit(visitor);
         }
         if (matches && !visitor.stopped) {
            visitor.endVisit(owner);
         }
      }
   }

   /** The handlers of a vodel, by the handler type they listen as. */
   public static class HandlerManager {
      /**
       * A handler added twice is called twice, and removeHandler takes out one occurrence at a
       * time.
       */
      private final Map<Object, List<Object>> handlers = new HashMap<Object, List<Object>>();

      public void addHandler(Object type, Object handler) {
         List<Object> list = handlers.get(type);
         if (list == null) {
            list = new ArrayList<Object>();
            handlers.put(type, list);
         }
         list.add(handler);
      }

      public void clear() {
         handlers.clear();
      }

      @SuppressWarnings({ "unchecked", "rawtypes" })
      public void fireEvent(AbstractEyeEvent event) {
         List<Object> list = handlers.get(event.getAssociatedType());
         if (list == null) {
            return;
         }
         // handlers may remove themselves while handling
         for (Object handler : new ArrayList<Object>(list)) {
            // Handlers added while dispatching are not called for this event.
            event.dispatch((EventListener) handler);
         }
      }

      public boolean isEventHandled(Object type) {
         List<Object> list = handlers.get(type);
         return list != null && !list.isEmpty();
      }

      public void removeHandler(Object type, Object handler) {
         List<Object> list = handlers.get(type);
         if (list != null) {
            list.remove(handler);
         }
      }
   }

   /** Set while Env clears the globals, which otherwise outlive pages. */
   public static boolean CAN_KILL_GLOBAL = false;

   /** Drop widgets and handlers of killed vodels so they can be collected. */
   public static boolean CLEAN_MEMORY = true;

   public boolean killed;

   /** Kept in Env.globals rather than in a page's env. */
   public boolean global;

   protected HandlerManager handlerManager = new HandlerManager();

   private Vodel parent;
   private Children<Vodel> children = new Children<Vodel>(this);

   private String label;
   private String toolTip;
   private boolean readOnly;
   private boolean enabled = true;
   private boolean local;
   private boolean normalized;
   private boolean neverRendered;
   private Object widget;

   public Vodel() {
   }

   /** Adds the child at the end; returns it. */
   public <V extends Vodel> V add(V child) {
      add(children.size(), child);
      return child;
   }

   /**
    * Adds the child at the index, taking it from its former parent if it had
    * one. A child added under a normalized vodel is normalized too.
    */
   public void add(int index, Vodel child) {
      // These checks run only under -ea. Without it, a dead or cyclic add goes ahead.
      assert isAllowed(child) : child + " is not allowed as a child of " + this;
      assert !child.killed : "Cannot add dead " + child.toHandle() + " to " + this;
      assert child != this && !isDescendantOf(child) : child + " would become its own ancestor";
      if (child.parent != null) {
         // Removal shifts later indices. For example, [A,B,C,D] with add(3, A) gives index 2, so A
         // lands in front of D as asked: [B,C,A,D].
         if (child.parent == this && children.indexOf(child) < index) {
            index--;
         }
         child.parent.children.remove(child);
      }
      children.add(index, child);
      child.parent = this;
      // Normalizing registers the child. Otherwise, on the current page, the whole subtree is
      // registered now without being normalized.
      if (normalized && !child.normalized) {
         child.normalize();
      } else if (isOnPage()) {
         // a page's vodels are found by name once they join it: its scaffold looks them up before normalizing
         child.registerTree();
      }
   }

   public HandlerRegistration addHandler(final Object handler, final Class<?> type) {
      handlerManager.addHandler(type, handler);
      // Removing it takes out this handler for this type only.
      return new HandlerRegistration() {
         @Override
         public void removeHandler() {
            Vodel.this.removeHandler(handler, type);
         }
      };
   }

   @Override
   public HandlerRegistration addVodelRefreshHandler(VodelRefreshEvent.VodelRefreshHandler handler) {
      return addHandler(handler, VodelRefreshEvent.TYPE);
   }

   public void assertNotRendered() {
      assert !isRendered() : this + " has already been rendered";
   }

   public <X extends Vodel> Children<X> castChildren() {
      return (Children<X>) children;
   }

   /** Throws an interupt when this vodel has been killed; the work on it is moot. */
   public void checkDead() {
      if (killed) {
         // Interupt stops work on a vodel whose page is gone, rather than reporting an error.
         throw new Interupt(toHandle() + " is dead");
      }
   }

   public void clearWidget() {
      widget = null;
   }

   /**
    * A copy of this vodel, without parent, children, handlers or widget. It is
    * not normalized nor registered.
    */
   public Vodel copy() {
      try {
         // A shallow clone: label, flags such as killed and local, and other fields are shared or
         // copied as they are.
         Vodel copy = (Vodel) clone();
         copy.parent = null;
         copy.children = new Children<Vodel>(copy);
         copy.handlerManager = new HandlerManager();
         copy.widget = null;
         copy.normalized = false;
         copy.global = false;
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }

   @Override
   public void fireEvent(AbstractEyeEvent<?> event) {
      handlerManager.fireEvent(event);
   }

   public Vodel getChild(int index) {
      return children.get(index);
   }

   public int getChildCount() {
      return children.size();
   }

   public Children getChildren() {
      return children;
   }

   @Override
   public String getLabel() {
      return label;
   }

   public Vodel getLastChild() {
      return children.isEmpty() ? null : children.get(children.size() - 1);
   }

   public <X extends Vodel> X getParent() {
      return (X) parent;
   }

   public String getToolTip() {
      return toolTip;
   }

   @SuppressWarnings("unchecked")
   public <X> X getWidget() {
      return (X) widget;
   }

   /** True for the vodels of the current page and for globals. */
   public boolean isCurrent() {
      // A killed vodel is never current, even a global one.
      if (!isLive()) {
         return false;
      }
      if (global) {
         return true;
      }
      Vodel page = Env.getPage();
      return page != null && (page == this || isDescendantOf(page));
   }

   public boolean isDead() {
      return killed;
   }

   /** True if the ancestor is the parent of this, or of one of its ancestors. */
   public boolean isDescendantOf(Vodel ancestor) {
      // Starts at the parent, so a vodel is not its own descendant.
      for (Vodel cur = parent; cur != null; cur = cur.parent) {
         if (cur == ancestor) {
            return true;
         }
      }
      return false;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public boolean isGlobal() {
      return global;
   }

   public boolean isLive() {
      return !killed;
   }

   /** A local vodel is not registered in the Env by name, nor saved with the record. */
   public boolean isLocal() {
      return local;
   }

   public boolean isNeverRendered() {
      return neverRendered;
   }

   public boolean isNormalized() {
      return normalized;
   }

   public boolean isReadOnly() {
      return readOnly;
   }

   public boolean isRendered() {
      return widget != null;
   }

   @Override
   public Iterator<Vodel> iterator() {
      // A copy, so children may be added or removed during a for-each.
      return children.copyList().iterator();
   }

   /**
    * Kills this vodel (and its children if asked): it leaves its parent and the
    * Env and drops its handlers. Globals are only detached, unless Env clears
    * them.
    */
   public void kill(boolean recurseChildren) {
      if (killed) {
         return;
      }
      // A global survives: it only leaves its parent, stays registered and keeps its children, and
      // is not marked killed.
      if (global && !CAN_KILL_GLOBAL) {
         removeFromParent();
         return;
      }
      // Children are killed before this leaves its parent, and each one takes itself out of this
      // vodel's list.
      deregister();
      killed = true;
      if (recurseChildren) {
         for (Vodel child : children.copyList()) {
            child.kill(true);
         }
      }
      if (parent != null) {
         parent.remove(this);
         parent = null;
      }
      // With CLEAN_MEMORY off, a dead vodel keeps its handlers and widget, though refresh still
      // ignores it.
      if (CLEAN_MEMORY) {
         handlerManager.clear();
         widget = null;
      }
   }

   /** A mirror of this vodel kept in step with it; vodels that can be mirrored override this. */
   public <MyModel extends Vodel> MyModel mirror() {
      throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot be mirrored");
   }

   /**
    * Readies the tree below this vodel once its fields are generated: each vodel
    * registers itself in the Env, then its children are normalized. Calling it
    * again runs the hooks again (e.g. to take in vodels made since).
    */
   public void normalize() {
      // If beginNormalize returns false, the children are skipped, yet this vodel is still marked
      // normalized and endNormalize still runs.
      if (beginNormalize()) {
         for (Vodel child : children.copyList()) {
            // A child that an earlier sibling's normalize moved elsewhere is skipped here.
            if (child.parent == this) {
               child.normalize();
            }
         }
      }
      normalized = true;
      // endNormalize does not run for a vodel killed during its own normalizing.
      if (!killed) {
         endNormalize();
      }
   }

   /** Refreshes the views of this vodel for the given property. */
   public void refresh(String propName) {
      refresh(propName, null);
   }

   public void refresh(String propName, Object value) {
      // Without refresh handlers, no event is built.
      if (killed || !handlerManager.isEventHandled(VodelRefreshEvent.TYPE)) {
         return;
      }
      VodelRefreshEvent event = new VodelRefreshEvent(propName, value, this);
      RenderingService rendering = RenderingService.get();
      // Without a rendering service, handlers run now on the calling thread.
      if (rendering == null) {
         event.run();
      } else {
         rendering.refresh(event);
      }
   }

   public boolean remove(Vodel child) {
      // A vodel that is not a child is left untouched, and false is returned.
      if (!children.remove(child)) {
         return false;
      }
      child.parent = null;
      return true;
   }

   public void remove(int index) {
      remove(getChild(index));
   }

   public void removeFromParent() {
      if (parent != null) {
         parent.remove(this);
         parent = null;
      }
   }

   public void removeHandler(Object handler, Class<?> type) {
      handlerManager.removeHandler(type, handler);
   }

   public void requestFocus() {
      // Only AWT components take focus; other widgets are ignored.
      if (widget instanceof Component) {
         ((Component) widget).requestFocusInWindow();
      }
   }

   public void setEnabled(boolean enabled) {
      // No refresh is fired when the value is unchanged. setLabel, by contrast, always fires one.
      if (this.enabled == enabled) {
         return;
      }
      this.enabled = enabled;
      refresh(VodelRefreshEvent.UI_STATUS, enabled);
   }

   public void setLabel(String label) {
      this.label = label;
      refresh(VodelRefreshEvent.LABEL, label);
   }

   /** Going local takes a vodel out of the Env; going non local puts a normalized one in. */
   public void setLocal(boolean local) {
      if (this.local == local) {
         return;
      }
      if (local) {
         // Deregisters before the flag is set and registers after it is cleared, since register
         // refuses local vodels.
         deregister();
      }
      this.local = local;
      if (!local && normalized) {
         register();
      }
   }

   /** Renaming a registered vodel moves its registration to the new name. */
   @Override
   public void setName(String name) {
      // Deregisters under the old name first. deregister only drops the entry if it maps to this,
      // so another vodel with that name keeps its place.
      deregister();
      super.setName(name);
      if (normalized || isOnPage()) {
         register();
      }
   }

   public void setNeverRendered(boolean neverRendered) {
      this.neverRendered = neverRendered;
   }

   public void setReadOnly(boolean readOnly) {
      if (this.readOnly == readOnly) {
         return;
      }
      this.readOnly = readOnly;
      refresh(VodelRefreshEvent.UI_STATUS, readOnly);
   }

   public void setToolTip(String toolTip) {
      this.toolTip = toolTip;
   }

   public void setWidget(Object widget) {
      this.widget = widget;
   }

   @Override
   public String toString() {
      // The name is shown when there is one, otherwise the label.
      String handle = getName() != null ? getName() : label;
      return getType() + (handle == null ? "" : ":" + handle);
   }

   @Override
   public void toPrettyString(String prefix, StringBuilder b) {
      super.toPrettyString(prefix, b);
      for (Vodel child : children) {
         child.toPrettyString(prefix + "\t", b);
      }
   }

   /**
    * Called when normalizing starts, after all fields are generated: registers
    * this in the Env. Returns whether the children should be normalized too.
    */
   protected boolean beginNormalize() {
      register();
      return true;
   }

   protected void config(Callable<String> message) {
      Log.config(message, getType());
   }

   /** Creates a local part of this vodel, named for its role in it. */
   protected <V extends Vodel> V createPart(String name, V part) {
      part.setName(name);
      part.setLocal(true);
      return add(part);
   }

   /** Called when normalizing ends, after the children are normalized. */
   public void endNormalize() {
   }

   @Override
   protected String getTypeSuffix() {
      return "Vodel";
   }

   /** Whether the vodel may be a child of this one; fields are leaves unless they say otherwise. */
   protected boolean isAllowed(Vodel child) {
      // Field vodels are leaves unless a subclass overrides this.
      return !(this instanceof FieldVodel);
   }

   private void deregister() {
      // Globals are left alone here. Env.deregister runs only if the name currently maps to this
      // vodel.
      if (!global && getName() != null && Env.get() != null && Env.getMap().get(getName()) == this) {
         Env.deregister(this);
      }
   }

   private boolean isOnPage() {
      // On the page only if the root of this tree is the current page.
      Vodel top = this;
      while (top.parent != null) {
         top = top.parent;
      }
      return Env.get() != null && top == Env.getPage();
   }

   private void registerTree() {
      register();
      for (Vodel child : children) {
         child.registerTree();
      }
   }

   private void register() {
      // Globals, locals, dead or unnamed vodels, and vodels outside any Env are never registered.
      if (!global && !local && !killed && getName() != null && Env.get() != null) {
         Env.register(this);
      }
   }
}
