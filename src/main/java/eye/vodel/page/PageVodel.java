package eye.vodel.page;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.HtmlUtil;
import eye.util.Interupt;
import eye.util.LoginEx;
import eye.util.StopWatch;
import eye.util.event.HandlerRegistration;
import eye.vodel.DataVodel;
import eye.vodel.HasValueVodel;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.common.TextBoxVodel;
import eye.vodel.common.screen.BreadCrumbsVodel;
import eye.vodel.common.screen.ButtonVodel;
import eye.vodel.common.screen.HeaderVodel;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.service.RenderingService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The root vodel of a page. run() makes it the page of the Env (which has it
 * configure its services), creates its vodels, loads its record through the
 * data service and has the rendering service render it. Env and NavService
 * mothball, restore, reload and kill it.
 */
public abstract class PageVodel extends Vodel implements DirtyVodelEvent.HasDirtyVodelHandlers {

   /** What a page runs against. */
   public enum Mode {
      /** the desktop client: Swing views and the real server */
      normal(true, true),
      /** no views, but the real server (batch jobs) */
      serverOnly(false, true),
      /** neither views nor server (tests) */
      mock(false, false);

      public final boolean useUi;
      public final boolean useServer;

      Mode(boolean useUi, boolean useServer) {
         this.useUi = useUi;
         this.useServer = useServer;
      }
   }

   public Mode mode = Mode.normal;

   /** the env of this page; null until it first runs, and again once killed */
   public Env env;

   public BreadCrumbsVodel crumbs = new BreadCrumbsVodel();
   public HeaderVodel header;

   /** the path of the page's server controller, e.g. "Holding" for HoldingControl */
   public String dataPath;

   /** when set, the record is loaded from this instead of from the server */
   public EyeRecord recordData;

   /** looking at a record of another account */
   public boolean browsing;
   public boolean errorOnLoad;
   public boolean updateOnReload;
   public boolean dying;

   /** run by the views once the page is rendered */
   public Runnable onRender;
   /** run once, after the vodels are created and the record loaded */
   public Runnable onCreate;

   public StopWatch pageWatch = new StopWatch("Page", false);

   private Long recordId;
   private boolean dirty;
   private boolean outOfDate;
   private boolean slave;
   private String initialDocks = "";

   public PageVodel() {
      // a page is not a named vodel of its own env
      setLocal(true);
   }

   @Override
   public HandlerRegistration addDirtyVodelHandler(DirtyVodelEvent.DirtyVodelHandler handler) {
      return addHandler(handler, DirtyVodelEvent.DirtyVodelHandler.class);
   }

   /** Asks the user (through the rendering service) whether to leave unsaved work, then runs after. */
   public void canLeavePage(Runnable after) {
      RenderingService.get().canLeavePage(after);
   }

   public void clearRecord() {
      setRecordId(null);
      recordData = null;
   }

   /** Called by Env when the page becomes current again; views refresh themselves. */
   public void doRestore() {
      // once the restore is done: a handler may reload the page (CourseSummaryView, RefListDialog)
      RenderingService.runOnEventThread(() -> refresh(VodelRefreshEvent.RENDER));
   }

   /** Short html describing the page. */
   public String getHtmlOverview() {
      return "<h1>" + getSimpleLabel() + "</h1>";
   }

   public String getInitialDocks() {
      return initialDocks;
   }

   /** A link to this record that the client opens in place, see BrowserUtil.browseToInternalLink. */
   public String getInternalLink() {
      return getRecordType().getUrlSafeLabel() + "-" + getRecordId() + "-link";
   }

   /** The value of the meta field of the given name, if the page has one. */
   public Object getMeta(String key) {
      HasValueVodel<?> meta = findMeta(key);
      return meta == null ? null : meta.getValue();
   }

   /** The buttons of the page, which are disabled together while one of them fires. */
   public List<ButtonVodel> getPageButtons() {
      List<ButtonVodel> buttons = new ArrayList<ButtonVodel>();
      getChildren().dump(buttons, ButtonVodel.class);
      return buttons;
   }

   public Long getRecordId() {
      return recordId;
   }

   public abstract EyeType getRecordType();

   /** The label as plain text. */
   public String getSimpleLabel() {
      String label = getLabel();
      if (label == null) {
         return getType();
      }
      return HtmlUtil.isProbablyHTML(label) ? HtmlUtil.convertToText(label) : label;
   }

   /** The label, followed by the record type unless it already says it. */
   public String getTitle() {
      String label = getLabel();
      if (getRecordType() == null) {
         return label;
      }
      String type = getRecordType().label();
      if (label == null) {
         return type;
      }
      return label.endsWith(type) ? label : label + " " + type;
   }

   @Override
   public boolean isCurrent() {
      return !dying && Env.getPage() == this && isLive();
   }

   @Override
   public boolean isDirty() {
      return dirty;
   }

   public boolean isNewRecord() {
      return getRecordId() == null;
   }

   /** The results shown no longer match the inputs; an update is due. */
   public boolean isOutOfDate() {
      return outOfDate;
   }

   /** A slave page (e.g. the stock pick of a watch map) is mothballed rather than killed when left. */
   public boolean isSlave() {
      return slave;
   }

   /**
    * Opens another record of the page's type (File > Open), or a new one without id (File > New), on a page of
    * its own as the explorer does, which loads, renders and first updates it. File > Open calls from a worker.
    */
   public void load(Long id) {
      RenderingService.runOnEventThread(() -> NavService.get().teleportTo(getRecordType(), id), true);
   }

