/*
 * Treemap view for a watch list that maps table columns to fields, colours cells, builds tooltips
 * and info panels, and navigates to the stock-pick page. setupFields clears the action,
 * score-from, position-value and position-type fields, and setUpField fills them by column name
 * before the parent sets up each field. refreshColor builds or reuses one WatchColorMap,
 * pendingMap, and installs it on the id field; clearTree clears it. ensureSharedContents shows
 * either week-stepping backtest buttons for a past date or the filter combo box. Many methods cast
 * Env.getPage() to a page type, so they expect such a page to be current.
 */
package eye.swing.treemap;

import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapFieldSettings;
import com.jidesoft.treemap.TreeMapSettings;

import eye.page.stock.FilterPage;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.NavService;
import eye.page.stock.StrackSummaryVodel;
import eye.page.stock.WatchMapVodel;
import eye.page.stock.WatchPickPage;
import eye.service.stock.EyePosition;
import eye.service.stock.PosType;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.SignalReason;
import eye.service.stock.TickerService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.ComboBoxView;
import eye.swing.pick.WatchMapPopup;
import eye.swing.pick.WatchlistView;
import eye.swing.strack.StockPickSummaryView;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.Interupt;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.vodel.common.DateVodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JLabel;

public class WatchMapView extends TickerMapView<WatchMapVodel> {
  public TreeMapField scoreFrom;
  /**
   * Null when the current table has no action column; the tooltip code checks for that.
   */
  protected TreeMapField action;
  protected TreeMapField positionValue;
  /**
   * Null when there is no position-type column, which isShorted and WatchLeaf both check.
   */
  protected TreeMapField positionType;
  /**
   * Created lazily on the first non-past call to ensureSharedContents and kept afterwards.
   */
  private ComboBoxView showOption;
  /**
   * Reused across refreshColor calls while it is not dead; cleared by clearTree.
   */
  protected WatchColorMap pendingMap;

  @Override
  public void createInfoTable(AbstractTreeMapNode myNode, boolean cat, StringBuilder buff) {
    boolean rowColorToggle = true;
    buff.append(" ");
    // Category nodes show the aggregate score as an average return; leaf nodes use the per-node
    // overload below.
    if (cat) {
      buff.append("Average return is " +
        getColoredScore(getAggregateValue(myNode, score)));
      emitPlotTable(myNode, cat, buff, rowColorToggle);
    } else {
      createInfoTable(myNode, buff);
    }
  }


  @Override public void createInfoTable(Object myNode, StringBuilder buff) {
    Signal signal = Signal.parse((String) getValue(myNode, action));
    createInfoHeader((String) getValue(myNode, tickerIdCol),
      (Double) getValue(myNode, score),
      getDate(myNode, scoreFrom),
      signal,
      buff);
    emitPlotTable(myNode, buff);
    emitStops(myNode, buff);
    // A blank paragraph separates the stops from the description text.
    buff.append("<p>&nbsp;</p>");
    buff.append((String) getValue(myNode, description));
  }

  @Override
  public void ensureContents() {
    super.ensureContents();
    HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
    // A rendered stock-pick page left on the page is dropped when contents are rebuilt, so
    // gotoPick will prepare a fresh one.
    if (page.slavePick!=null && page.slavePick.isRendered()) {
      PageView view = (PageView) page.slavePick.getWidget();
      if (view!=null) {
        view.vodel.clearWidget();
      }
      page.slavePick = null;
    }
  }

  public Color getTableRowColor(Integer id) {
    Object[] row = vodel.getSource().getTable().getRowById(id);
    // Unknown ids get no colour, as do rows whose signal is not held.
    if (row==null) return null;
    Signal s = Signal.parse((String) row[action.getIndex()]);
    if (s.isHeld()) {
      // For example, a held row with score 0.1 is coloured getColor(0.1).
      Double score = (Double) row[scoreCol];
      return getColor(score);
    }
    return null;
  }

