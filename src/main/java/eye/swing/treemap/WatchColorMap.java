/*
 * Colours each watch-map cell from its table row. getColor looks the row up by its numeric id,
 * reads the score and action columns, and uses the view's colorMap for held signals outside past
 * mode, otherwise the parent TickerColorMap colour for the same score. Gray marks a missing id, a
 * vodel that is not live, a page that is not a watch-map page, or any failure; black marks an id
 * with no row.
 */
package eye.swing.treemap;

import com.jidesoft.interval.MutableInterval;
import com.jidesoft.palette.MutablePalette;

import eye.page.stock.HasWatchMapPage;
import eye.page.stock.WatchMapVodel;
import eye.service.stock.Signal;
import eye.util.logging.Log;
import eye.vodel.page.Env;

import java.awt.Color;

public class WatchColorMap extends TickerMapView.TickerColorMap {
  private WatchMapView view;

  public WatchColorMap(WatchMapView view, MutableInterval interval, MutablePalette pallete) {
    super(interval, pallete);
    this.view = view;
    useWhites = false;
  }

  public void clear() {
    // The view is dropped before the parent clear runs.
    view = null;
    super.clear();
  }

  public Color getColor(Object rowId) {
    assert !dead;
    if (dead) { // if we're dead we might get called, hopefully won't actually productively do anything if asked
      return null;
    }
    WatchMapVodel vodel = view.vodel;
    if (rowId==null || !vodel.isLive()) {
      return Color.gray;
    } else if (!(Env.getPage() instanceof HasWatchMapPage)) { // if we're else where, we might get called even though we're canceled
      Log.warning("Asked to render " + vodel + " while the page is " + Env.getPage());
      return Color.gray;
    }
    try {
      assert vodel.getSource()!=null : vodel + " does not have a source";
      assert vodel.getSource().getTable()!=null : vodel + " does not have a table";
      // Row ids may arrive as any Number; for example a Long 42 becomes the int 42 used for the
      // lookup.
      Number num = (Number) rowId;
      int val = num.intValue();
      Object[] row = vodel.getSource().getTable().getRowById(val);
      if (row==null) {
        return Color.black;
      }
      if (!(row[view.scoreCol] instanceof Double)) {
        throw new IllegalStateException("How did  " + row[view.scoreCol] + " not be a double?");
      }
      Double score = (Double) row[view.scoreCol];
      Signal s = Signal.parse((String) row[view.action.getIndex()]);
      // For example, a held row with score 0.05 takes view.colorMap.getColor(0.05) today, but in
      // past mode, or with any non-held signal, it takes the parent's colour for 0.05.
      if (s.isHeld() && !view.isInPast()) {
        Color color = view.colorMap.getColor(score);
        return color;
      }
      return super.getColor(score);
    } catch (Exception e) {
      Log.warning(e);
      assert false : e.getMessage();
      return Color.gray;
    }
  }

}
