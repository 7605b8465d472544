/*
 * Dialog for entering a buy or short position on one ticker, sized either by a cash amount or by a
 * share count. createContent builds the fields, then asks the brokerage to check the buy. When
 * that check returns, the order is installed, shares are derived from the cash amount and OK is
 * enabled. A negative share count means a short, kept in step with the Short checkbox. run submits
 * the order, and its callback marks the popup row as bought when the order is submitted, done or a
 * duplicate, then cleans up and hides a showing popup.
 */
package eye.swing.pick;

import eye.service.integration.RequestOrder;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.ScaledDim;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyePanel;
import eye.util.DateUtil;
import eye.util.NumberUtil;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;

import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

public final class BrokerageEnter extends BrokerageDialog {
	JTextField money;
	private final TickerService.Ticker ticker;

	/**
	 * Initial selection of the Short checkbox.
	 */
	private boolean shortByDefault;
	private JCheckBox isShort;
	/**
	 * When non-null, the title includes this date and the checkbox reads Sell/Short.
	 */
	private Date inPast;

	public BrokerageEnter(TickerMapPopup popup, TickerService.Ticker ticker, boolean isShorted, Date inPast) {
		super(popup);
		this.ticker = ticker;
		this.inPast = inPast;
		this.shortByDefault = isShorted;
	}

	@Override
	protected JComponent createContent() {
		cur = new EyePanel(new VerticalLayout());
		// If the brokerage is not ready, the user is told, a reconnect starts and the dialog is
		// cancelled; the fields below are still built.
		if (!brokerage.isReady()) {
			SwingRenderingService.get().report(
					"I'm sorry, the connection to your brokerage broke. We're trying to reconnect, try again soon...");
			brokerage.connect();
			callCancel();
		}
		setTitle("Loading...");
		setPreferredSize(new ScaledDim(600, 400));
		// createIsShort must come before createLimit because it creates tradingOptions. All fields
		// must exist before the check's callback touches them.
		createMoney();
		createShares();
		createIsShort();
		createLimit();
		createEstimatedValue();

		// OK stays disabled until this check succeeds. A duplicate pending order marks the row as
		// bought and shows an error. An error order is installed only so its message can be
		// reported.
		brokerage.checkBuy(ticker, brokerage.getBuy(), new Callback<RequestOrder>() {

			@Override
			public void call(final RequestOrder order) {
				new LazyAction() {
					// Don't do stuff on the callback thread
					@Override
					public void run() {
						if (order.duplicate) {
							buy();
							error("You already have a pending order for " + ticker + " so we don't want to place another");
						} else if (order.isError()) {
							setMyOrder(order);
							reportOrder();
						} else {
							if (inPast != null) {
								setTitle("Buy " + ticker.getSymbol() + "(" + order.company + ") on "
										+ DateUtil.format(inPast));
							} else {
								setTitle("Buy " + ticker.getSymbol() + "(" + order.company + ")");
							}
							setMyOrder(order);
							updateMoney(true);
							okButton.setEnabled(true);
						}
					}
				};
			};

			public void onError(final Throwable e) {
				error(e);
			}
		});
		okButton.setEnabled(false);
		return cur;
	}


	@Override
	protected String emitAction() {
		return myOrder.emitEnterButton();
	}

	@Override
	protected void hookupEnter() {
	}

	/**
	 * The OK button reads Working... and stays disabled; follow-up work happens in the callback.
	 * Returns false.
	 */
	@Override
	protected boolean run() {
		brokerage.submitEnterOrder(myOrder, new Callback<RequestOrder>() {
			@Override
			public void call(final RequestOrder order) {
				// The callback is expected off the Swing thread, so UI work is wrapped in a
				// LazyAction.
				assert !SwingUtilities.isEventDispatchThread() : " should not be on swing rendering thread";
				new LazyAction() {
					// Don't do stuff on the callback thread
					@Override
					public void run() {
						if (order.duplicate) {
							buy();
						} else if (order.isError()) {
							reportOrder();
						} else if (order.isSubmitted() || order.isDone()) {
							buy();
							reportOrder();
						} else {
							Log.config("How did we get here? with " + order, "brokerage");
						}
						cleanup();
						if (popup.isShowing()) {
							popup.hide();
						}
					}
				};
			}
		});
		okButton.setText("Working...");
		okButton.setEnabled(false);
		return false;
	}

	/**
	 * Typing a share count empties the cash amount, since the two would no longer agree.
	 */
	@Override
	protected void updateShares() {
		money.setText("");
		super.updateShares();
	}

	@Override
	protected boolean useLessThanOnLimit() {
		return myOrder.isShort();
	}
	
	/**
	 * Keeps the checkbox in step with the sign (for example, -10 checks it). The limit label is
	 * set after the order is updated, so it follows the order's own short flag.
	 */
	@Override
	void setSharesValue(double sharesValue) {
		Log.config("set shares value" + sharesValue, "brokerage");
		isShort.setSelected(sharesValue < 0);
		super.setSharesValue(sharesValue);
		if (myOrder.isShort()) {
			limitLabel.setText("Short when at or above:");
		} else
			limitLabel.setText("Buy when at or below:");
	}


	/**
	 * Marks the popup row as bought only if the popup still shows the row this dialog was opened
	 * for.
	 */
	private void buy() {
		if (popup.rowId == rowId) {
			popup.buy();
		}
	}

	private void createIsShort() {
		Log.config("create is short", "brokerage");
		createTradingOptions();
		String title = "Short " + ticker.getSymbol();
		if (inPast != null) {
			title = "Sell/Short "+ ticker.getSymbol();
		}
		isShort = new JCheckBox(title);
		// Flips the sign of the current share count: with 10 shares, checking gives -10 and
		// unchecking gives 10 again. A zero count is left unchanged.
		isShort.addActionListener(e->{
				double value = getSharesValue();
				if (isShort.isSelected()) {
					if (value > 0) {
						value *= -1;
						Log.config("shorting " + ticker + ":" + value, "brokerage");
						setSharesValue(value);
					}
				} else if (getSharesValue() < 0) {
					value= Math.abs(value);
					Log.config("buying " + ticker + ":" + value, "brokerage");
					setSharesValue(value);
				}
		});
		isShort.setSelected(shortByDefault);
		tradingOptions.add(isShort);
	}

	private void createMoney() {
		money = addTextField("Requested Holding(using approx. share price)", NumberUtil.formatCash(brokerage.getBuy()));
		new TextFieldChanged(money) {
			@Override
			public void doAction(String value) {
				updateMoney(isFocusLost);
			}
		};
	}

	/**
	 * The parsed cash amount becomes the brokerage's default buy and is passed to calcShares. The
	 * resulting share count is truncated to an int, so 33.7 becomes 33, or -33 when Short is
	 * checked.
	 */
	private void updateMoney(boolean updateText) {
		if (myOrder == null)
			return;
		String text = money.getText();
		try {
			double value = NumberUtil.parseCash(text);
			if (updateText) {
				money.setText(NumberUtil.formatCash(value));
			}
			brokerage.setBuy(value);
			myOrder.calcShares(value);
			int shares = (int) myOrder.getShares();
			if (isShort.isSelected()) {
				shares *= -1;
			}
			setSharesValue(shares);
		} catch (Throwable e) {
			if (updateText) {
				report("Could not parse " + text);
			} else {
				Log.config(e, "control.flow");
			}
		}
	}

}
