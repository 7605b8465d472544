/*
 * Treemap popup for a holding. Before the base popup begins, it sets the signal to hold and
 * records whether the page's watchlist is the brokerage one, meaning its id is 0. When the
 * watchlist is not the brokerage one, the overview gains a link-styled button that navigates to
 * that watchlist. The watchlist id and label are read from the page's tickers map under
 * "Watchlist" and "Watchlist_Label".
 */
package eye.swing.pick;

import eye.page.stock.NavService;
import eye.service.stock.Signal;
import eye.swing.EyeButton;
import eye.swing.treemap.WatchMapView;
import eye.swing.widget.EyePanel;
import eye.util.EyeMap;

import java.awt.event.ActionEvent;
import java.util.HashMap;

public class HoldingMapPopup extends WatchMapPopup {

  public HoldingMapPopup(WatchMapView view) {
    super(view);
  }

  @Override
  public void doBegin() {
    status = Signal.hold;

    // A watchlist id of 0 marks the brokerage watchlist, which gets no navigation button.
    inBrokerageWatchlist = getWatchlistId() == 0L;

    super.doBegin();
  }

  @Override
  protected void createOverview(EyePanel overview) {
    super.createOverview(overview);

    if (!inBrokerageWatchlist) {
      EyeButton watchlistButton = createTicker();
      overview.add(watchlistButton);
    }
  }

  protected EyeButton createTicker() {
    // The HTML anchor makes the button read as a link. Clicking it navigates to the watchlist by
    // its id.
    String label = "<HTML><a>See in <b>" + getWatchlistLabel();
    EyeButton watchlistButton = new EyeButton(label) {
      @Override
      public void actionPerformed(ActionEvent e) {
        NavService.get().goForward(getWatchlistId());
      }
    };
    return watchlistButton;
  }

  @Override
  protected Long getWatchlistId() {

    // The tickers value must be a map holding a Long under "Watchlist", otherwise the cast fails.
    EyeMap value = (EyeMap) getPage().tickers.getValue();
    assert value != null;
    return (Long) value.require("Watchlist");
  }

  @Override
  protected String getWatchlistLabel() {
    HashMap<String, Object> value = (HashMap) getPage().tickers.getValue();
    String label = (value.get("Watchlist_Label") + " Watchlist");
    return label;
  }

}