  public String getWatchlistLabel(Object key) {
    return Env.getPage().getLabel();
  }

  public void gotoPick() {
    FilterPage current = (FilterPage) Env.getPage();
    // Captured before navigating, so the deferred row navigation uses the selection at click time.
    int selected = getVodel().getSelectedIndex();
    assert selected > -1 : "Should have a selected index when " + getVodel().getValue();

    // The existing pick page is reused only if rendered, not killed and loaded without error;
    // otherwise a new page is prepared for the selected ticker and stored as slavePick.
    if (current.slavePick != null && current.slavePick.isRendered() &&
      !current.slavePick.killed && !current.slavePick.errorOnLoad) {
      final WatchPickPage page = (WatchPickPage) current.slavePick;
      if (!current.tearSheet.isEmpty() && page.isRendered()) {
        page.tearSheet.setValue(current.tearSheet.getValue(), false);
      }
      NavService.get().goForward(page);
      // Moving to the selected summary row runs through LazyAction, after goForward has been
      // called.
      new LazyAction() {
        @Override
        public void run() {
          StockPickSummaryView overview =
            (StockPickSummaryView) ((StrackSummaryVodel) page.summary).getWidget();
          overview.navRow(selected, 0);
        }
      };
    } else {
      HasWatchMapPage me = (HasWatchMapPage) Env.getPage();
      WatchPickPage page = (WatchPickPage) me.prepareForStockPick(getVodel().getSelectedTickerId());
      current.slavePick = page;
      NavService.get().goForward(page);
    }
  }

  public boolean isInPast() {
    HasWatchMapPage current = (HasWatchMapPage) Env.getPage();
    return current.isInPast();
  }

  public boolean isShorted(AbstractTreeMapNode myNode) {
    // False whenever the table has no position-type field.
    return positionType!=null && PosType.isShort(positionType.getValue(myNode));
  }

  public void removeSelected() {
    EyeMap values = (EyeMap) getVodel().getValue();
    // The row id comes from the selected value's map and is used to remove that row.
    Object rowId = values.get(TickerService.ROW_ID);
    getVodel().removeById(rowId, true);
  }

  protected void clearTree() {
    // The colour map is cleared before the parent tears the tree down.
    if (pendingMap!=null) {
      pendingMap.clear();
    }
    super.clearTree();
  }

  protected void createInfoHeader(String tickerId, double myScore, Date myScoreDate, Signal signal, StringBuilder buff) {
    if (isScoreCustom()) {
      buff.append("<h3>Custom return score is " + ObjectUtil.format(Double.valueOf(myScore)) + "</h3>");
    }
    EyePosition pos = PositionService.get().getPosition(tickerId);
    String netGain = pos==null ? null : getColoredScore(pos.getNetGain());
    String change;
    // Held signals read "Return since <date> is <score>", others "Change since <date> is <score>".
    if (!signal.isHeld()) {
      change = "Change since ";
    } else {
      change = "Return since ";
    }
    change += DateUtil.displayFormat.format(myScoreDate) + " is " + getColoredScore(myScore) + "</div>";
    buff.append(Styles.Fonts.s2(change));
    if (pos!=null) {
      buff.append("<br>Est. Value of " + pos.getShares() + " shares is " + NumberUtil.formatCash(pos.getValue()));
      getColoredScore(pos.getNetGain());
      if (netGain!=null) {
        // The net gain line is labelled by position direction, long or shorted.
        if (pos.isLong()) {
          buff.append("<br>Est. Net Gain: " + netGain);
        } else {
          buff.append("<br>Est. Shorted Gain: " + netGain);
        }
      }
    }
  }

  @Override
  protected ResultPopup createPopup() {
    return new WatchMapPopup(this);
  }

  @Override
  protected void createTreeMap(EyeTableModel tableModel) {
    super.createTreeMap(tableModel);
    // Set after the parent builds the treemap, so this renderer replaces any renderer set there.
    treeMap.getView().setLabelRenderer(WatchLabelRenderer.get());
    createTooltip();

  }

