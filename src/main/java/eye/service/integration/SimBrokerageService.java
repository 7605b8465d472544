/*
 * Simulates a brokerage for virtual portfolios kept on a server, using requests under
 * "PortfolioWorld/". Loading a portfolio record fills the local state: cash becomes buyingPower,
 * plus the secret code, the id, the account labels and the client positions. Buy and sell checks
 * price a request in a background worker, then ask the user on the event thread about pending
 * trades before handing the order to the callback. The submit methods turn a priced request into a
 * stored order, adjust buying power and update client positions. The connected state comes from
 * loadPortfolio or the lazy "init" check, and most menu actions require it.
 */
package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.EyeRef;
import eye.page.stock.HoldingPage;
import eye.service.ConnectionService;
import eye.service.ServiceEnv;
import eye.service.stock.ClientOrder;
import eye.service.stock.EyePosition;
import eye.service.stock.OrderService;
import eye.service.stock.SimPosUtil;
import eye.service.stock.StockOrder;
import eye.service.stock.TickerService;
import eye.service.stock.report.FinanceUtil;
import eye.swing.EyeWorker;
import eye.swing.LazyAction;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.swing.fx.FxWebView;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.transfer.HtmlRepresenter;
import eye.transfer.HttpConnectionService;
import eye.util.NumberUtil;
import eye.util.UserException;
import eye.util.UserExceptionWithOk;
import eye.util.charactoristic.Callback;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.util.swing.ClipboardUtil;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jsoup.nodes.Element;

/**
 * Registered as the BrokerageService in Env; get() casts without checking, so require() is the
 * entry point when another brokerage may be active.
 */
public class SimBrokerageService extends BrokerageService {

	public static boolean BLOCK_DAY_TRADES=true;
	/**
	 * When non-null, replaces FinanceUtil.isMarketOpen() in the price check's done step, so true
	 * skips the closed-market prompt and false always offers a pending order.
	 */
	public static Boolean OVERRIDE_MARKET_IS_OPEN;

	@Deprecated
	public static void checkForPositionReload() {
		// reload the portfolio in the background if a reload was requested
		if (BrokerageService.get() instanceof SimBrokerageService) {
			SimBrokerageService service = (SimBrokerageService) BrokerageService
					.get();
			// The flag is cleared before the worker starts, so a repeat call before the reload
			// finishes starts no second reload.
			if (service.positionReloadRequested) {
				service.positionReloadRequested = false;
				new PageWorker() {

					@Override
					protected void doInBackground() {
						service.updatePortfolio();

					}

				};
			}
		}
	}
	
	/**
	 * Reloads only when the simulator is active and its loaded portfolio id matches, e.g. id 42
	 * loaded and 42 passed; updatePortfolio then runs on the caller's thread.
	 */
	public static void checkIfReloadIsNeeded(long id) {
		if (BrokerageService.get() instanceof SimBrokerageService) {
			SimBrokerageService brokerage = get();
			if (brokerage.id==id) {
				brokerage.updatePortfolio();
			}
		}
	}	
	
	public static void copyCodeToClipboard(String key, String labelText) {
		ClipboardUtil.copyToClipboard(key);
		ServiceEnv
		.report("<HTML> <font size=5> Welcome to the <b>"
				+ labelText
				+ "</b> portfolio </font> </br><br> <br>"
				+ " We've copied your <b>secret portfolio key </b> to the clipboard so you can share your portfolio with others.");
		
	}

	public static SimBrokerageService get() {
		// Throws ClassCastException if another brokerage is configured; require() covers that
		// case.
		return (SimBrokerageService) Env.get().getService(BrokerageService.class);
	}
	
	public static String getCashString() {
		// Assumes the simulator is the active brokerage; cash is rounded before formatting, e.g.
		// 1234.56 becomes 1235.
		double buyingPower = ((SimBrokerageService)BrokerageService.get()).buyingPower;
		return NumberUtil.formatCash (Math.round(buyingPower));
	}

