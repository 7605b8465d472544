/*
 * Builds the action popup for one ticker on a watch map, offering signal buttons such as never
 * buy, buy, whitelist, sell, user sell and admin buy, or brokerage buttons in their place. doBegin
 * parses the row's "action" into status and its "position-type" into shorted, then calls
 * super.doBegin; addButtons later reads status, so it must run after doBegin has set it.
 * addButtons also fills tickerLabel, rowId, reasons and pickId from the page's selected ticker
 * row, and the SignalButton subclasses read those fields when they send a signal through the data
 * service. Depending on status, addButtons builds the enter, exit or hold button set, and each
 * button's done step refreshes the map, the page lists or the update timer.
 */
package eye.swing.pick;

import eye.page.stock.EditorDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.OrderVodel;
import eye.page.stock.RefVodel;
import eye.page.stock.TickerListVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PosType;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.SignalReason;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeServerButton;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.stock.ImportStockDialog;
import eye.swing.strack.SecView;
import eye.swing.treemap.WatchMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

/**
 * Covers the casts of vodel values to HashMap<String, Object> in doBegin, addButtons and
 * checkForAdminBuy.
 */
@SuppressWarnings("unchecked")
public class WatchMapPopup extends TickerMapPopup<WatchMapView> {

	/**
	 * Parsed in doBegin from the row's "action". It picks the enter, exit or hold button set in
	 * addButtons and the heading colour in createOverview.
	 */
	Signal status;
	/**
	 * Set in addButtons and sent with every processSignal call. It is also passed to confButton
	 * for button captions.
	 */
	private String tickerLabel;
	/**
	 * Built lazily by createBuy, either from enter or from the first buy() call.
	 */
	private EyeButton buy;
	/**
	 * Read from the row's "PickId" as any Number, so Integer and Long columns both work.
	 */
	Long pickId;
	/**
	 * Each entry is either a value EyeData.isId accepts, resolved to a filter ref, or a
	 * SignalReason key. exit interprets them.
	 */
	private String[] reasons;
	/**
	 * True only when the row's position-type parses to a PosType whose isShort is true. It turns
	 * "Sell" into "Cover" and is what isShort returns.
	 */
	boolean shorted;
	/**
	 * data and page are captured once, when the popup is constructed, from the Env current at that
	 * moment.
	 */
	private final EditorDataService data = (EditorDataService) Env.getDataService();
	private final HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
	/**
	 * Checked only in hold. When false, hold offers the user-sell signal button; when true, it
	 * offers the Simulator trade-entry button.
	 */
	boolean inBrokerageWatchlist;
	private EyeButton sell;

	/**
	 * Runs the same path as a click: it creates the button if enter has not already done so, then
	 * fires its action with a null event.
	 */
	@Override
	public void buy() {
		if (buy == null)
			createBuy();
		buy.actionPerformed(null);
	}

	/**
	 * A buy button whose successful completion, meaning a null server reply, registers the buy for
	 * this row on the map's vodel.
	 */
	public void createBuy() {
		buy = new SignalButton(Signal.buy) {

			@Override
			protected void doFinish() {
				registerBuy();
			}
		};
	}

	/**
	 * Fills status and shorted before super.doBegin, so everything that runs after it sees both
	 * set.
	 */
	@Override
	public void doBegin() {
		HashMap<String, Object> value = (HashMap<String, Object>) view.getVodel().getValue();
		String actionText = (String) value.get("action");
		// A row without an action is reported to admin and the popup is cancelled. super.doBegin
		// is then never reached.
		if (actionText == null) {
			ServiceEnv.adminReport("We got a null action from " + value);
			cancel();
		} else {
			status = Signal.parse(actionText);
			PosType type = PosType.getValue((String) value.get("position-type"));
			if (type != null) {
				shorted = type.isShort();
			} else {
				shorted = false;
			}
			super.doBegin();

		}
	}

