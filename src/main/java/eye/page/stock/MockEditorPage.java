/*
 * Editor page wired for tests. It logs to a test folder, closes any services still open and uses
 * the client environment. It turns async service calls off globally and runs in mock mode. conf
 * registers the mock auth, navigation and rendering services plus any extraServices before the
 * normal setup. The scaffold and breadcrumbs are skipped, and the strategy is a bare StrategyVodel
 * holding one RootTermVodel.
 */
package eye.page.stock;

import eye.client.service.stock.MockEqClientAuthService;
import eye.client.yaml.StrategyDatum;
import eye.prop.EditorPropService;
import eye.client.service.ClientPropService;
import eye.service.EyeService;
import eye.service.ServiceEnv;
import eye.service.ServiceUtil;
import eye.swing.Sizes;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.logging.LogConfig;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.MockRenderingService;
import eye.vodel.term.PageSummaryVodel;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;

import java.util.LinkedHashSet;
import java.util.Set;

public class MockEditorPage extends EditorPage {
   static {
      // The static block runs once per class load, before any instance is built.
      LogConfig.standardSetup("./test-result/log");
      Sizes.setupForServer();
   }
   public StrategyDatum datum;
   public RootTermVodel mockRoot;
   public Set<EyeService> extraServices = new LinkedHashSet<>();


   public MockEditorPage() {
      super();
      ServiceUtil.ensureClosed();
      ServiceUtil.setUseClientEnv(true);
      // A static flag, so every later service call in the same JVM also runs synchronously.
      EyeService.USE_ASYNC = false;
      mode = PageVodel.Mode.mock;
      setName("Mock Editor Page");
   }

   @Override
   public ToolTreeVodel ensureControlTree() {
      // The tree's initData does nothing, so no listings are loaded.
      return new ToolTreeVodel(){

         @Override
         public void initData() {
            // don't let it load in real life.
         }
      };
   }

   @Override
   public EyeType getRecordType() {
      return EyeType.tradingModel;
   }

   public StrategyVodel getStrategy() {
      return strategy;
   }

   /**
    * datum must be set by the caller first; the strategy is saved into a scratch record and its
    * "content" is returned.
    */
   public String getStrategyYaml() {
      EyeRecord r = new EyeRecord();
      datum.save(strategy, r);
      return (String) r.require("content");
   }

   public void setEnv(Env env) {
      this.env = env;
   }
   @Override
   protected void conf(Env env, PageVodel.Mode mode) {
      env.ensureService(MockEqClientAuthService.class);
      // An already registered NavService is kept; the mock is only added when there is none.
      if (env.getService(NavService.class)==null) {
         env.ensureService(MockNavService.class);
      }
      env.ensureService(MockRenderingService.class);

      EditorPropService service = env.ensureService(ClientPropService.class);
      service.useLazyInit = false;


      for (EyeService extraService : extraServices) {
         // extraServices replace registered ones, and this only holds when env is the current
         // service environment.
         assert ServiceEnv.get() == env;
         ServiceUtil.replaceService(extraService, false);
      }

      super.conf(env, mode);
   }

   @Override
   protected void createScaffold() {
      // don't create scaffold yet
   }

   @Override
   protected void createStrategy() {
      strategy = new StrategyVodel();
      add(strategy);
      mockRoot = new RootTermVodel();
      strategy.add(mockRoot);
   }

   @Override
   protected PageSummaryVodel createSummary() {
      return new PageSummaryVodel("Mock Page");
   }

   @Override
   protected void fixBreadcrumbs() {
      // no breadcrumb
   }
}