	/**
	 * Return the SimBrokerageService that is active. If a different
	 * BrokerageService is active, a SimBrokerageService is configured instead.
	 */
	public static SimBrokerageService require() {
		BrokerageService service = BrokerageService.get();
		if (service instanceof SimBrokerageService) {
			return (SimBrokerageService) service;
		} else {

			Log.info("Initializing SimBrokerageService");
			return BrokerageService.configure(SimBrokerageService.class);
		}
	}

	/**
	 * Secret portfolio key from the loaded record; null until loadPortfolio runs, which
	 * copyPrivateKey checks.
	 */
	public String code;
	/**
	 * Cash in the simulated account, changed by each order's buying power change and sent along
	 * with every order upload.
	 */
	public double buyingPower;
	/**
	 * Test hook: a positive value replaces the real-time lookup for the next price check only.
	 */
	public double overrideNextPrice;
	public Date overrideNextDate;
	/**
	 * Server id of the loaded portfolio, compared in checkIfReloadIsNeeded.
	 */
	public long id;

	/**
	 * Set by the deprecated setter and consumed by checkForPositionReload.
	 */
	private boolean positionReloadRequested;

	
	/**
	 * Sends the orders as a table with the current buyingPower attached, so callers must apply the
	 * orders' buying power changes first.
	 */
	public void addOrders(List<StockOrder> orders) {
			EyeRecord rec = new EyeRecord(OrderService.get().toTable(orders));
			rec.set("buyingPower", buyingPower);
			HttpConnectionService.get().put("PortfolioWorld/addOrders", rec, null);	
	}

	@Override
	public boolean canBuyOrSell() {
		return true;
	}

	@Override
	public void checkBuy(TickerService.Ticker ticker, double parseCash, Callback<RequestOrder> callback) {

		RequestOrder order = new RequestOrder (ticker);
		// Simulated buys have no limit orders; the request is priced at the real-time quote.
		order.supportLimit=false;
		fillInRealtimePrice(ticker, callback, order, true);
	}

	@Override
	public void checkForAutoConnect() {
		tryHasPortfolio();
	}

	@Override
	public void checkSell(EyePosition position, Callback<RequestOrder> callback) {
		// Positions opened today cannot be sold, so the day-trading rule is enforced before any
		// price lookup.
		if (position.isToday()) {
			throw new UserException(
					"Sorry, your account does not support day-trading, \n"
							+ "so you cannot sell a position you bought today", true);
		} else {
			RequestOrder order = new RequestOrder(position);
			fillInRealtimePrice(position.getTicker(), callback, order, false);
		}
	}

	@Override
	public void connect() {
		// When the service is not ready the call is queued through addPending and returns.
		if (!isReady()) {
			addPending(() -> connect());
			return;
		}
		if (isConnected()) {
			Log.config("exiting Sim Brokerage because connected already", "control.flow");
			return;
		}
		// No position label means no portfolio is loaded, so the selection dialog opens, but only
		// on a holding page; a label without a connection is retried through the server check.
		if (getPosLabel() == null) {
			if (Env.getPage() instanceof HoldingPage) {
				SimLoginDialog.create();
			}
		} else {
			Log.warning("We should not be in this situation, trying to recover by issuing command again");
			tryHasPortfolio();
		}
	}

	@Override
	public void disconnect() {
		setConnected(false);
		setAccount(null, null);
	}

	@Override
	public String getBrokerageId() {
		return "Simulator";
	}

	@Override
	public String getIcon() {
		return "portfolio";
	}

	/**
	 * Turns each row of the server's portfolios table into an EyeRef holding its id and label; an
	 * empty table gives an empty list.
	 */
	public ArrayList <EyeRef> getPortfolioData() {
		EyeRecord record = ConnectionService.get().get("PortfolioWorld/retrieveAll",null);
		ArrayList <EyeRef> accum=new ArrayList<EyeRef>();
		EyeTable table = (EyeTable) record.require("portfolios");
		for (int row = 0; row < table.getRowCount(); row++) {
			long id = table.getLongAt(row, "id");
			String label=(String) table.getValueAt(row, "label");
			EyeRef ref = new EyeRef(EyeType.portfolio);
			ref.recordLabel=label;
			ref.recordId=id;
			accum.add(ref);
		}
		return accum;
	}	