  @Override
  protected TickerTreeMapModel createTreeMapModel() {
    // Supplies a WatchTreeMapModel, whose leaves are the WatchLeaf nodes that emitTooltipTitle
    // casts to.
    return new WatchTreeMapModel(this);
  }

  protected String emitTooltipTitle(AbstractTreeMapNode myNode) {
    String mod = "";
    String instructions = "";
    WatchLeaf leaf = (WatchLeaf) myNode;
    boolean shorted = leaf.isShorted;
    if (action!=null) {
      String statusValue = (String) action.getValue(myNode);
      if (statusValue!=null) {
        // An invisible view answers with a placeholder title instead of reading the page.
        if (!isVisible()) {
          return "Whoops, not visible";
        }
        HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
        if (page.isTrading()) {
          Signal signal = Signal.parse(statusValue);
          // Buy shows the signal title in green; sell shows Sell, or Cover for shorts, in red plus
          // the reasons read from the reason field.
          if (signal==Signal.buy) {
            mod = " <b><font color=green>" + signal.getTitle() + "</font> </b>";
          } else if (signal==Signal.sell) {
            if (shorted) {
              mod = " <b><font color=red>Cover </font> </b>";
            } else {
              mod = " <b><font color=red>Sell </font> </b>";
            }
            String[] reasons = (String[]) getField("reason").getValue(myNode);
            instructions = "<pre>" + SignalReason.toPrettyString(reasons) + "</pre>";
          }
        }
      }
    }
    // The shorted marker is added whether or not the page is trading.
    if (shorted) {
      mod += "<font color=#666666 > shorted </font>";
    }
    return Styles.Fonts.s6(mod + leaf.tooltipTitle) + instructions;
  }

  protected void ensureSharedContents() {
    super.ensureSharedContents();
    // Emptied after the parent call, so only the controls added below remain.
    sharedContent.removeAll();
    DateVodel asOfDate = (DateVodel) Env.require("as-of-date");
    Date d = asOfDate.getValue();
    if (isInPast()) {
      configureForBacktest(d);
    } else {
      // The combo box and its handler are made once, so later calls do not register the handler
      // again; each filter change updates the instructions and reloads data.
      if (showOption==null) {
        showOption = (ComboBoxView) SwingRenderingService.get().ensureWidget(getVodel().filter);
        getVodel().filter.addValueChangeHandler( (ValueChangeEvent e) -> {
          showOption.updateInstructions();
          getVodel().updateData();
        });
      }
      sharedContent.add(showOption);
    }
  }

  protected void refreshColor() {
    super.refreshColor();
    double colorMin = getVodel().badReturn.getValue().doubleValue();
    double colorMax = getVodel().greatReturn.getValue().doubleValue();
    // Arguments are colorMin and the width colorMax − colorMin; for example bad -0.1 and great 0.2
    // give -0.1 and 0.3.
    ClosedInterval interval = new ClosedInterval(colorMin, colorMax - colorMin);
    treeMap.setColor(id.getIndex());
    TreeMapFieldSettings idField = treeMap.getModel().getSettings().getFieldSettings(id);

    // Three hex colours are decoded in order and blended by InterpolatedPalette.
    String[] colorTexts = "91778A CEC8DE 00E5FF".split(" ");
    Color[] colors = new Color[colorTexts.length];
    int index = 0;
    for (String colorText : colorTexts) {
      colors[index++] = Color.decode("#" + colorText);
    }
    FixedPalette pallet = new FixedPalette(colors);
    InterpolatedPalette blurred = new InterpolatedPalette(pallet);
    // A live map is updated in place with the new interval and palette; an absent or dead one is
    // replaced.
    if (pendingMap != null && !pendingMap.dead) {
      pendingMap.setInterval(interval);
      pendingMap.setPalette(blurred);
      idField.setColorMap(pendingMap);
      config(() -> "finishing refreshing colors");
      assert !pendingMap.dead;
    } else {
      pendingMap = new WatchColorMap(this, interval, blurred);
      idField.setColorMap(pendingMap);
      config(() -> "finishing creating colors");
    }
    // The dead-vodel check runs after the map is installed and then aborts with Interupt.
    if (getVodel().isDead()) {
      Log.severe("Why are we refreshing a dead vodel?");
      throw new Interupt("I'm dead, should not be refreshing anything");
    }
    // Both branches must leave pendingMap as the id field's colour map.
    assert pendingMap == idField.getColorMap() : idField + " should have the same map as " + pendingMap + " instead it has " + idField.getColorMap();
  }