	public WatchMapPopup(WatchMapView tickerMap) {
		super(tickerMap);

	}

	/**
	 * Sends one Signal for the current ticker to the data service in the background. A non-null
	 * reply string is shown to the user; a null reply runs doFinish.
	 */
	public abstract class SignalButton extends EyeServerButton<String> {
		Signal signal;
		String message;

		public SignalButton(Signal signal) {
			this.signal = signal;
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			S.updateTimer.check(3000);
			HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
			// Marks the account for reload before the server action starts. The crumbs are then
			// updated and the popup hidden once super.actionPerformed returns.
			page.accountNeedsReload();
			super.actionPerformed(arg0);
			WatchMapPopup.this.getPage().crumbs.updateOnReload();
			WatchMapPopup.this.hide();
		}

		protected abstract void doFinish();

		@Override
		protected String doInBackground() {
			Long watchlistId = getWatchlistId();
			// A non-positive id skips the server call and returns null, which done treats like
			// success, so doFinish still runs.
			if (watchlistId > 0) {
				return data.processSignal(watchlistId, signal, tickerId, tickerLabel, pickId);
			}
			return null;
		}

		@Override
		protected void done(String msg) {
			// The alert is hidden whether or not the reply carries a message.
			S.root.docker.alertPanel.hideAlert();
			if (msg != null) {
				SwingRenderingService.get().report(msg);
			} else {
				doFinish();
			}
		}

	}

	/**
	 * Always offers never buy. It then offers either a brokerage buy, when offerBrokerageEnter
	 * allows it, or a local buy button, followed by the admin-buy check.
	 */
	public void enter(MigPanel buttons) {
		EyeButton neverBuyAction = new SignalButton(Signal.neverBuy) {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The ticker leaves the map and is marked never-buy on the page before the server
				// call is made.
				view.removeSelected();
				HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
				page.neverBuy(tickerId);

				super.actionPerformed(arg0);
			};

			@Override
			protected void doFinish() {
				S.updateTimer.restart();
			}

			// Unlike the base SignalButton, this sends the signal without the positive watchlist
			// id check.
			@Override
			protected String doInBackground() {
				Long watchlistId = getWatchlistId();
				String result = data.processSignal(watchlistId, signal, tickerId, tickerLabel, pickId);
				return result;
			}

		};

		confButton(neverBuyAction, Signal.neverBuy, tickerLabel);

