package eye.service.integration;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;
import com.ib.client.OrderType;
import com.ib.client.Types;
import com.ib.controller.AccountSummaryTag;
import com.ib.controller.ApiConnection;
import com.ib.controller.ApiController;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.FilterPage;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.util.HtmlUtil;
import eye.util.Interupt;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.charactoristic.Callback;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/** connect with the Interactive Broker servers using their API message returns unfortunately the
 * API is not well designed. It doesn't play well with AWT/Swing/SWT. Instead you need to find a
 * way to make an asynchronous API work in a synchronous world.
 * 
 */
public class IBService extends BrokerageService implements ApiController.IConnectionHandler,
		ApiConnection.ILogger {

	/** for testing stock purchased without triggering IB. Note should be false for production */
	static public boolean MOCK_DEBUG = false;

	int clientId;

	private ApiController controller;
	private Stage stage;

	public IBService() {
		setGlobalService(true);
		useLazyInit = true;
	}

	public static IBService get() {
		return configure(IBService.class);
	}

	/**
	 * Every order is built as a US stock with SMART routing, USD currency and NASDAQ as primary
	 * exchange, whatever the ticker.
	 */
	private static Contract createContract(RequestOrder eyeOrder) {
		Contract contract = new Contract();
		contract.symbol(eyeOrder.getTicker().getSymbol());
		contract.secType(Types.SecType.STK);

		contract.exchange("SMART");
		contract.currency("USD");// do we want to support global stocks?
		contract.primaryExch("NASDAQ");
		return contract;
	}

	@Override
	public void accountList(List<String> list) {
		config("Account list:" + list);
		// Only the first account in the list is used, so the list must not be empty.
		setAccount(list.get(0));
		fetchPositions();
	}

	@Override
	public void checkBuy(final TickerService.Ticker ticker, final double avgPrice,
			final Callback<RequestOrder> response) {
		// Share count comes from the current page's "Close" value and avgPrice. This only works
		// while the current page is a FilterPage whose tickers value holds a Double under "Close".
		RequestOrder eyeOrder = new RequestOrder(ticker);
		FilterPage page = (FilterPage) Env.getPage();// I don't really want FilterPage coupling to
														// IB
														// service, but wot to...
		@SuppressWarnings("unchecked")
		HashMap<String, Object> value = (HashMap<String, Object>) page.tickers.getValue();
		double closing = (Double) value.get("Close");
		eyeOrder.estimatePerShare = closing;
		eyeOrder.calcShares(avgPrice);
		config("Checking " + ticker + " to see if it's pending " + isConnected());
		new CheckForTrade(eyeOrder, response);
	}

	@Override
	public void checkSell(EyePosition position, final Callback<RequestOrder> response) {
		RequestOrder eyeOrder = new RequestOrder(position.getTicker());
		eyeOrder.estimatePerShare = position.getCurPrice();
		eyeOrder.setShares(position.getShares());
		new CheckForTrade(eyeOrder, response);
	}

	@Override
	public void connect() {
		if (controller != null)
			controller.disconnect();
		// The controller is recreated on every connect, and stage is reset so relog starts again
		// at the first port.
		controller = new ApiController(this, this, this);
		setLogLevel(Level.CONFIG);

		stage = Stage.fullClientConnect;

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new Interupt(e);
		}

		config("Attempting login");
		// relog asserts it is off the UI thread, so from the event thread it runs in a PageWorker.
		if (Env.isEventThread())
			new PageWorker() {

				@Override
				protected void doInBackground() {
					relog();
				}
			};
		else
			relog();
	}

	@Override
	public void connected() {
		config("connnected to IB");
		setConnected(true);
		// Orders queued while disconnected are handled once the link is up.
		runPending(); // pending will see if need to submit order currently awaiting confirmation
		if (S.root != null)
			S.root.setTitle("Connected to IB");
	}

	@Override
	public void disconnect() {
		if (isConnected())
			controller.disconnect();
	}

	@Override
	public void disconnected() {
		config("become disconnnected");
		setConnected(false);
		if (S.root != null)
			S.root.setTitle(null);
	}

	@Override
	public void doClose() {
		config("Disconnect IB");
		if (isConnected())
			ServiceEnv.submit(() -> {
				controller.disconnect();
				controller = null;
			});
	}

	@Override
	public void error(Exception e) {
		Log.warning(e);
	}

	public void fetchPositions() {
		config("ask for fetch positions");
		assert getPortName() != null;
		// Positions are fetched lazily, and the handler needs the port name to build its label.
		runLazy("update!", new PositionHandler());
	}

	@Override
	public String getBrokerageId() {
		return "Interactive Brokers";
	}

	ApiController getController() {
		return controller;
	}

	@Override
	public String getIcon() {
		return "ib-logo.jpg";
	}

	@Override
	public String getShortName() {
		return "IB";
	}

	@Override
	public String getSubtitle() {
		return "Interactive Brokers Edition";
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public boolean isUpdated() {
		return isConnected();// alas not good enough
	}

	@Override
	public void log(String msg) {
		if (Log.isFine(catName))// expenive function
			Log.fine(msg, catName);
	}

	@Override
	public void message(int id, long errorTime, int errorCode, String errorMsg,
			String advancedOrderRejectJson) {
		config("message:" + errorCode + ":" + errorMsg);

		// The listed codes are logged and dropped without any report to the user.
		switch (errorCode) {
		case 1100:// got disconnected. this is ok
		case 2104:// well, the charge for the com is no longer needed for data
		case 1204:// if trying to order a preferred stock
		case 1203:// non market order on a prefered stock is not supported, however ignore
		case 2106:// getting historical data update
		case 2158:// we are ready to display chart
		case 2107:// something about HDMDS Data Farm connection
			config("Ignoring:" + errorMsg, "brokerage");
			return;
		// Each 502 calls relog, which tries the next stage, so repeated failures walk through all
		// ports and then open the IB dialog.
		case 502:// likely the wrong port
			config("Failed to make a connection. Trying a new connection");
			String msg = errorMsg;
			new PageWorker() {

				@Override
				protected void doInBackground() {
					if (controller == null) {
						// a combination of getting logged out and then a timeout results in this
						// controller being nuked
						RenderingService
								.get()
								.emergencyReport(
										"Sorry, something went wrong, please close your IB Dialog and try again");
						// NOTE: attempting to recreate the connection seems to result in a lockup
						return;
					}
					config("Trying again to connect");
					// Only true while stage is still the one set by connect(), that is, before any
					// relog has advanced it.
					boolean wasGateway = stage == Stage.fullClientConnect;
					relog();
					if (wasGateway)
						RenderingService.get().report("gateway:" + msg);
				}
			};
			return;
			// important there not be a report about this 502 message
		case 504:// we have disconnnected
			config("currently disconnected");
			return;
		case 103:
			RenderingService.get().report(
					"Uh oh, Somehow IB got a duplicate order if of " + id
							+ " please resubmit your order");
			return;
		}
		// A null message becomes empty so the substring check and the report below can use it.
		if (errorMsg == null)
			errorMsg = "";
		if (errorMsg.indexOf("TWS is out of date and must be upgraded.") > -1) {
			// odd, but they consider this an error. indicating that they lost connection
			RenderingService.get().report("To work arround IB bug, please reconnect in 2 minutes");
			return;
		}
		config(errorCode + ":" + errorMsg);
		RenderingService.get().report("IB:" + errorMsg + " error code " + errorCode);
	}

	@Override
	public void show(String text) {
		config("show:" + text);
	}

	@Override
	public void showAccountDetails() {
		new AccountHandler();// invoke
	}

	public void showOpenOrders() {
		// One-shot listing: rows build up until openOrderEnd, which reports them and removes the
		// handler.
		com.ib.controller.ApiController.ILiveOrderHandler handler = new com.ib.controller.ApiController.ILiveOrderHandler() {

			StringBuilder accum = new StringBuilder("<HTML>");// uck, I hope I never do
																// this again

			@Override
			public void handle(int orderId, int errorCode, String errorMsg) {// 1028, 10168
			// ignore
			}

			@Override
			public void openOrder(Contract contract, Order order, OrderState orderState) {
				String action = order.action().toString().toLowerCase() + " ";
				String symbol = TickerService.get().getTickerBySymbol(contract.symbol())
						.getHtmlLabel();
				String ammount = ObjectUtil.format(order.totalQuantity());
				accum.append("<p>" + action + ammount + " shares of " + symbol + "</p>");
			}

			@Override
			public void openOrderEnd() {
				ServiceEnv.report("IB reported:" + accum.toString());
				controller.removeLiveOrderHandler(this);
			}

			@Override
			public void orderStatus(int orderId, OrderStatus status, Decimal filled,
					Decimal remaining, double avgFillPrice, long permId, int parentId,
					double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
			}
		};
		controller.reqLiveOrders(handler);
	}

	@Override
	public void submitEnterOrder(final RequestOrder eyeOrder,
			final Callback<RequestOrder> response) {
		if (eyeOrder.isShort())
			new ShortTrade().init(eyeOrder, response);
		else
			new BuyTrade().init(eyeOrder, response);
	}

	@Override
	public void submitSellOrder(EyePosition position, final RequestOrder eyeOrder,
			final Callback<RequestOrder> response) {
		config("Sell " + eyeOrder.company + ": " + eyeOrder.getShares());
		if (eyeOrder.isShort())
			new CoverTrade().init(eyeOrder, response);
		else
			new SellTrade().init(eyeOrder, response);
	}

	@Override
	protected void addToMenu(EyeMenu brokerage) {
		super.addToMenu(brokerage);
		new EyeMenuItem("Check Open Orders", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected())
					ServiceEnv.report("Must be connected to check your open orders.");
				else
					showOpenOrders();
			}
		};

		new EyeMenuItem("Add Position Dates Via Flex API", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				IBFlexService.get().launchAddPositionDates();
			}
		};

		new EyeMenuItem("Clear Flex API cache", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				IBFlexService.get().clearCache();
			}
		};
	}

	@Override
	protected void finalize() throws Throwable {
		if (controller != null)
			if (isConnected()) {
				controller.disconnect();
				config("IB disconect");
			}
	}

	@Override
	protected void init() {
	}

	private void relog() {
		// Any previous session is dropped before the next attempt.
		if (controller != null)
			controller.disconnect();
		// clientId starts at 0, so the first login uses client 1.
		clientId++;// keep incrementing client so we don't get conflicts
		config("Logging in as client " + clientId + " using stage " + stage);
		assert ServiceEnv.assertNotUIThread();
		// stage is advanced before connecting, so a failure handled by the 502 branch retries with
		// the next stage. Order: 7496, 7497, 4001, 4002, then the IB dialog.
		switch (stage) {
		case fullClientConnect:
			stage = Stage.fullPaperConnect;
			config("Try to connec to full client");
			controller.connect("::1", 7496, clientId);
			break;

		case fullPaperConnect:
			stage = Stage.apiClientConnect;
			config("Try to connec to full paper client");
			controller.connect("::1", 7497, clientId);
			break;

		case apiClientConnect:
			config("Try to connect to API");
			stage = Stage.apiPaperConnect;
			controller.connect("::1", 4001, clientId);
			break;

		case apiPaperConnect:
			config("Try to connect to paper API");
			stage = Stage.repairAttempt;
			controller.connect("::1", 4002, clientId);
			break;

		// After all four ports, no further connect is made. The user is shown the IB dialog
		// instead.
		case repairAttempt:

			new LazyAction() {

				@Override
				public void run() {
					new IBDialog().display();
				}
			};
			break;
		default:
			break;
		}
	}

	public class BuyTrade extends Trade {
		@Override
		public void doFinishOrder() {
			ClientPositionService.get().buyPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade(Types.Action.BUY);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted buy for " + eyeOrder.company;
		}
	}

	public final class CheckForTrade implements ApiController.IContractDetailsHandler {
		private final Callback<RequestOrder> response;
		private final RequestOrder eyeOrder;

		public CheckForTrade(RequestOrder order, Callback<RequestOrder> response) {
			this.response = response;
			this.eyeOrder = order;
			assert order.ticker != null : " How did we get an order without a ticker?";
			Contract contract = createContract(eyeOrder);
			assert contract != null;

			config("request contract details:" + contract);
			controller.reqContractDetails(contract, this);
		}

		// IContractDetailsHandler
		@Override
		public void contractDetails(List<ContractDetails> list) {
			config("recieve contract details:" + list);
			// With no contract details, response is never called.
			if (list.size() == 0) {
				ServiceEnv.adminReport("what the heck happened with " + eyeOrder);
				return;
			}
			ContractDetails details = list.get(0);
			eyeOrder.company = details.longName();
			// Once the company name is known, open orders are listed so an existing order for the
			// same ticker is flagged as duplicate before the caller proceeds.
			controller.reqLiveOrders(new ApiController.ILiveOrderHandler() {

				public void finish() {
					if (response != null)
						response.call(eyeOrder);
					controller.removeLiveOrderHandler(this);
				}

				@Override
				public void handle(int orderId, int errorCode, String errorMsg) {
					eyeOrder.setError(errorMsg);
					finish();
				}

				@Override
				public void openOrder(Contract contract, Order order, OrderState orderState) {
					if (contract.symbol().equals(eyeOrder.ticker)) {
						eyeOrder.duplicate = true;
						finish();
					}
				}

				@Override
				public void openOrderEnd() {
					finish();
				}

				@Override
				public void orderStatus(int orderId, OrderStatus status, Decimal filled,
						Decimal remaining, double avgFillPrice, long permId, int parentId,
						double lastFillPrice, int clientId, String whyHeld, double mktCapPrice) {
				}
			});
		}
	}

	/** perspective from margin. not the shareholder */
	public class CoverTrade extends Trade {

		@Override
		public void doFinishOrder() {
			// order confirmed, time to add the revised position
			ClientPositionService.get().exitPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			// Covering a short position closes it with a buy.
			placeTrade(Types.Action.BUY);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted cover for " + eyeOrder.company;
		}
	}

	public class SellTrade extends Trade {
		@Override
		public void doFinishOrder() {
			// order confirmed, time to add the revised position
			ClientPositionService.get().exitPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade(Types.Action.SELL);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted sell order for " + eyeOrder.company;
		}
	}

	public class ShortTrade extends Trade {
		@Override
		public void doFinishOrder() {
			// first of all this is a buy, note im bases
			eyeOrder.setShares(eyeOrder.getQuantity() * -1);
			ClientPositionService.get().buyPosition(eyeOrder, getPosLabel());
		}

		@Override
		protected void doPlaceOrder() {
			placeTrade(Types.Action.SELL);
		}

		@Override
		protected String getSubmitMessage() {
			return "Submitted short for " + eyeOrder.company;
		}
	}

	/**
	 * Base for one order's life: init places the order, IB callbacks drive it, and completeOrder
	 * runs at most once per RequestOrder.
	 */
	public abstract class Trade implements ApiController.IOrderHandler {
		public RequestOrder eyeOrder;
		private Callback<RequestOrder> callback;

		public void completeOrder() {
			// Repeated completion signals (handle, Filled, cancel) are ignored once the order is
			// done.
			if (eyeOrder.isDone())
				return;
			try {
				// The callback goes first so the caller sees the final state. The error report
				// below is only shown when no callback got it, so the user is not told twice.
				boolean called = checkCallback();
				controller.removeOrderHandler(this);
				if (!eyeOrder.isError()) {
					eyeOrder.setSubmitMessage(null);// no longer needed
					doFinishOrder();
				} else if (!called && eyeOrder.isError())
					RenderingService.get().report("Order Error:" + eyeOrder.getMessage());
			} finally {
				// done is set even if doFinishOrder throws, so the order is never finished twice.
				eyeOrder.state = RequestOrder.State.done;
			}
		}

		@Override
		public void handle(final int errorCode, final String errorMsg) {
			config("Handle:" + errorCode + " for " + eyeOrder + "(" + errorMsg + ")");
			try {
				// Code 399 is kept as a submit message, not an error, so completeOrder still runs
				// doFinishOrder.
				if (errorCode == 399)
					eyeOrder.setSubmitMessage(errorMsg);
				else {
					config(errorCode + ":" + errorMsg);
					eyeOrder.setError(errorMsg);
				}
				completeOrder();
			} catch (Throwable e) {
				ServiceEnv.adminReport(e);
			}
		}

		public void init(RequestOrder order, Callback<RequestOrder> callback) {
			this.eyeOrder = order;
			this.callback = callback;
			doPlaceOrder();
		}

		@Override
		public void orderState(OrderState orderState, Order order) {
		}

		@Override
		public void orderStatus(OrderStatus status, Decimal filled, Decimal remaining,
				double avgFillPrice, long permId, int parentId, double lastFillPrice, int clientId,
				String whyHeld, double mktCapPrice) {
			config("status:" + eyeOrder + status);
			switch (status) {
			// Submitted hands the order to the caller once but leaves it open. Completion waits
			// for Filled or a cancel state.
			case Submitted:// null need not apply, we want a real buy order
				if (callback != null) {
					eyeOrder.setSubmitMessage(eyeOrder.company + " order submitted");
					checkCallback();
				}
				break;
			case Filled:
				eyeOrder.setPrice(avgFillPrice);
				// A partial fill only updates the message. The order stays open until a Filled
				// status with zero remaining arrives.
				if (remaining != null && !remaining.isZero()) {
					// odd, but as it became less then a whole share it decides toput the remaining
					// payment aside to sell later
					eyeOrder.setSubmitMessage(getSubmitMessage() + ". Filled " + filled + ", "
							+ remaining + " remaining shares");
					config(eyeOrder + "need to deal with " + remaining);
				}
				// in most cases called separately AFTER
				else {
					eyeOrder.setSubmitMessage(getSubmitMessage());
					completeOrder();
				}
				break;
			// All three states count as a cancel: the order ends with an error and no position
			// change.
			case PendingCancel:
			case ApiCancelled:
			case Inactive:
				eyeOrder.setError(eyeOrder.company
						+ " order was canceled, check with IB to find out more");
				completeOrder();
				break;

			default:// we have a number of non-final states, so just logg all the detail
				config("Got " + status + eyeOrder);
			}
		}

		protected abstract void doFinishOrder();

		protected abstract void doPlaceOrder();

		protected abstract String getSubmitMessage();

		protected void placeTrade(final Types.Action action) {
			config("Trade " + eyeOrder + ":" + action);

			Contract contract = IBService.createContract(eyeOrder);
			Order order = new Order();
			// A limit of 0.0 means no limit, so the order goes out at market.
			if (eyeOrder.limit != 0.0) {// but not if specifying a limit
				order.orderType(OrderType.LMT);
				order.lmtPrice(eyeOrder.limit);
			} else
				// default to market order
				order.orderType(OrderType.MKT);

			order.totalQuantity(Decimal.get(eyeOrder.getQuantity()));
			order.action(action);

			// The mock path never contacts IB. It completes at once with price 100 and 10 shares.
			if (MOCK_DEBUG) {
				eyeOrder.setSubmitMessage("mock submit:" + contract + " " + action);
				eyeOrder.setPrice(100);
				eyeOrder.setShares(10);
				completeOrder();
			} else
				controller.placeOrModifyOrder(contract, order, this);
		}

		/** true if call back made. completer might want to know why nothing reported to screen */
		private boolean checkCallback() {
			if (callback != null) {
				assert eyeOrder.state != RequestOrder.State.start;
				Callback<RequestOrder> myCallback = callback;
				// The field is cleared before the call, so a reentrant or later call finds null
				// and does nothing.
				callback = null;// clear out immediatly so we don't work vs multi calls
				myCallback.call(eyeOrder);
				return true;
			}
			return false;
		}
	}

	enum Stage {
		fullClientConnect, fullPaperConnect, apiClientConnect, apiPaperConnect,
		/** failed to connect properly, resulting in having something raised on the report panel */
		repairAttempt
	}

	private class AccountHandler implements ApiController.IAccountSummaryHandler {

		StringBuilder accum;
		HashMap<AccountSummaryTag, String> values;

		/**
		 * values must exist before the request, since summary callbacks can arrive during
		 * reqAccountSummary.
		 */
		private AccountHandler() {
			accum = new StringBuilder("<HTML><h2> IB account " + getPortName()
					+ "</h2><table>");// suck all
										// this work to
										// make a nice
										// table
			values = new HashMap<>();// fuck, seems the library is setup to start using before
										// finger appears
			controller.reqAccountSummary("All", AccountSummaryTag.values(), this);
		}

		@Override
		public void accountSummary(String account, AccountSummaryTag tag, String value,
				String currency) {
			values.put(tag, value);
		}

		@Override
		public void accountSummaryEnd() {
			emitCash("cash", AccountSummaryTag.TotalCashValue);
			emitCash("buying power", AccountSummaryTag.BuyingPower);
			emitCash("equities", AccountSummaryTag.GrossPositionValue);
			emitCash("total value", AccountSummaryTag.EquityWithLoanValue);
			RenderingService.get().report("Summary:" + accum.toString());
			// The subscription is cancelled after one report, so each menu action shows one
			// summary.
			controller.cancelAccountSummary(this);
		}

		private void emitCash(String title, AccountSummaryTag tag) {
			String valueText = values.get(tag);
			// Each of the four tags must have been reported, or parsing the missing value fails.
			assert valueText != null;
			double value = Double.parseDouble(valueText);
			valueText = NumberUtil.formatCash(value);
			HtmlUtil.emitRow(title, accum, "<td align=right>" + valueText + "</td>");
		}
	}

	/** NOTE: is AWT thread. look back at the swing worker style if we find we need better thread
	 * safety */
	private class PositionHandler implements ApiController.IPositionHandler, Runnable {
		private String accountLabel;
		private final List<EyePosition> positions = new ArrayList<>();

		// IPositionHandler
		@Override
		public void position(String account, Contract contract, Decimal position, double avgCost) {
			config("Add position " + contract.symbol() + ":" + position + " shares for " + avgCost);
			// Positions without a quantity are skipped.
			if (position == null)
				return;// risk
			// Only stock positions are imported. Other security types are logged and left out.
			if (contract.secType() == Types.SecType.STK) {
				String ticker = contract.symbol();// google works, but GOOGL doesn't. okish
				EyePosition pos = ClientPositionService.get().importPosition(ticker,
						position.value().doubleValue(), avgCost, accountLabel);
				if (pos != null)
					positions.add(pos);
			} else
				Log.info("contract:" + contract.symbol() + " was not a stock, it was a "
						+ contract.secType());
		}

		// IPositionHandler
		@Override
		public void positionEnd() {
			// Import errors are reported so cancelPositions below still runs.
			try {
				ClientPositionService.get().finishImportPositions(getPosLabel());
			} catch (Throwable e) {
				ServiceEnv.adminReport("Admin:" + e);
			}

			controller.cancelPositions(this);
		}

		// lazy runnable
		@Override
		public void run() {
			assert getPortName() != null;
			// The label is captured before the request so every position callback uses the same
			// one.
			accountLabel = getPosLabel();
			controller.reqPositions(this);
			ClientPositionService.get().startImport(getPosLabel());
		}
	}

}
