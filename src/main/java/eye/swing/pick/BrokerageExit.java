/*
 * Builds the dialog that closes an existing position, either selling a long one or covering a
 * short one. createContent lays out the shares, trading options, limit and estimate widgets, then
 * asks the brokerage to check the exit. The check's callback fills in the dialog through a
 * LazyAction and is the only place that re-enables the OK button. run submits the checked order
 * held in myOrder through a second callback, which reports the outcome, hides the popup and calls
 * cleanup. The OK button's enabled state is what stops the same order from being sent twice.
 */
package eye.swing.pick;

import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.integration.RequestOrder;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.EyePosition;
import eye.swing.LazyAction;
import eye.swing.ScaledDim;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.util.NumberUtil;
import eye.util.charactoristic.Callback;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jdesktop.swingx.VerticalLayout;

/** for selling or covering a position */
public class BrokerageExit extends BrokerageDialog {
  JTextField money;
  /**
   * The position being closed. It is asserted non-null at construction and passed to both
   * checkSell and submitSellOrder.
   */
  protected final EyePosition position;

  public BrokerageExit(TickerMapPopup popup, EyePosition position) {
    super(popup);
    this.position = position;
    assert this.position != null;
  }

  @Override
  protected JComponent createContent() {
    cur = new EyePanel(new VerticalLayout());

    // Without a ready connection the user is told, a reconnect is requested and the dialog is
    // cancelled.
    if (!brokerage.isReady()) {
      SwingRenderingService.get().report("I'm sorry, the connection to your brokerage broke."
          + " We're trying to reconnect, try again soon...");
      brokerage.connect();
      callCancel();
    }
    // The title stays "Loading..." until a successful check replaces it with the exit verb, the
    // symbol and the company.
    setTitle("Loading...");
    createShares();
    createTradingOptions();
    createLimit();
    tradingOptions.addSep();
    createEstimatedValue();
    if (SimBrokerageService.BLOCK_DAY_TRADES && BrokerageService.get() instanceof SimBrokerageService) {
    }
    setPreferredSize(new ScaledDim(600, 300));
    // The check answers through a callback, and each outcome is applied inside a LazyAction. A
    // duplicate pending order shows an error. An error order is stored and reported. Any other
    // order fills in the shares, title and limit label, and enables OK.
    brokerage.checkSell(position, new Callback<RequestOrder>() {
      @Override
      public void call(final RequestOrder order) {
        new LazyAction() {
          @Override
          public void run() {

            if (order.duplicate) {
              error("You already have a pending order to sell "
                  + position.getTicker().getCompany() + " so we don't want to place another");

            } else if (order.isError()) {
              setMyOrder(order);
              reportOrder();
            } else { // success

              String sellText = order.emitExitButton();

              setTitle(sellText + position.getTicker().getSymbol() + "(" + order.company + ")");
              shares.setText(NumberUtil.formatNumber(order.getShares()));
              okButton.setEnabled(true);

              setMyOrder(order);
              // The label wording follows the direction of the order: a short is covered at or
              // below the limit, and a long is sold at or above it.
              if (myOrder.isShort()) {
                limitLabel.setText("Cover if below or equal:");
              } else {
                limitLabel.setText("Sell if above or equal:");
              }
              updateEstimate();
              okButton.setEnabled(true);
              okButton.setText(sellText);
              cur.refresh();
            }
          }
        };
      }

      @Override
      public void onError(Throwable e) {
        ServiceEnv.report(e);
        new LazyAction() {
          @Override
          public void run() {
            callCancel();
          }
        };

      }
    });
    // OK is disabled here, and only the success branch of the check turns it back on.
    okButton.setText("Submitted...");
    okButton.setEnabled(false);

    assert okButton.isEnabled() == false; // know we won't accidentally click 2x
    return cur;
  }

  @Override
  protected String emitAction() {
    // The text comes from the checked order, so myOrder must already have been set by the check
    // callback.
    return myOrder.emitExitButton();
  }

  protected void onDone() {
    // noop
  }

  @Override
  protected boolean run() {
    // A disabled button means the check has not succeeded yet or an order was already sent, so
    // nothing is submitted.
    if (!okButton.isEnabled()) {
      ServiceEnv.report("You already submitted this order");
      return false;
    }
    brokerage.submitSellOrder(position, myOrder, new Callback<RequestOrder>() {
      @Override
      public void call(final RequestOrder order) {
        new LazyAction() {
          @Override
          public void run() {
            // Results that arrive after the dialog is hidden are ignored entirely, including the
            // popup hide and cleanup.
            if (isVisible()) {
              if (order.isError()) {
                reportOrder();

              } else if (order.isSubmitted()) {

                reportOrder();
                onDone();
              } else if (order.isDone()) {
                onDone();

              } else {
                error("Whoops, something went wrong placing when we placed an order for "
                    + order.company + " status: " + order.state);
              }

              if (popup.isVisible()) {
                popup.hide();
              }
              cleanup();
            }
          }
        };
      }

      @Override
      public void onError(Throwable e) {
        ServiceEnv.report(e);
        new LazyAction() {
          @Override
          public void run() {
            callCancel();
          }
        };
      }
    });
    // run returns false on both of its paths. Hiding the popup and calling cleanup happen in the
    // submit callback.
    okButton.setText("Working...");
    okButton.setEnabled(false);
    return false;
  }

  @Override
  protected boolean useLessThanOnLimit() {
    // Returns true for a long order and false for a short one, so myOrder must be set before this
    // is called.
    return !myOrder.isShort();
  }
}