	@Override
	public String getShortName() {
		return "Simulator";
	}

	@Override
	public String getSubtitle() {
		return "Bluefin Analytics' Virtual Brokerage";
	}

	public void importIBTrades(String fileContent) {
		put("importTradesForIB", fileContent);
	}
	public void importOrders(final List <StockOrder> orders) {
		// Buying power is adjusted locally before the upload so addOrders sends the new balance.
		for (StockOrder order: orders) {
			buyingPower+=order.getBuyingPowerChange();
		}
		
		new EyeWorker() {		
					
			@Override
			protected void doInBackground() {
				addOrders(orders);
			}
			@Override
			protected void done() {
				ServiceEnv
						.report("<HTML>" + StockOrder.toHtml(orders));
			}
		}.execute();
	}

	/**
	 * Load the given portfolio record and mark the service as connected.
	 */
	public void loadPortfolio(EyeRecord port) {
		// Copies cash, label, secret code and id from the server record before deriving the
		// account labels.
		buyingPower = port.requireDouble("cash");
		String activePortfolio = (String) port.require("label");
		code = (String) port.require("secret-code");
		id=port.requireLong("id");
		OutlawedService.get().setOutlawedFilter(port);
		assert (OutlawedService.get().isReady());
		
		// The position label drops " Portfolio" and adds " positions" unless it already ends that
		// way, e.g. "Growth Portfolio" gives "Growth positions".
		final String activePortfolioLabel = activePortfolio.replace(" Portfolio", "");

		String posLabel = activePortfolioLabel;
		if (!posLabel.endsWith("positions")) {
			posLabel += " positions";
		}

		setAccount(activePortfolio, posLabel);

		
		// Open positions are rebuilt from the record's trade table and registered under the
		// current position label.
		ClientPositionService.get().setPositions (
				SimPosUtil.createOpenPositions(
						(EyeTable)port.require("tradeTable"),
						getPosLabel()));
		
		// Connected is set through a LazyAction rather than inline, after the positions are in
		// place.
		new LazyAction() {
			@Override
			public void run() {
				setConnected(true);
			}
		};
	}

	@Deprecated
	public void setPositionReloadRequested(boolean created) {
		positionReloadRequested = created;
	}

	@Override
	public void showAccountDetails() {
		showTable("requestOverview", "overview", Sizes.scale(400), Sizes.scale(200));
	}

	@Override
	public void submitEnterOrder(final RequestOrder myOrder,
			final Callback<RequestOrder> callback) {

		// Rejects the buy when the estimate exceeds cash, e.g. 500 cash and a 600 estimate gives
		// -100; an estimate equal to the cash passes.
		if (buyingPower - myOrder.estimateTotal < 0) {
			throw new UserExceptionWithOk(
					"You don't have enough cash to make this trade");
		}
		new EyeWorker() {

			@Override
			protected void doInBackground() {

				StockOrder order = createStockOrder(myOrder, false);

				// A buy must lower buying power; on failure the assertion message shows shares,
				// value and quantity.
				assert (order.getBuyingPowerChange() < 0) : order
						.getBuyingPowerChange()
						+ " should be negative. Shares are "
						+ order.getShares()
						+ " value is "
						+ order.getValue()
						+ " "
						+ order.getQuantity();

				// createStockOrder has already stored the order and cut cash, so the client
				// position is added before the callback fires.
				ClientPositionService.get().buyPosition(order, getPosLabel());
				callback.call (myOrder);
			}

			@Override
			protected void done() {

			}

		}.execute();
	}

