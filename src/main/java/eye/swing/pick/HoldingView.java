/*
 * Account holdings view built on FilterView, with no backtest button, backtest menu item, save
 * button or summary. Before data arrives it docks a welcome panel, removes the Overview frame and
 * creates the backtest list dock. After rendering it connects brokerage accounts, then either
 * queues a join-course check for students or offers the tutorial to users still flagged for it.
 * Restoring either schedules a full reload, or refreshes the welcome panel, the backtest list and
 * the brokerage connection.
 */
package eye.swing.pick;

import eye.client.connection.ClientConnectionService;
import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HoldingPage;
import eye.page.stock.JoinCourseVodel;
import eye.page.stock.NavService;
import eye.page.stock.PublishMenu;
import eye.service.integration.BrokerageService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.school.JoinCourseDialog;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.stock.WelcomeView;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.Date;

public class HoldingView extends FilterView<HoldingPage> {

  public WelcomeView welcome;
  protected EyeDock backtestListDock;

  /**
   * When true, restoring schedules reload(false) in a LazyAction created with 100 and skips the
   * welcome, backtest list and brokerage steps.
   */
  public boolean reloadOnRestore = false;

  @Override
  public void addMenuBarItems(EqMenuBar menuBar) {

    EyeMenu insertMenu = new EditorMenu(this);
    resultMenu = new ResultsMenu(this, EyeType.account);
    menuBar.add(resultMenu);
    menuBar.add(insertMenu);
    menuBar.add(new PublishMenu());

    // The brokerage menu is added only when a brokerage service exists.
    BrokerageService service = BrokerageService.get();
    if(service!=null){
      service.addMenu(menuBar);
    }
  }

  @Override
  public void doRestorePage() {

    if (reloadOnRestore) {
      new LazyAction(100) {
        @Override
        public void run() {
          reload(false);
        }
      };
      super.doRestorePage();
      return;
    }

    super.doRestorePage();
    welcome.doRestore();
    // The backtest list data is refreshed only while its dock is active.
    if (backtestListDock.isActive()) {
      BacktestListView.updateData(null);
    }
    if (EqClientAuthService.get().isBrokerageAccount) {
      BrokerageService.get().ensureConnect();
    }
  }

  @Override
  public void updateAsOf(Date newDate) {
    throw ExceptionUtil.throwUnsupported();
  }

  @Override
  protected EyeButton createBacktestButton() {
    return null;
  }

  @Override
  protected void createBacktestMenuItem(EqMenuBar menuBar) {

  }

  /** Disabled save */
  @Override
  protected EyeButton createSaveButton() {
    return null;
  }

  @Override
  protected void doAfterRender() {

    if (EqClientAuthService.get().isBrokerageAccount) {
      BrokerageService.get().ensureConnect();
    }

    if (EqClientAuthService.get().isStudent()) {
      // want to force user to join a course if they are not a member of one
      NavService.get().addPending(() -> {
        // The course count is checked when the pending action runs, and the dialog opens only when
        // it is 0.
        if (NavService.get().getPrivateCourseCount() == 0) {
          JoinCourseVodel vodel = new JoinCourseVodel();
          Env.getPage().add(vodel);
          new JoinCourseDialog().launch(vodel);
        }
      });
    } else if (EqClientAuthService.get().nagLesson) {
      // Either answer clears nagLesson. Declining also tells the server to stop asking and tells
      // the user where to find the tutorial later.
      boolean ask = RenderingService.get().ask(
          "We highly recommend doing our tutorial to learn Equities Lab. Can I take you there?");
      if (ask) {
        EqClientAuthService.get().nagLesson = false;
        NavService.get().launchTutorial();
      } else {
        EqClientAuthService.get().nagLesson = false;
        ClientConnectionService.get().submitAction("AccountControl/stopNaggingLesson",
            EqClientAuthService.get());
        RenderingService
            .get()
            .report(
                "<HTML>We won't ask again, but if you ever want to complete the tutorial, you can find it under Explorer->My Courses");
      }
    }
    
    // ready lets NavService run queued actions such as the join-course check above, but only when
    // this page is the current one.
    if (vodel.isCurrent()){
      NavService.get().ready();  // start pending
    }
    
  }

  @Override
  protected void doNullifyFields() {
    super.doNullifyFields();
    welcome = null;
  }

  @Override
  protected void doRenderBeforeData() {
    // The welcome dock is created before the superclass builds its docks, and the Overview frame
    // is removed after the superclass has built them.
    welcome = new WelcomeView();
    docker.north("Welcome", null, welcome);

    super.doRenderBeforeData();

    docker.mgr.removeFrame("Overview");

    backtestListDock = BacktestListView.createDock();
  }

  /** no summary on the holdings page */
  @Override
  protected void renderSummary() {
  }

  @Override
  protected void waitingFor() {
    super.waitingFor();
    // Waiting also marks the position service ready.
    ClientPositionService.get().ready();
  }

}