  @Override
  protected void setSizeToDefault() {
    // Precondition: the position service must be ready before size is chosen.
    assert PositionService.get().isReady();
    int col = -1;
    // Sizes by weight only when positions exist, the source has a weight column and sizeByButton
    // does not already list it; otherwise col stays -1.
    if (PositionService.get().hasPositions() && getSource().containsColumn("weight") &&
      !sizeByButton.containsColumn("weight")) {
      col = getSource().findColumn("weight");
      sizeByButton.setDefaultLabel("weight", "position size");
    }
    setSizeCol(col);
  }

  protected void setUpField(TreeMapSettings settings, String column, TreeMapField field) {
    // Unrecognised columns are ignored here, and the parent is called for every column.
    switch (column) {
      case "action":
        action = field;
        break;
      case "score_from":
        scoreFrom = field;
        break;
      case "Estimated Value":
        positionValue = field;
        break;
      case "position-type":
        positionType = field;
        break;
    }
    super.setUpField(settings, column, field);
  }

  protected void setupFields() {
    // Reset first so fields from a previous table do not survive when the new table lacks those
    // columns.
    action = null;
    scoreFrom = null;
    positionValue = null;
    positionType = null;
    super.setupFields();

  }

  @Override
  protected void showNoResults() {
    doPending(
      "<HTML><h2 color=white>" +
      getVodel().getNoResultsText()
      , "lib/images/stockPick.png");
  }

  private void configureForBacktest(final Date asOf) {
    String asOfDate = " As of " + DateUtil.displayFormat.format(asOf);
    JLabel asOfLabel = new JLabel(asOfDate);
    asOfLabel.setFont(Styles.Fonts.h3);
    asOfLabel.setForeground(Color.decode("#666666"));
    // Each button keeps the asOf date it was built with; the week buttons step it by one week
    // through the root WatchlistView.
    EyeButton backOneWeek = new EyeButton("<") {
      public void actionPerformed(ActionEvent e) {
        Date d = DateUtil.addWeeks(asOf, -1);
        WatchlistView view = (WatchlistView) S.root;
        view.updateAsOf(d);
      }
    };
    backOneWeek.setToolTipText("Back one week");
    EyeButton forwardOneWeek = new EyeButton(">") {
      public void actionPerformed(ActionEvent e) {
        // Forward stepping waits for the data service to be ready; backward stepping does not
        // check.
        if (Env.getDataService().isReady()) {
          Date d = DateUtil.addWeeks(asOf, 1);
          WatchlistView view = (WatchlistView) S.root;
          view.updateAsOf(d);
        }
      }
    };
    forwardOneWeek.setToolTipText("Forward one week");
    EyeButton jumpToBacktest = new EyeButton("<<", "Jump to backtest") {
      public void actionPerformed(ActionEvent e) {
        S.docker.showFrame("Backtest");
      }
    };

    EyeButton forward = new EyeButton(">>", "Forward to today") {

      public void actionPerformed(ActionEvent e) {
        S.root.updatePage(true);
      }
    };
    // Rebuilt in order: jump to backtest, back one week, date label, forward one week, forward to
    // today.
    sharedContent.removeAll();
    sharedContent.add(jumpToBacktest);
    sharedContent.add(backOneWeek);

    sharedContent.add(asOfLabel);
    sharedContent.add(forwardOneWeek);
    sharedContent.add(forward);
  }

}