	@Override
	public void submitSellOrder(final EyePosition pos,
			final RequestOrder myOrder, final Callback<RequestOrder> callback) {
			assert (pos != null) : "How did my order with " + myOrder.company
					+ " ticker id:" + myOrder.getTickerId() + " have nothing?";
			// Compares against the absolute share count so negative share requests are checked
			// too, e.g. 10 held and -12 requested fails.
			if (pos.getQuantity() < Math.abs(myOrder.getShares())) {
				throw new UserException("Hey! you can't sell/cover more shares then you own", true);
			}
			new EyeWorker() {

				@Override
				protected void doInBackground() {
					// The returned order is not kept; exitPosition works from the request itself.
					createStockOrder(myOrder, true);

					ClientPositionService.get().exitPosition(myOrder, getPosLabel());
					
					callback.call(myOrder);
				}

				@Override
				protected void done() {

				}

			}.execute();
	}

	public EyeRecord updatePortfolio() {
		// get the whole portfolio again, brute force
		EyeRecord lastUpdate = get("loadPortfolio","onlyCurrent", true);
		loadPortfolio(lastUpdate);
		return lastUpdate;
	}

	/** operations in the brokerage menu */
	@Override
	protected void addToMenu(EyeMenu brokerage) {

		new EyeMenuItem("Switch Portfolio", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				SimLoginDialog.create();
			}
		};
		new EyeMenuItem("Portfolio Overview", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected()) {
					ServiceEnv
							.report("Must be connected to show your account overview.");
				} else {
					showAccountDetails();
				}
			}
		};
		new EyeMenuItem("Copy private key to clipboard", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected()) {
					ServiceEnv
							.report("Must be connected to copy private key");
				} else {
					copyPrivateKey();
				}
			}
		};

		new EyeMenuItem("Show Trades", brokerage) {
			@Override
			public void actionPerformed(ActionEvent e) {
				showTable("retrieveTrades","orders", Sizes.getFrameWidth(.8, 600, 800),Sizes.scale(600));
			}
		};

		brokerage.addSeparator();
		new EyeMenuItem("Leave Portfolio", brokerage) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected()) {
					ServiceEnv
							.report("Must be connected to leave a portfolio");
				} else {
					if (SwingRenderingService.get().confirmDialog(
							"Leave Portfolio",
							"Are you sure you want to leave "
									+ getPortName() + "?")) {
						// Sends the command in the background, then reloads the root page.
						getAndReload("leave");
					}
				}
			}
		};

		new EyeMenuItem("Delete Portfolio", brokerage) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected()) {
					ServiceEnv
							.report("Must be connected to delete a portfolio");
				} else {
					if (SwingRenderingService.get().confirmDialog(
							"Delete Portfolio",
							"Are you sure you want to delete "
									+ getPortName() + "?")) {

						getAndReload("delete");
					}
				}
			}
		};

		new EyeMenuItem("Clear Portfolio", brokerage) {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (!isConnected()) {
					ServiceEnv
							.report("Must be connected to clear a portfolio");
				} else {
					if (SwingRenderingService.get().confirmDialog(
							"Clear Portfolio",
							"Are you sure you want to clear "
									+ getPortName() + "?")) {
						getAndReload("clear");
					}
				}
			}
		};		
	}

	private void copyPrivateKey() {
		// code stays null until a portfolio has been loaded.
		if (code==null) {
			throw new UserException("Must be connected to copy private code",true);
		}
		ClipboardUtil.copyToClipboard(code);
		ServiceEnv
		.report("<HTML>"
								+ " We've copied your secret portfolio key to the clipboard"
								+ " so you can share the  <b>"
								+ getPortName() + "</b> portfolio with others");

	}

	/**
	 * Builds an ENTER or EXIT order at the request's estimated per-share price; for exits the
	 * share count is negated, e.g. 10 becomes -10. Pending requests take the next market open
	 * date. Buying power is updated locally, sent with the one-order table, and the request is
	 * marked done.
	 */
	private StockOrder createStockOrder(final RequestOrder myOrder,
			boolean exit) {
		StockOrder order = new ClientOrder();
		order.setTickerId(myOrder.getTickerId());
		order.setPrice(myOrder.estimatePerShare);
		order.setShares(myOrder.getShares());
		order.setDate(myOrder.getDate());
		order.setPortfolio(getPortName());

		// The request gets the same price, so the caller sees what was recorded.
		myOrder.setPrice(myOrder.estimatePerShare);
		if (exit) {
			order.setShares(order.getShares() * -1);
			order.setType("EXIT");

		} else {

			order.setType("ENTER");
		}
		// Validation runs before the pending date and buying power update, so an invalid order
		// changes no cash.
		order.validate();
		boolean pending = myOrder.isPending();
		if (pending) {
			order.setPending(true);
			Date date = FinanceUtil.getNextMarketOpenDate();
			order.setDate(date);
		}
		buyingPower += order.getBuyingPowerChange();
		// order data always needs the buying power adjusted
		EyeRecord rec = new EyeRecord( OrderService.get().toTable(
		ListUtil.create(order)));
		rec.set("buyingPower", buyingPower);
		HttpConnectionService.get().put("PortfolioWorld/addOrders", rec, null);
		myOrder.state = RequestOrder.State.done;
		return order;
	}

	/**
	 * Prices the request and calls back. The test override calls back at once on the caller's
	 * thread. Otherwise the worker checks outlawed buys, then fetches a real-time quote; if the
	 * quote fails, an existing positive estimate is kept and a pending trade is offered, else the
	 * check fails. done asks about pending or closed-market trades on the event thread; errors go
	 * to callback.onError.
	 */
	private void fillInRealtimePrice(final TickerService.Ticker ticker,
			final Callback<RequestOrder> callback, final RequestOrder order,
			final boolean isBuy) {
		// test override, should not be used in general
		if (overrideNextPrice > 0) {
			order.estimatePerShare = overrideNextPrice;
			assert order.estimatePerShare>0;
			order.setDate(overrideNextDate);
			callback.call(order);
			// NaN fails the > 0 test, so the override covers just one request.
			overrideNextPrice=Double.NaN;
			overrideNextDate=null;
		} else {
			new EyeWorker() {
				boolean checkForPending;

				@Override
				protected void doInBackground() {
					// Each step returns early when isLive() is false, and the callback is then
					// never called.
					if (!isLive()) {
						return;
					}
					if (isBuy) {
						// A non-null result is the reason the buy is refused and becomes the error
						// text.
						String canBuy = OutlawedService.get()
								.checkBuyOrShort(ticker, new Date());
						if (canBuy != null) {
							throw new UserException(canBuy,true);
						}
					}
					try {
						double realtime = TickerService.get()
								.getRealTimePrice(ticker, true);
						order.estimatePerShare = realtime;
						
	                } catch (Throwable e) {
	                    // Only unexpected errors are logged; the fallback below runs for every
	                    // failure.
	                    if (!UserException.isExpected(e)) {
	                    	Log.info(e);
	                    }	
	                    // fall back to the existing estimate and offer a pending trade
	                    if (order.estimatePerShare>0) {
	                    	checkForPending=true;
	                    } else {
	                        String mess="<HTML>I'm sorry, Bluefin Analytics does not have real time price data for "
	                            + ticker.getHtmlLabel()
								+ " so we cannot simulate a real time trade.";
	                        throw new UserException(mess, true);	                        
	                    }
	                }					
				}

				@Override
				protected void done() {
					if (!isLive()) {
						return;
					}		
                    assert(order.estimatePerShare>0);
					assert SwingUtilities.isEventDispatchThread();
					if (checkForPending) {
						boolean confirm = SwingRenderingService
								.get()
								.confirmDialog ("Pending Trade",
										"We do not have real time price data for \""
												+ "\r\n"
												+ ticker.toHandle()
												+ "\n Do you want to make a pending trade instead?");
						if (!confirm) {
                            String mess="<HTML>I'm sorry, Bluefin Analytics does not have real time price data for "
	                            + ticker.getHtmlLabel()
								+ " so we cannot simulate a real time trade.";


						    throw new UserException(mess, true);
							
						}
						// go into pending mode
						order.becomePending();
					} else {				
						// Reached only with a fresh quote; a closed market still needs consent to
						// go pending.
						boolean isMarketOpen = FinanceUtil.isMarketOpen();
						//test
						if (OVERRIDE_MARKET_IS_OPEN!=null) {
							isMarketOpen=OVERRIDE_MARKET_IS_OPEN;
						}
						if (!isMarketOpen) {
							boolean answer = SwingRenderingService.get()
									.confirmDialog(
											"Pending Order",
											"The market is currently closed. Do you want to put in a pending order instead?");
							if (answer) {
								order.becomePending();
							} else {
								// Declining ends the request by throwing instead of calling back.
								throw new UserException("Canceled order request", true);
							}
						}
					}
					callback.call(order);
				}

				@Override
				protected void handleThrowable(Throwable e) {
					if (!isLive()) {
						return;
					}		
					callback.onError(e);
				}
			}.execute();
		}
	}

	
	/**
	 * Prefixes "PortfolioWorld/" and turns args into request parameters, e.g. ("loadPortfolio",
	 * "onlyCurrent", true).
	 */
	private EyeRecord get(String string, Object ...args) {
		return HttpConnectionService.get().get("PortfolioWorld/" + string, HttpConnectionService.createParams(args));
	}

	private void getAndReload(final String name, final Object ...args) {
		new EyeWorker() {

			@Override
			protected void doInBackground() {
				// http request
				try {
					SimBrokerageService.this.get (name, args);
				} catch (RuntimeException t) {
					// A failure after the worker closed or failed on init is expected, since the
					// page may already be gone, so it cancels; other failures rethrow.
					if (isInvalid()) {
						// this can happen - we closed and reloaded and then
						// server threw an exception b/c page was deleted.
						cancel();
					} else {
						throw t;
					}
				}
			}

			@Override
			protected void done() {
				// reload the page
				S.root.reload(true);
			}

			private boolean isInvalid() {

				return isClosed() || isErrorOnInit();
			}
		}.execute();
	}
		

	private boolean hasPortfolio() {
		EyeRecord pos = get("hasPortfolio");
		return pos.requireBoolean("result");
	}

	private EyeRecord put(String name, String content, Object ...args) {
		return HttpConnectionService.get().put("PortfolioWorld/" + name, content,HttpConnectionService.createParams(args));		
	}	

	/**
	 * Fetches the request in the background, then renders the table stored under key as HTML in a
	 * web view balloon of the given size.
	 */
	private void showTable(final String request, final String key, final int width, final int height) {
		new EyeWorker() {
			EyeRecord results;

			@Override
			protected void doInBackground() {
				results = SimBrokerageService.this.get(request);
			}

			@Override
			protected void done() {
				EyeTable table = (EyeTable) results.require(key);
				
				HtmlRepresenter rep = new HtmlRepresenter();
				Element e = rep.append(table);
				e.attr(
						"style",
						"margin:0px;padding:0px:width:100%;position:absolute;left:0px;top:0px;border:1px solid blue;");
				e.appendTo(rep.getDoc().body());

				FxWebView view = new FxWebView();
				view.setHtml(rep.toHtml());
				view.showInBalloon(width, height);
			}
		}.execute();
	}
	private void tryHasPortfolio() {
		// Runs under the lazy key "init": asks the server whether a portfolio exists, loads it if
		// so, and sets connected to the answer; any failure is sent to the admin report and leaves
		// the service disconnected.
		runLazy("init",
				() -> {
					try {
						boolean hasPortfolio = hasPortfolio();
						if (hasPortfolio()) {
							updatePortfolio();
						}

						setConnected(hasPortfolio);
					} catch (Throwable t) {
						ServiceEnv.adminReport(t);
						setConnected(false);
					}
				});
		
	}

}
