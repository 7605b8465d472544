/*
 * Base view for filter pages. It sets up the menus and toolbar, a south results dock holding the
 * ticker map, a backtest view and optional trading rules, and it runs page updates against the
 * server. Rendering happens in stages: createScaffold renders the backtest view, and
 * doRenderBeforeData creates the empty results dock and the tear-sheet selector. doRenderWithData
 * then runs the first update, fills or removes the results dock, and restores backtest results.
 * updatePage marks views out of date, validates the page and updates it in a ServerWorker, and
 * clears the ticker map's flag when the worker is done.
 */
package eye.swing.pick;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.TradingRulesVodel;
import eye.service.ServiceEnv;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.ServerWorker;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.BacktestView;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EditorMenu;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.strack.EyeToolBar;
import eye.swing.strack.RefView;
import eye.swing.strack.TradingRulesView;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public abstract class FilterView<PageType extends FilterPage> extends
    DataEditorView<PageType> {

  /**
   * The ticker map shown in the results dock. It is null when the page has no tickers or after
   * doNullifyFields, so code outside rendering checks it before use.
   */
  protected TickerMapView tickers;

  public BacktestView backtest;
  protected TradingRulesView trading;
  RefView plotPanelView;
  /**
   * renderTradingRules dereferences this dock, so it must be assigned before that method is
   * called.
   */
  public EyeDock tradingDock;

  @Override
  public void addMenuBarItems(EqMenuBar menuBar) {
    fileMenu = new EyeFileMenu(this, Env.getPage().getRecordType());
    menuBar.add(fileMenu);

    createBacktestMenuItem(menuBar);

    EyeMenu insertMenu = new EditorMenu(this);
    new EyeMenuItem("Add Plot Panel", "control p", insertMenu) {
      @Override
      public void actionPerformed(ActionEvent event) {
        plotPanelView.activate();
      }
    };

    menuBar.add(insertMenu);

    // This view's menus are added first, and the superclass's items are appended after them.
    super.addMenuBarItems(menuBar);
  }

  @Override
  public void customizeToolBar(EyeToolBar bookEnd) {
    bookEnd.split();
    bookEnd.add(createRefreshButton());
    bookEnd.add(createBacktestButton());
    bookEnd.add(createSaveButton());
  }

  @Override
  public void doKill() {
    assert SwingUtilities.isEventDispatchThread();
    // Before this view is killed, a live slave pick page has its widget link cleared.
    if (vodel.slavePick != null && vodel.slavePick.isLive()) {
      PageView view = (PageView) vodel.slavePick.getWidget();
      if (view != null) {
        view.vodel.clearWidget();
      }
    }
    super.doKill();
  }

  @Override
  public void doRestorePage() {
    super.doRestorePage();
    // Restoring clears both the primary ticker selection and the current security.
    vodel.getPrimaryTickers().setValue(null, false);
    vodel.currentSec.setValue((TickerService.Ticker) null, true);
  }

  @Override
  public void goForward(EyeRef ref) {
    // A pick filter reference is wrapped in a new PickFilterPage with that record. Every other
    // record type is navigated to by reference directly.
    if (ref.recordType.equals(EyeType.pickFilter)) {
      PickFilterPage page = new PickFilterPage();
      page.setRecord(ref);
      NavService.get().goForward(page);

    } else {
      NavService.get().goForward(ref);
    }
  }

  @Override
  public void refreshResults() {
    // When a backtest exists, refreshing means re-running it, and only while its dock frame is
    // showing; otherwise nothing happens. Without a backtest, the default refresh applies.
    if (backtest.isPresent()) {
      if (S.docker.isShowing(EyeDock.Type.Backtest)) {
        backtest.backtestUpdate();
      }
    } else {
      super.refreshResults();
    }
  }

  /**
   * Update the date + server
   */
  public abstract void updateAsOf(Date newDate);

  @Override
  public void updatePage(boolean force) {
    Log.config("Request Page Update with " + force, "server.update");
    if (shouldStart(force)) {
      Log.config("Asking to update page", "server.update");

      S.closeTip();
      if (backtest.isPresent()) {
        backtest.setOutOfDate(true);
      }
      if (tickers != null) {
        // Only a forced update puts the ticker map into its loading state with the loading image.
        if (force) {
          tickers.setOutOfDate(true);
          tickers.doPending("", "lib/images/loading.gif");
        }
      }
      restoreKeyboardFocus();
      doWaitingForServer(new ServerWorker() {
        @Override
        protected void doInBackground() {
          Log.config("Start update page " + Env.getPage(), "server.update");
          // A non-null result is a message explaining why the page cannot be updated. It is shown
          // to the user, and the preparing flag is cleared instead of calling the server.
          String validate = vodel.validate();
          if (validate != null) {
            SwingRenderingService.get().report(validate);
            setPreparingUpdate(false);
          } else {
            // The cast and the range formatting run only when config logging is on for
            // server.update.
            if (Log.isConfig("server.update")) {
              FilterPage page = (FilterPage) Env.getPage();
              if (page instanceof PickFilterPage) {
                Log.config("Starting update Filter page "
                    + ((PickFilterPage) page).getRange().toPrettyString(), "server.update");
              } else {
                Log.config("Starting update Filter page " + Env.getPage(), "server.update");
              }
            }
            // The page's data service must implement HasAccountDataService, otherwise this cast
            // throws. The update runs on realWorker.
            HasAccountDataService service = (HasAccountDataService) Env.getDataService();
            service.update(realWorker);
            Log.config("Finished update page " + Env.getPage(), "server.update");
          }
        }

        @Override
        protected void done() {
          // The ticker map's out-of-date flag is cleared once the worker finishes, whichever
          // background branch ran.
          super.done();
          if (tickers != null) {
            tickers.setOutOfDate(false);
          }
        }

      });
    }
  }

  protected Component createBacktestButton() {
    // Returns null when no backtest view has been rendered.
    if (backtest == null) {
      return null;
    }
    return backtest.createBacktestButton();
  }

  protected void createBacktestMenuItem(EqMenuBar menuBar) {
    // The results menu gains a Backtest item (control B) that re-runs the backtest.
    resultMenu = new ResultsMenu(this, EyeType.pickFilter) {
      @Override
      protected void customize() {
        new EyeMenuItem("Backtest", "control B", this) {
          @Override
          public void actionPerformed(ActionEvent event) {
            backtest.backtestUpdate();
          }
        };
      }
    };
    menuBar.add(resultMenu);
  }

  @Override
  protected void createScaffold() {
    backtest = (BacktestView) render(vodel.backtest);
  }

  @Override
  protected void doNullifyFields() {
    super.doNullifyFields();
    tickers = null;
    backtest = null;
    trading = null;
    tradingDock = null;
  }

  @Override
  protected void doRenderBeforeData() {
    super.doRenderBeforeData();
    // The dock starts with no content, and doRenderWithData fills it with the ticker map or
    // removes it.
    resultDock = S.docker.south("Results", "table-heatmap-icon", (JComponent) null);
    // For example, if Sizes.scale(50) returns 50, a 1000-pixel-high frame gives 1000 * 0.4 - 50 =
    // 350.
    int h = (int) (resultHeightPercent());

    resultDock.setPreferredSize(new Dimension(Sizes.PAGE_WIDTH, h));
    updateTearsheet();
  }

  @Override
  protected void doRenderWithData() {
    super.doRenderWithData();
    assert EditorDataService.get().isReady();

    // A failed first update is reported, and rendering carries on so the docks are still set up.
    try {
      vodel.doFirstUpdate(null);
    } catch (Throwable e) {
      ServiceEnv.report(e);
    }

    if (vodel.tickers != null) {
      tickers = (TickerMapView) renderChild(vodel.tickers);
      resultDock.setContentPane(tickers);
      // Screenshots prefer the tree map and fall back to the whole ticker view while the tree map
      // has not been built.
      resultDock.setScreenshot(() -> {
        if (tickers.treeMap == null) {
          return tickers;
        }
        return tickers.treeMap;
      });
    } else {
      // A page without tickers gets no results dock.
      S.docker.removeFrame(resultDock, false);
    }

    if (vodel.isBacktested()) {
      doRestoreBacktestResults();
    }
  }

  /**
   * create the backtest widgets, then show the backtest frame later
   */
  protected void doRestoreBacktestResults() {
    // The widgets are created now, and showing the Backtest frame is deferred to a LazyAction.
    backtest.createBacktestWidgets();

    new LazyAction() {
      @Override
      public void run() {
        S.docker.showFrame("Backtest");
      }
    };
  }

  protected void renderTradingRules(String title, String description) {
    PageType filterPage = vodel;

    TradingRulesVodel rules = filterPage.trading;
    rules.setLabel(title);
    rules.setToolTip(description);
    trading = (TradingRulesView) render(rules);
    tradingDock.setContentPane(trading);
    // Each time the trading dock is activated, the rules view checks for custom updates.
    tradingDock.addDockableFrameListener(new DockableFrameAdapter() {

      @Override
      public void dockableFrameActivated(DockableFrameEvent e) {
        trading.checkForCustomUpdates();
      }
    });
  }

  /** Height of the bottom pane: 40% of the frame minus a scaled margin */
  protected double resultHeightPercent() {
    return S.frame.getHeight() * .4 - Sizes.scale(50);
  }

  @Override
  protected void setOutOfDate(boolean needsRefresh) {
    if (tickers != null) {
      tickers.setOutOfDate(needsRefresh);
    }
  }

  /**
   * Builds a panel with a title label from name and a description label, and docks it north under
   * titleText with the given icon. The panel is returned so callers can add their content.
   */
  protected MigPanel subTab(String titleText, String name, String icon, String descText) {
    MigPanel panel = new MigPanel(new LC().fill());
    panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    panel.setUI(ColorService.editorUI.copy());

    JLabel title = new JLabel(name);
    title.setFont(Styles.Fonts.title);
    title.setForeground(ColorService.decorative);
    panel.add(title, new CC().dockNorth());

    JLabel description = new JLabel(descText);
    description.setForeground(ColorService.decorative);
    panel.add(description, new CC().dockNorth());

    S.docker.north(titleText, icon, panel);

    description.setForeground(ColorService.decorative);
    panel.add(description, new CC().dockNorth());
    return panel;
  }

  protected void updateTearsheet() {
    RefView tearSheet = (RefView) renderChild(vodel.tearSheet);
    tearSheet.hideDescription();
    tearSheet.setFilter("Tear Sheet");

    tearSheet.button.setText("Switch tear sheet");
    tearSheet.setForeground(ColorService.hyperlink);
    // Only a user's choice of a different tear sheet forces a full page update.
    ValueChangeEvent.ValueChangeHandler updatePageHandler = e -> {
      if (e.userInput) {
        S.root.updatePage(true);
      }
    };
    vodel.tearSheet.addValueChangeHandler(updatePageHandler);
    tearSheet.button.setText("Switch tear sheet");
  }

}
