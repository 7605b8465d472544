/*
 * Leaf node that carries a watch-map row's trading signal and display texts. The constructor reads
 * the action and, when that field exists, the position type through the model's view. On a trading
 * page it keeps buy or sell as action, with fullValue such as "Sell ABC", "Cover ABC" for shorts
 * or "Buy ABC"; other signals clear action. Short or long positions then get a minus or plus
 * prefix on value.
 */
package eye.swing.treemap;

import eye.page.stock.HasWatchMapPage;
import eye.service.stock.PosType;
import eye.service.stock.Signal;
import eye.vodel.page.Env;

public class WatchLeaf extends TickerLeaf<WatchTreeMapModel> {
  public Signal action;
  public String fullValue;
  public boolean isShorted;

  public WatchLeaf(WatchTreeMapModel mapModel, int index) {
    super(mapModel, index);
    boolean longPos = false;
    String statusText = (String) mapModel.view.action.getValue(this);
    if (mapModel.view.positionType!=null) {
      String type = (String) mapModel.view.positionType.getValue(this);
      if (type!=null) {
        PosType posType = PosType.getValue(type);
        isShorted = posType.isShort();
        longPos = posType.isLong();
      }
    }
    HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
    if (statusText!=null && page.isTrading()) {
      action = Signal.parse(statusText);
      switch (action) {
        case sell:
          if (isShorted) {
            fullValue = "Cover " + value;
          } else {
            fullValue = "Sell " + value;
          }
          break;
        case buy:
          mapModel.view.getWatchlistLabel(this);
          fullValue = "Buy " + value;
          break;
        default:
          fullValue = value;
          // Any other signal keeps the plain value and leaves action null, so the renderer gives
          // it the main colour.
          action = null;
          break;

      }
      // The prefix is added after fullValue is built, so for a shorted sell value becomes "−ABC"
      // while fullValue stays "Cover ABC".
      if (isShorted) {
        value = "\u2212" + value;
      } else if (longPos) {
        value = "+" + value;
      }
    } else {
      // Off a trading page, or with no action text, the leaf has no action and value gets no sign
      // prefix.
      action = null;
    }
  }

}