   /**
    * A fresh instance of this page for the same record; with copyCrumbs it
    * gets copies of this page's bread crumbs.
    */
   public PageVodel newInstance(boolean copyCrumbs) {
      try {
         Constructor<? extends PageVodel> constructor = getClass().getDeclaredConstructor();
         constructor.setAccessible(true);
         PageVodel page = constructor.newInstance();
         page.setRecordId(getRecordId());
         page.setLabel(getLabel());
         page.mode = mode;
         page.slave = slave;
         if (copyCrumbs) {
            page.crumbs.copyFrom(this);
         }
         return page;
      } catch (ReflectiveOperationException e) {
         throw ExceptionUtil.wrap(e);
      }
   }

   /** Called by the data service once the record's fields are populated. */
   public void onLoadRecord() {
      pageWatch.report("record loaded", false);
   }

   public void reload() {
      reload(false);
   }

   /**
    * Kills this page and runs a fresh instance of it in its place. With
    * clearServices, the global services and vodels start anew too.
    */
   public PageVodel reload(boolean clearServices) {
      PageVodel page = newInstance(true);
      if (env != null) {
         env.killPage();
      }
      if (clearServices) {
         Env.clear();
      }
      page.run();
      return page;
   }

   /** Kills this page, if not already dead, and runs the given page (made by newInstance) in its place. */
   public void reload(PageVodel newPage) {
      if (env != null) {
         env.killPage();
      }
      newPage.run();
   }

   /** Makes this the current page, creating and loading it the first time, and renders it. */
   public void run() {
      assert isLive() : this + " is dead and cannot run";
      pageWatch.reset();
      doRun();
   }

   @Override
   public void setDirty(boolean dirty) {
      if (this.dirty == dirty) {
         return;
      }
      this.dirty = dirty;
      new DirtyVodelEvent().fireOn(this);
   }

   public void setInitialDocks(String initialDocks) {
      this.initialDocks = initialDocks;
   }

   /** Sets the meta field of the given name, adding it to the page if needed; the page then has unsaved changes. */
   public void setMeta(String key, String value) {
      TextBoxVodel meta = (TextBoxVodel) findMeta(key);
      if (meta == null) {
         meta = new TextBoxVodel(key);
         meta.setNeverRendered(true);
         add(meta);
      }
      meta.setValue(value, false);
      setDirty(true);
   }

   public void setOutOfDate(boolean outOfDate) {
      if (this.outOfDate == outOfDate) {
         return;
      }
      this.outOfDate = outOfDate;
      refresh(VodelRefreshEvent.OUT_OF_DATE, outOfDate);
   }

   public void setRecord(EyeRecord record) {
      recordData = record;
      setRecordId(record.getId());
   }

   public void setRecord(EyeRef ref) {
      setRecordId(ref.recordId);
      recordData = ref.recordData;
      if (ref.recordLabel != null) {
         setLabel(ref.recordLabel);
      }
   }

   public void setRecordId(Long recordId) {
      this.recordId = recordId;
   }

   public void setSlave(boolean slave) {
      this.slave = slave;
   }

   /**
    * The first problem with the data of the page, or null. Each data vodel
    * validates its own content.
    */
   public String validate() {
      VodelVisitor<Vodel> visitor = new VodelVisitor<Vodel>() {
         @Override
         public boolean beginVisit(Vodel vodel) {
            if (!(vodel instanceof DataVodel)) {
               return true;
            }
            String message = vodel.isLive() ? ((DataVodel) vodel).validate() : null;
            if (message != null) {
               stop(message);
            }
            return false;
         }
      };
      getChildren().visit(visitor);
      return (String) visitor.result;
   }

   /**
    * Registers the services the page needs in its new env, according to the
    * mode.
    */
   protected abstract void conf(Env env, Mode mode);

   /** The header of the page; it holds the bread crumbs. */
   protected HeaderVodel createHeader() {
      return new HeaderVodel();
   }

   /** Creates the vodels of the page. */
   protected abstract void createVodel();

   /** Called when the page starts to run, before it gets its env. */
   protected void doConfigure() {
   }

   protected void doRun() {
      boolean created = isNormalized();
      if (!created) {
         doConfigure();
      }
      if (env == null || Env.get() != env) {
         Env.setPage(this);
      }
      pageWatch.report("page set", false);
      if (!created) {
         header = add(createHeader());
         createVodel();
         normalize();
         pageWatch.report("vodels created", false);
         try {
            loadData();
         } catch (LoginEx | Interupt e) {
            throw e;
         } catch (RuntimeException e) {
            errorOnLoad = true;
            ServiceEnv.report(e);
         }
         if (onCreate != null) {
            Runnable then = onCreate;
            onCreate = null;
            then.run();
         }
      }
      RenderingService.get().renderPage();
   }

   @Override
   protected String getTypeSuffix() {
      return "Page";
   }

   /**
    * Loads the record through the data service: from recordData when set, else
    * by id; a page without a record starts a new one.
    */
   protected void loadData() {
      if (recordData != null) {
         Env.getDataService().doLoad(recordData);
      } else if (getRecordId() != null) {
         Env.getDataService().load(getRecordId());
      } else {
         onNewRecord();
      }
   }

   /** Called instead of loading when the page has no record yet. */
   protected void onNewRecord() {
   }

   private HasValueVodel<?> findMeta(String key) {
      List<Vodel> all = new ArrayList<Vodel>();
      getChildren().dump(all);
      for (Vodel vodel : all) {
         if (key.equals(vodel.getName()) && vodel instanceof HasValueVodel) {
            return (HasValueVodel<?>) vodel;
         }
      }
      return null;
   }
}