		wrapColoredButton(buttons, neverBuyAction, ColorService.redBackground);
		// When brokerage entry is taken, no local buy button is built here, so a later buy()
		// creates one.
		if (offerBrokerageEnter()) {
			enterBrokerage(buttons, false);
		} else {
			createBuy();
			confButton(buy, status, tickerLabel);
			wrapColoredButton(buttons, buy, ColorService.greenBackground);
		}
		checkForAdminBuy(buttons);
	}

	/**
	 * Turns the row's reasons into a "Blacklisted by" list of filter links when any resolve to
	 * refs. Otherwise it offers a whitelist button. It then adds a sell button, either the
	 * brokerage pair or a local sell signal.
	 */
	public void exit(MigPanel buttons) {
		List<EyeRef> blacklistedFilters = new ArrayList<EyeRef>();
		for (String reason : reasons) {
			// For example, two id reasons where only the first resolves give one link button and
			// set NavService.needsUpdate for the other.
			if (EyeData.isId(reason)) {
				EyeRef ref = NavService.get().ensureRef(Long.parseLong(reason));
				if (ref == null) {
					NavService.get().needsUpdate = true;
				} else {
					blacklistedFilters.add(ref);
				}
			} else {
				// The trading-model reason links to the page's current tradingModel ref. Any other
				// non-id reason becomes a plain label in moreInfo.
				if (SignalReason.tradingmodel.equals(reason)) {
					RefVodel trading = (RefVodel) Env.require("tradingModel");
					blacklistedFilters.add(trading.getValue());
				} else
					moreInfo.add(new JLabel(SignalReason.getLabel(reason)));
			}
		}
		if (blacklistedFilters.size() > 0) {
			// Lays out at most two filter buttons per row, with the panel between 300px and 500px
			// wide.
			MigPanel blacklisted = new MigPanel(new LC().width("300px:300px:500px").wrapAfter(2));
			blacklisted.setBorder(new EyeTitledBorder("Blacklisted by"));
			moreInfo.add(blacklisted);
			for (final EyeRef blackNode : blacklistedFilters) {
				EyeButton blackFilter = new EyeButton() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Clicking a filter navigates to that filter's record.
						NavService.get().goForward(blackNode);
					}
				};

				blackFilter.setButtonStyle(3);
				blackFilter.setText(blackNode.recordLabel);
				// The HTML wrapper makes the tooltip wrap the description at 400px.
				blackFilter.setToolTipText("<HTML><div width=400px>" + blackNode.recordDescription);
				blacklisted.add(blackFilter);
			}
		} else {
			EyeButton button = new SignalButton(Signal.whitelist) {

				// After a successful whitelist, the row's action becomes hold. On a WatchlistPage
				// the ticker is also appended to the page's whitelist without firing a user-input
				// change.
				@Override
				protected void doFinish() {
					WatchMapPopup.this.getPage().tickers.updateById(rowId, "action", Signal.hold.name());

					if (page instanceof WatchlistPage) {
						TickerListVodel whitelist = ((WatchlistPage) page).whitelist;
						whitelist.addValue(TickerService.get().getTickerById(tickerId));
						whitelist.maybeFireValueChange(false);
					}
				}

			};
			confButton(button, Signal.whitelist, tickerLabel);
			wrapColoredButton(buttons, button, ColorService.greenBackground);
		}
		// A live position at the same brokerage gets the enter button plus the exit button in
		// column 1, in place of a local sell.
		if (offerBrokerageExit()) {
			enterBrokerage(buttons, true);
			exitBrokerage(buttons, 1);
		} else {
			sell = new SignalButton(Signal.sell) {

				@Override
				protected void doFinish() {
					// On success the ticker leaves the map and the account is flagged for reload.
					view.removeSelected();

					page.accountNeedsReload();
				}

			};
			confButton(sell, status, tickerLabel);
			wrapColoredButton(buttons, sell, ColorService.redBackground);
		}

	}

	public void registerBuy() {
		view.vodel.registerBuy(rowId);
	}

	@Override
	public boolean run() {
		return false;
	}

	public void wrapColoredButton(MigPanel buttons, EyeButton button, Color color) {
		buttons.add(button.wrap(color, Color.BLACK));

	}

	@Override
	protected void addButtons(MigPanel buttons) {
		HashMap<String, Object> value = (HashMap<String, Object>) getPage().tickers.getValue();
		tickerLabel = (String) value.get("Ticker");
		rowId = value.get(TickerService.ROW_ID);
		reasons = (String[]) ((String[]) value.get("reason"));
		pickId = ((Number) value.get("PickId")).longValue();
		if (status.isEnter() || status.isExit()) {

			// Enter and exit need a saved page, so an unsaved one shows a notice instead of the
			// buttons.
			if (Env.getPage().isNewRecord()) {
				JLabel l = new JLabel("You must save before you buy/sell");
				l.setFont(Styles.Fonts.input);
				buttons.add(l);
			} else {

				if (status.isEnter()) {
					enter(buttons);
				} else if (status.isExit()) {
					exit(buttons);
				}
			}
		} else if (status == Signal.hold) {
			// Hold buttons are simply omitted on an unsaved page. Statuses other than enter, exit
			// and hold get no signal buttons, only admin buy and the chart link.
			if (!Env.getPage().isNewRecord()) {
				hold(buttons);
			}
		}
		checkForAdminBuy(buttons);
		EyeButton viewChart = new EyeButton("View chart") {

			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Hides the popup before navigating to the pick.
				WatchMapPopup.this.hide();
				view.gotoPick();
			}
		};
		buttons.add(viewChart.actionWrap(EyeType.stockPick.name(), ColorService.hyperlink), new CC());
	}

	@Override
	protected void createOverview(EyePanel overview) {
		SecView sec = (SecView) SwingRenderingService.get().ensureWidget(page.currentSec);
		if (status.isExit()) {
			String sell = "Sell ";
			// For example, an exit signal on a short position reads "Cover " followed by the
			// company name, in red.
			if (shorted) {
				sell = "Cover ";
			}
			sec.company.setText(sell + ticker.getCompany());
			sec.company.setForeground(ColorService.redText);
		} else if (status == Signal.buy) {
			sec.company.setText(getBuyLabel() + ticker.getCompany());
			sec.company.setForeground(ColorService.greenText);
		} else {
			sec.company.setForeground(Color.black);
		}
		overview.add(sec);
		addPositionInfo(overview);

	}

	@Override
	protected void exitBrokerage(MigPanel buttons, int col) {
		BrokerageService brokerage = BrokerageService.get();
		final EyePosition position = getPosition();
		if (position != null) {

			EyeButton button = new EyeButton(position.getPositionType().emitExitButton() + tickerLabel) {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					new BrokerageExit(WatchMapPopup.this, position).display();
				}
			};
			// A brokerage that is not ready yet disables the button and starts connecting.
			// Readiness does not re-enable it here.
			if (!brokerage.isReady()) {
				button.setEnabled(false);
				brokerage.connect();
			}

			buttons.setOpaque(true);
			button.asRaised();
			button.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(), 20, 20));
			buttons.add(button, new CC().cell(col, 0).grow());
			// Also disabled, with an explanatory tooltip, whenever the brokerage reports it cannot
			// trade.
			if (!BrokerageService.get().canBuyOrSell()) {
				button.setEnabled(false);
				button.setToolTipText("Cannot sell when the market is closed");
			}
		}
	}

	protected Long getWatchlistId() {
		Long watchlistId = Env.getPage().getRecordId();
		return watchlistId;
	}

	protected String getWatchlistLabel() {
		String watchlistLabel = Env.getPage().getLabel();
		return watchlistLabel;
	}

	@Override
	protected boolean isShort() {
		return shorted;
	}

	/**
	 * True only when a brokerage service exists and is live, a position exists, and the position's
	 * brokerage label equals the service's label. A mismatch logs a warning and returns false.
	 */
	protected boolean offerBrokerageExit() {
		BrokerageService brokerage = BrokerageService.get();

		if (brokerage != null && BrokerageService.isLive()) {
			EyePosition position = getPosition();
			if (position != null) {
				boolean isSame = position.getBrokerage().equals(brokerage.getPosLabel());
				if (!isSame) {
					Log.warning("brokerage is not same account '" + position.getBrokerage() + "' vs '"
							+ brokerage.getPosLabel() + "'");
				}
				return isSame;
			}
			return false;

		}
		return false;
	}

	/**
	 * Adds an admin buy only when the env term "plot-admin_buy" uses the AT op and the row has a
	 * plot-admin_buy price. The buy is sent with child 1's date and that price.
	 */
	private void checkForAdminBuy(final MigPanel buttons) {

		TermVodel v = (TermVodel) Env.get("plot-admin_buy");
		if (v != null) {
			if (v.op == Ops.AT) {
				final Date adminBuyDate = (Date) v.getChild(1).getValue();
				HashMap<String, Object> value = (HashMap<String, Object>) getPage().tickers.getValue();
				Number buyPrice = (Number) value.get("plot-admin_buy");
				if (buyPrice != null) {

					buttons.add(new EyeServerButton("Admin buy") {

						@Override
						protected Object doInBackground() {
							Long watchlistId = getWatchlistId();
							return data.processSignal(watchlistId, Signal.buy, tickerId, tickerLabel, pickId,
									adminBuyDate, buyPrice.doubleValue());

						}

						@Override
						protected void done(Object answer) {
							// The server reply is always shown. The update timer is then restarted
							// with 1.
							SwingRenderingService.get().report((String) answer);
							S.updateTimer.restart(1);
						}

					});
				}
			} else {
				Log.warning("trade_bought has op " + v.op + " not AT");
			}
		}

	}

	/**
	 * Uses brokerage exit when available. Otherwise it offers a user-sell signal for non-brokerage
	 * watchlists, or a trade-entry button for a Simulator HoldingPage. A brokerage enter button is
	 * appended whenever offered.
	 */
	private void hold(MigPanel buttons) {
		if (offerBrokerageExit()) {
			enterBrokerage(buttons, true);
			exitBrokerage(buttons, 1);
		} else {
			if (!inBrokerageWatchlist) {

				SignalButton sell = new SignalButton(Signal.userSell) {

					@Override
					protected void doFinish() {
					}

					// Replaces the base done, so the alert is not hidden here and doFinish is
					// never called. The reply text alone decides which list changes.
					@Override
					protected void done(String msg) {
						SwingRenderingService.get().report(msg);
						// A reply mentioning the whitelist means the ticker was dropped from it;
						// otherwise it is added to a WatchlistPage's blacklist. Either way it
						// leaves the map.
						if (msg.contains("whitelist")) {
							if (page.whitelist != null && page.whitelist.isRendered()) {
								page.whitelist.removeValue(TickerService.get().getTickerById(tickerId));
								page.whitelist.maybeFireValueChange(false);
								page.accountNeedsReload();
							}
						} else {

							if (page instanceof WatchlistPage)
							{
								TickerListVodel blacklist = ((WatchlistPage) page).blacklist;
								blacklist.addValue(TickerService.get().getTickerById(tickerId));
								blacklist.maybeFireValueChange(false);
							}
						}
						view.removeSelected();
						S.updateTimer.restart(6000);
					}

				};

				confButton(sell, Signal.userSell, tickerLabel);
				sell.setToolTipText("Sell " + tickerLabel + " either by removing it from the whitelist or blacklisting it");
				wrapColoredButton(buttons, sell, ColorService.redBackground);
			} else {
				// Only watchlists whose label starts with "Simulator" and a HoldingPage get this
				// button. Other hold cases on a brokerage watchlist get no sell button.
				if (getWatchlistLabel().startsWith("Simulator")) {
					if (Env.getPage() instanceof HoldingPage) {
						String sellText = shorted ? "Cover" : "Sell";
						EyeButton userSell = new EyeButton() {

							@Override
							public void actionPerformed(ActionEvent e) {
								// Closes the popup first, then builds the order in a LazyAction.
								WatchMapPopup.this.cancel();
								new LazyAction() {
									@Override
									public void run() {
										OrderVodel importOrder = OrderVodel.ensureNewImportOrder(false);
										importOrder.ticker.setValue(tickerId, false);
										// The order quantity is the negation of the held shares,
										// so 100 long shares give -100 and -50 short shares give
										// 50, closing the position.
										importOrder.shares.setValue(PositionService.get().getPosition(tickerId).getShares() * -1d, false);
										new ImportStockDialog(true) {
											@Override
											protected void onOrdersAdded() {
												S.updateTimer.restart(10000);
											}
										}.display();
									}
								};

							}
						};
						confButton(userSell, Signal.userSell, tickerLabel);
						userSell.setText(sellText);
						userSell.setToolTipText(sellText + " " + tickerLabel + " by adding a trade");

						wrapColoredButton(buttons, userSell, ColorService.redBackground);
					}
				}
			}
		}
		if (offerBrokerageEnter()) {
			enterBrokerage(buttons, false);
		}

	}

}
