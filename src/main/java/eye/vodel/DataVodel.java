package eye.vodel;

import eye.util.StringUtil;
import eye.util.charactoristic.HasQueryParams;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.event.ClickVodelEvent;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.Map;

/**
 * A vodel that holds data, tracks its dirty state and carries query params.
 */
public abstract class DataVodel extends Vodel implements ClickVodelEvent.HasClickVodelHandlers, HasQueryParams,
        DirtyVodelEvent.HasDirtyVodelHandlers {
   private boolean dirty;

   private Map<String, String> queryParams;

   public Boolean saved;
   private boolean ignoreForDirty;
   private boolean ignoreForOutOfDate;

   @Override
   public HandlerRegistration addClickVodelHandler(ClickVodelEvent.ClickVodelHandler handler) {
      return addHandler(handler, ClickVodelEvent.TYPE);
   }

   @Override
   public HandlerRegistration addDirtyVodelHandler(DirtyVodelEvent.DirtyVodelHandler handler) {
      return addHandler(handler, DirtyVodelEvent.DirtyVodelHandler.class);
   }

   public void addQueryParam(String key, Object value) {
      // The value must not be null, since toString is called on it.
      addQueryParam(key, value.toString());
   }

   @Override
   public void addQueryParam(String key, String value) {
      // The map is created lazily, so getQueryParams returns null until a param is added or a map
      // is set.
      if (queryParams == null) {
         queryParams = new HashMap<String, String>();
      }
      queryParams.put(key, value);
   }

   public void becomeDirty() {
      // Dirtying is suppressed until the vodel is normalized and the page has rendered, so values
      // loaded during setup never mark the page dirty.
      if (isNormalized() && Env.getPage().isRendered()) {
         setDirty(true);
      }
   }

   @Override
   public void endNormalize() {
   }

   public String getParam(String key) {
      return queryParams == null ? null : queryParams.get(key);
   }

   @Override
   public Map<String, String> getQueryParams() {
      return queryParams;
   }

   @Override
   public boolean isDirty() {
      return dirty;
   }

   /**
    * Read-only vodels are always ignored. Otherwise an explicit flag wins, and then the nearest
    * DataVodel ancestor decides. A parent that is not a DataVodel ends the search with false.
    */
   public boolean isIgnoreForDirty() {
      if (!isTiedToRecord()) {
         return true;
      }
      if (ignoreForDirty) {
         return ignoreForDirty;
      }
      if (getParent() instanceof DataVodel) {
         DataVodel parent = (DataVodel) getParent();
         return parent.isIgnoreForDirty();
      }
      return false;
   }

   /** If set, dirtying this vodel does not mark the page out of date.
    */
   public boolean isIgnoreForOutOfDate() {
      return ignoreForOutOfDate;
   }

   /** Returns the explicit saved flag, or, when none was set, true if
    * this vodel is not read only
    */
   public boolean isSaved() {
      // Null means no explicit saved state was set, so the read-only check decides.
      if (saved == null) {
         return !isReadOnly();
      }
      return saved;
   }

   /** True if this vodel's data comes from the data store
    */
   public boolean isTiedToRecord() {
      return !isReadOnly();
   }

   /** Population moves data from the data store into the object.
    * @param text
    */
   public abstract void populate(String text);

   public void removeQueryParams(String... params) {
      for (String param : params) {
         queryParams.remove(param);
      }
   }

   /**
    * All dirty setters should call this. Fires the event that is used to manage
    * the save button. 
    */
   @Override
   public final void setDirty(boolean dirty) {
      // Page flags are raised on every dirty call, even when this vodel is already dirty, because
      // this runs before the early return below.
      if (dirty) {
         if (!isIgnoreForDirty()) {
            if (!Env.getPage().isDirty()) {
               Log.config(this+"triggered dirty page", "dirty");
            }
            Env.getPage().setDirty(true);
         }
         if (!isIgnoreForOutOfDate()) {
            Env.getPage().setOutOfDate(true);
         }
      }
      if (dirty == this.dirty) {
         return;
      }
      this.dirty = dirty;
      // The event fires only on an actual change of this vodel's flag, and only when a handler is
      // registered.
      if (handlerManager.isEventHandled(DirtyVodelEvent.DirtyVodelHandler.class)) {
         new DirtyVodelEvent().fireOn(this);
      }
   }

   public void setIgnoreForDirty(boolean ignoreForDirty) {
      this.ignoreForDirty = ignoreForDirty;
   }

   public void setIgnoreForOutOfDate(boolean ignore) {
      this.ignoreForOutOfDate = ignore;
   }
   
   @Override
   public void setName(String newName) {
      // Names must start lower case; null is allowed and passed through.
      if (newName != null && !StringUtil.isFirstLetterLowerCase(newName)) {
         throw new RuntimeException("Cannot make a data vodel start with a capitol letter:" + newName);
      }
      super.setName(newName);
      // Names starting with "meta-" are always made non-local.
      if (newName != null && newName.startsWith("meta-")) {
         setLocal(false);
      }
   }

   @Override
   public void setQueryParams(Map<String, String> dataParams) {
      // The caller's map itself is kept, so later changes to it show up here.
      queryParams = dataParams;
   }
   
   /** Subclasses should override to do validation on data fields.
    * Return null on success */
   public String validate() {
      return null;
   }
}
