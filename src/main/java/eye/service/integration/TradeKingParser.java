/*
 * Turns the brokerage's XML replies into application state: order ids, fill status, quotes,
 * positions, balances, the account number and membership. Each public method takes raw response
 * text, reads it with the inherited parse/parseList helpers and require* readers, and then updates
 * the given RequestOrder or shared services, or returns text. Broker errors and failed orders
 * surface as OrderException. The brokerage field must be set before parsePositions, which reads
 * its position label and passes back positions that need history.
 */
package eye.service.integration;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.EqClientAuthService;
import eye.service.ServiceEnv;
import eye.service.stock.EyePosition;
import eye.service.stock.TickerService;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.stock.HasAccountView;
import eye.transfer.EyeRecord;
import eye.transfer.HttpConnectionService;
import eye.transfer.RestXmlService;
import eye.util.DateUtil;
import eye.util.EyeMap;
import eye.util.HtmlUtil;
import eye.util.NumberUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TradeKingParser extends RestXmlService {
		public TradeKingService brokerage;
		public static TradeKingParser get() {
			return ServiceEnv.get().requireService(TradeKingParser.class);
		}
		public TradeKingParser() {
			setGlobalService(true);
		}
	
		
		public String createHtmlPrefix(RequestOrder order) {
			return "<HTML>"+order.getTicker().getHtmlLabel();
		}
		
	/**
	 * The error check runs first, so a rejected order throws before clientorderid is required. The
	 * id becomes the order's contract.
	 */
	public void extractOrderId(String orderText, RequestOrder order) {
		Element root = parse(orderText, "response");
		
		checkForError(root);
		String id = requireText(root, "clientorderid");
		order.setContract(id);
	}
	
	/**
	 * Sets the start date of the given positions to their trade date from the transaction history.
	 */
	public void fillInHistory(HashMap<String, EyePosition> positions, String answer) {
		// Matched entries are removed from the caller's map, so whatever remains had no
		// transaction and is reported. With duplicate transactions for one symbol, only the first
		// sets the start date.
		Elements transations = parseList(answer, "transaction");
		for (Element trans: transations) {
			String sym = requireText(trans,"sym");
			EyePosition pos = positions.remove(sym);
			if (pos != null)
				pos.start = requireDate(trans, "tradedate");
		}
		if (positions.size() > 0 ) {
			ServiceEnv.report("Could not find history for the following positions"+positions.values());
		}
	}
	
	public boolean isOpen(String text) {
		Element response = parse(text, "response");
		// Only an exact "close" means closed; any other value of current counts as open.
		String answer = requireText(response, "current");
		if (answer.equals("close"))
			return false;
		
		return true;
	
	}
	public void loginError (String message) {
		RenderingService.get().emergencyReport(message);
		// The page widget is cast to PageView before the check, and logout happens only on account
		// views.
		PageView f = (PageView) Env.getPage().getWidget();
		if (f instanceof HasAccountView) 
			HasAccountView.logout ();	
	}
	
	public String parseAccount(String result) {
		
		Elements accountList = parseList(result, "accountsummary");
		// With several accounts the user is told the first is used; the first entry is taken
		// either way.
		if (accountList.size() > 1)
			RenderingService.get().emergencyReport("Our development team could not decide if it was worth supporting multiple accounts. \nCurrently, we simply select the first account. \n\n Please help us resolve this debate by emailing support@tickerhouse.example to request\n multiple account support. ");
		
		String text = requireText(accountList.get(0), "account");
		return text;
	}
	

	public String parseBalance(String balance) {
		Element balanceElem = parse(balance, "accountbalance");
		return new BalanceParser().parse(balanceElem);
	}
	public String parseError(String content) {
		return null;
	}
	

	public void parseGiveStatus(String text, RequestOrder order, StringBuilder accum) {

		// Stops at the first holding whose symbol matches the order's ticker and appends text only
		// if its qty is positive. For example, qty 10 gives "You own 10 shares of <label> valued
		// at <cash>.", and no match appends nothing.
		Elements holdings = parseList(text, "holding");
		
		for (Element holding : holdings) {
			String symbol = requireText(holding, "sym");
			if (order.getTicker().getSymbol().equals(symbol)) {
				double value = requireDouble(holding, "marketvalue");
				int qty = requireInt(holding, "qty");
				if (qty > 0)
					accum.append("You own "+qty + " shares of "+order.getTicker().getHtmlLabel() +" valued at "+ NumberUtil.formatCash(value)+".");
				
				return;
			}
		}
		
		
	}
	/**
	 * Logs in via the brokerage account if it is already registered; otherwise asks for
	 * an email and a name and registers the account before logging in.
	 */
	public void parseMember(String memberInfo) {
		
		Element accountElem = parse(memberInfo, "account");
		String account = accountElem.selectFirst("> account").text();
		

		EyeRecord foundAccount = HttpConnectionService.get().get("/TradeKingControl/findUserByBrokerageAccount", "account", account);
		
		// An already linked account logs straight in. Otherwise stock trading is required before
		// the user is asked for details.
		boolean found = (Boolean) foundAccount.require("found-record");
		if (found) {
			EqClientAuthService.get().loginViaBrokerage(foundAccount);
			return;
		}
		
		boolean stockTrading = requireBoolean(accountElem, "stocktrading");
		if (!stockTrading) {
			loginError("Your account must able to trade stocks");
			return;
		}
		
		EyeMap<String> args = new EyeMap<String>();
		args.put("account", account);
		new LazyAction() {
			
			@Override
			 public void run() {
				String email="";
				// Starting from "" forces at least one prompt. Input without @ asks again, and
				// Cancel (null) abandons registration with nothing sent.
				while (email.indexOf("@")==-1) 
				{
					email = JOptionPane.showInputDialog(S.root, "Please enter your email", "Email", JOptionPane.QUESTION_MESSAGE);
					if (email == null)
						return;
				}
				args.put("email", email);
				String label = "";
				// The name must be non-empty and use only letters, spaces, dots, apostrophes and
				// hyphens, so "Ann-Marie O'Neil" passes while "Ann2" prompts again.
				while (!label.matches("^[\\p{L} .'-]+$"))
				{
					label = JOptionPane.showInputDialog(S.root, "Please enter your name", "Full Name", JOptionPane.QUESTION_MESSAGE);
					if (label == null)
						return;
				}
				args.put("label", label);
				// Registration and login run under runLazy, using the collected account, email and
				// label.
				TradeKingParser.this.runLazy("save", ()-> {
					EyeRecord record = HttpConnectionService.get().get("/TradeKingControl/registerUserByBrokerageAccount", args);
					EqClientAuthService.get().loginViaBrokerage(record);
				});
			}
		};
		
	}
	
	/**
	 * Returns true only for a filled order, after storing lastpx as its price. DoneForDay is
	 * checked before the cancel and pending tests, so it throws a market-closed error. Cancel-like
	 * statuses mark the order as error and throw, e.g. "<label> has been rejected". A pending
	 * limit order gets a not-yet-filled message; those cases return false.
	 */
	public boolean parseOrder(RequestOrder order, String orderText) {
		Element orderStatus = parse(orderText, "ExecRpt");
		
		Status status = getStatus(orderStatus);
		
		if (status.isFilled()) {
			double lastPrice = requireAttrDouble(orderStatus, "lastpx");
			order.setPrice(lastPrice);
			return true;
		}
		if (status == Status.DoneForDay) {	
			throw new OrderException("Market is closed for the day");
		}
		
		if (status.isCanceled()) {
			order.state = RequestOrder.State.error;
			String message = createHtmlPrefix(order);
			throw new OrderException(message + " has been "+status);	
		}
		
		if (status.isPending() && order.limit > 0) {
			String message = createHtmlPrefix(order);
			order.setLimitMessage(message + " order has been placed, but not yet filled.");	
		}
		return false;
	}
	public void parsePositions(String text) {
		ClientPositionService service = ClientPositionService.get();

		// startImport and finishImportPositions bracket the import under the brokerage's position
		// label.
		String accountLabel = brokerage.getPosLabel();
		service.startImport(accountLabel);
		Elements elements = parseList(text, "holding");
		
		service.updatedPrices = new Date();
		TickerService tickers = TickerService.get();
		HashMap<String, EyePosition> fillHistories = new HashMap<String, EyePosition>();
		for (Element pos: elements) {
			// The absolute value turns a negative purchase price into a positive cost.
			double cost = Math.abs(requireDouble(pos, "purchaseprice"));
			// skip holdings reported with a $0 cost basis
			if (cost == 0)
				continue;
			// Share counts are truncated, e.g. qty 10.7 imports 10.
			int shares = (int) requireDouble(pos, "qty");
			String symbol = requireText(pos, "sym");
 			// The ticker lookup comes before the alphabetic check, so an unknown non-alphabetic
 			// symbol is still reported.
 			TickerService.Ticker ticker = tickers.getTickerBySymbol(symbol);
			
			if (ticker == null) {
				ServiceEnv.report(symbol + " ticker not found in Tickerhouse, so skipping");
				continue;
			}
			
			// only import purely alphabetic symbols
			if (StringUtils.isAlpha(symbol)) {
				// A symbol such as "AB.C" fails StringUtils.isAlpha and is skipped without a
				// report.
				EyePosition eyePos = service.importPosition ( symbol, shares, cost, accountLabel );
				double price = requireDouble(pos, "price");
				if (eyePos != null)
					eyePos.setCurPrice(price);
				// Positions whose start date is today are collected by symbol and handed to the
				// brokerage once, after the loop.
				if (eyePos != null && DateUtil.isToday(eyePos.start))
					fillHistories.put(eyePos.getTicker().getSymbol(), eyePos);

			}
		}
		if (fillHistories.size() > 0) 
			brokerage.fillHistory(fillHistories);
		
		ClientPositionService.get().finishImportPositions(accountLabel);
		
		
	}
	public List<TickerService.Ticker> parseWatchlist(String defaultWatchlist) {
		return null;
	}
	
	public void update(RequestOrder order,  String orderText) {
		
		Element elem = parse(orderText, "response");
		
		checkForError(elem);
		// The ask becomes the per-share estimate. A zero ask is logged and raised as a
		// UserException naming the ticker.
		double price = requireDouble(elem, "ask");

		
		if (price == 0) {
			Log.warning("No price in "+elem);
			throw new UserException("Could not get price for " + order.getTicker(), false);
		}
		order.estimatePerShare = price;
	}
	/**
	 * Double.parseDouble throws NumberFormatException on empty or non-numeric text.
	 */
	protected double requireAttrDouble(Element elem, String attrName) {
		String value = requireAttrString(elem, attrName);
		return Double.parseDouble(value);
	}

	
	protected int requireAttrInt(Element elem, String attrName) {
		String value = requireAttrString(elem, attrName);
		return Integer.parseInt(value);
	}
	
	protected String requireAttrString(Element elem, String attrName) {
		
		String value = elem.attr(attrName);
		if (value == null)
			throw new IllegalStateException(elem +" must have " + attrName);
		
		return value;
	}

	/**
	 * Only the first error element is read. Trimmed text longer than 10 characters throws, so the
	 * empty error element of a normal response passes.
	 */
	private void checkForError(Element order) {
		//<response><error></error></response>
		Elements elements = order.getElementsByTag("error");
		Element error = elements.get(0);
		String text = error.text().trim();
		if (text.length() > 10) {
			throw new OrderException("<HTML> Trade King:"+ text);
		}
		
	}
	
	private Status getStatus(Element orderStatus) {
		String statText = orderStatus.attr("stat");
		return Status.status(statText);
	}

	
	/**
	 * Fields hold the element and buffer for one parse call. Each call restarts the buffer with
	 * "<table>" and adds Total Equity and Buying Power rows from accountvalue and cash.
	 */
	private class BalanceParser {
		
		Element balance;
		StringBuilder accum;
		
		public String parse (Element balance) {
			this.balance = balance;
			accum = new StringBuilder("<table>");
			
			emit ("Total Equity", "accountvalue");
			emit("Buying Power", "cash");
			
			return accum.toString();
		}
		
		private void emit(String title, String key) {
			String valueText = requireCash(balance, key);
			HtmlUtil.emitRow(title, accum,"<td align=right>"+valueText+"</td>");
			
		}
		
	}
	
	public enum Status {

		New,
		PartuallyFilled,
		Filled,
		DoneForDay,
		Canceled,
		Replaced,
		PendingCancel,
		Stopped,
		Rejected,
		Suspended,
		PendingNew,
		Calculated,
		Expired,
		AcceptedForBidding,
		PendingReplace,
		
		;
		
		/**
		 * Codes match exactly, "0" to "9" then "A" to "E". Anything else, including lowercase
		 * letters, returns null.
		 */
		public static Status status(String statusId) {
			Status result;
			switch (statusId) {
			case "0":	
				result = New;
				break;
			case "1":	
				result = PartuallyFilled;
				break;
			case "2":	
				result = Filled;
				break;
			case "3":	
				result = DoneForDay;
				break;
			case "4":	
				result = Canceled;
				break;
			case "5":	
				result = Replaced;
				break;
			case "6":	
				result = PendingCancel;
				break;
			case "7":	
				result = Stopped;
				break;
			case "8":	
				result = Rejected;
				break;
			case "9":	
				result = Suspended;
				break;
			case "A":
				result = PendingNew;
				break;
			case "B":	
				result = Calculated;
				break;
			case "C":	
				result = Expired;
				break;
			case "D":	
				result = AcceptedForBidding;
				break;
			case "E":	
				result = PendingReplace;
				break;
			default:
				return null;
			}
			return result;
		}
		
		/**
		 * Replaced, PendingCancel, Suspended and the other unfilled end states count as canceled.
		 * The trailing throw is needed because Java does not treat a switch covering every enum
		 * constant as exhaustive.
		 */
		public boolean isCanceled() {
			switch (this) {
			case New:
			case PartuallyFilled:	
			case Filled:
			case DoneForDay:
				return false;
			case AcceptedForBidding:
			case Calculated:			
			case PendingNew:
				return false;
			
			case Canceled:
			case Replaced:
			case PendingCancel:
			case Stopped:
			case Rejected:
			case Expired:
			case PendingReplace:	
			case Suspended:
				return true;
			}
			throw new IllegalStateException (this.name() + " is an unknown status");
		}
		
		public boolean isFilled() {
			return this == Status.Filled;
		}
		
		/**
		 * DoneForDay counts as pending here, though parseOrder handles it before asking.
		 */
		public boolean isPending() {
			switch (this) {
			case New:
			case PartuallyFilled:	
			case DoneForDay:

			case PendingNew:
			case Calculated:			
			case AcceptedForBidding:
				return true;
				
			// order has basically finished		
			case Filled:
			case Canceled:
			case Replaced:
			case PendingCancel:
			case Stopped:
			case Rejected:
			case Expired:
			case PendingReplace:	
			case Suspended:
				return false;
			}
			throw new IllegalStateException (this.name() + " is an unknown status");
		}
		@Override
		public String toString() {
			// This lowercase spaced name is what parseOrder's messages show.
			return StringUtil.addSpacesToJavaNormalFormName(name()).toLowerCase();
		}
	}
	
	/**
	 * As a non-static inner class, each exception is tied to a parser instance, which parser
	 * methods supply implicitly.
	 */
	public class OrderException extends UserException {

		public OrderException(String message) {
			super(message, true);
		}
		
	}
}
