// Stand-in for the brokers the client links to, which are not available here: the Market Eyes server's side of the
// brokerage sign-in (BrokerageControl/login, the page the browser shows, which grants the token for that user and
// brokerage at once; BrokerageControl/tokenPoll; TradeKingControl: the Market Eyes account of an Ally account),
// PortfolioWorld/importTradesForIB (the trades of an IB activity statement become orders of the active simulator
// portfolio) and, through -Deye.outside (StubOutside), the brokers' own APIs: Tradier (api.tradier.com/v1/), Ally
// Invest (api.tradeking.com/v1/) and IB's Flex web service (ndcdyn.interactivebrokers.com/.../FlexWebService).
// Tradier and Ally keep a cash account per customer (the login's "login" argument, else its userName), in memory,
// opened with $100,000; a market order fills at once at the data set's last close on or before today (StubMarket), a
// limit order when that close meets its limit. The Interactive Brokers account of ib-account.tsv is traded through the
// TWS stand-in (StubTws) the same way; IB Flex states the days its positions were opened. An unknown token is refused.
package eye.stub.server;

import eye.stub.server.StubOutside.Reply;
import eye.stub.server.StubOutside.Request;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.transfer.TsvLoader;
import eye.util.DateUtil;
import eye.util.EncryptUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

class StubBrokers {

	static final String TRADIER = "Tradier", ALLY = "Ally Invest", IB = "Interactive Brokers";
	static final String FLEX = "AccountManagement/FlexWebService/";

	private final StubStore store;
	private final StubMarket market;
	private final Random random = new Random();
	/** what each token was granted for */
	private final Map<String, Grant> grants = new HashMap<>();
	/** per user: the token of their last login, until the client clears it */
	private final Map<String, String> polled = new HashMap<>();
	/** Tradier and Ally accounts by brokerage and customer */
	private final Map<String, Account> accounts = new HashMap<>();
	/** the Market Eyes account registered for an Ally account number */
	private final Map<String, String> members = new HashMap<>();
	/** IB Flex reference codes: the token that asked */
	private final Map<String, String> references = new HashMap<>();
	/** the Interactive Brokers account of ib-account.tsv: its USD row is the cash, the others are its positions */
	final Account ib = new Account();
	private int next = 1;

	StubBrokers(StubStore store, StubMarket market, File dataDir) {
		this.store = store;
		this.market = market;
		EyeTable rows = TsvLoader.load(new File(dataDir, "ib-account.tsv"), false);
		for (int i = 0; i < rows.getRowCount(); i++) {
			ib.number = rows.getValueAt(i, "Account");
			String symbol = rows.getValueAt(i, "Symbol");
			if (symbol.equals("USD")) {
				ib.cash = number(rows, i, "Quantity");
			} else {
				Holding holding = new Holding();
				holding.shares = number(rows, i, "Quantity");
				holding.cost = number(rows, i, "AvgCost");
				holding.acquired = rows.getValueAt(i, "Opened");
				ib.holdings.put(symbol, holding);
			}
		}
	}

	static class Grant {
		String brokerage;
		String user;
		Account account;
	}

	static class Account {
		String number;
		double cash = EyeServerStub.START_CASH;
		/** by symbol */
		Map<String, Holding> holdings = new LinkedHashMap<>();
		/** newest first */
		List<Order> orders = new ArrayList<>();
	}

	static class Holding {
		double shares;
		double cost;
		Date acquired;
	}

	static class Order {
		int id;
		String symbol;
		String side;
		double quantity;
		double price;
		double limit;
		Date date = new Date();
		boolean filled;
	}

	// ****************************************** the Market Eyes server's paths

	/** calls without a Market Eyes password: the login page, and the temporary TradeKing-<n> user of Ally's sign-in */
	boolean isOpen(EyeServerStub.Call call) {
		boolean brokerage = call.control.equals("BrokerageControl") || call.control.equals("TradeKingControl");
		return call.control.equals("BrokerageControl") && call.action.equals("login")
				|| brokerage && String.valueOf(call.arg("userName")).matches("TradeKing--?\\d+")
						&& EncryptUtil.encrypt("Trader").equals(call.arg("password"));
	}

	Object answer(EyeServerStub.Call call) {
		EyeRecord r = new EyeRecord();
		switch (call.control + "/" + call.action) {
		case "BrokerageControl/login":
			return login(call);
		case "BrokerageControl/tokenPoll":
			r.set("token", polled.get(call.user));
			return r;
		case "TradeKingControl/clearToken":
			polled.remove(call.user);
			r.set("message", "cleared");
			return r;
		case "TradeKingControl/findUserByBrokerageAccount": {
			String name = members.get(allyAccount(call.user, call.arg("account")));
			r.set("found-record", name != null);
			return name == null ? r : member(name);
		}
		case "TradeKingControl/registerUserByBrokerageAccount":
			return register(allyAccount(call.user, call.arg("account")), call.arg("email"), call.arg("label"));
		default:
			throw new EyeServerStub.NotFound(call.control + "/" + call.action);
		}
	}

	/** the page the browser shows after the broker's sign-in: the token is granted at once */
	private String login(EyeServerStub.Call call) {
		// the login address comes from URIBuilder, which writes a space as '+'
		String brokerage = String.valueOf(call.arg("brokerage")).replace('+', ' ');
		if (call.user == null || store.account(call.user) == null && !call.user.startsWith("TradeKing-")) {
			throw new EyeServerStub.UserError("There is no Market Eyes user " + call.user);
		}
		if (!List.of(TRADIER, ALLY, IB).contains(brokerage)) {
			throw new EyeServerStub.UserError("The server stand-in does not link to " + brokerage);
		}
		Grant grant = new Grant();
		grant.brokerage = brokerage;
		grant.user = call.user;
		String token = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		grants.put(token, grant);
		if (brokerage.equals(IB)) {
			return "Your IB Flex Web Service token is " + token + "\nEnter it when Market Eyes asks for it.\n";
		}
		String customer = call.arg("login") != null ? call.arg("login") : call.user;
		grant.account = accounts.computeIfAbsent(brokerage + ":" + customer, key -> {
			Account account = new Account();
			account.number = (brokerage.equals(TRADIER) ? "VA" + (60000000 + next++) : String.valueOf(30000000 + next++));
			return account;
		});
		polled.put(call.user, token);
		return brokerage + " has authorized Market Eyes for " + call.user + " (account " + grant.account.number + ").\n"
				+ "You can close this page: the program connects now.\n";
	}

	/** the number, if the user was granted that Ally account */
	private String allyAccount(String user, String number) {
		for (Grant grant : grants.values()) {
			if (grant.user.equals(user) && grant.brokerage.equals(ALLY) && grant.account.number.equals(number)) {
				return number;
			}
		}
		throw new EyeServerStub.UserError("You have not signed in to the Ally account " + number);
	}

	/** a new Market Eyes account for the Ally account, named after the e-mail address */
	private EyeRecord register(String number, String email, String label) {
		String base = email.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		String name = base.isEmpty() ? "ally" : base;
		for (int i = 2; store.account(name) != null; i++) {
			name = base + i;
		}
		EyeRecord account = new EyeRecord();
		account.setName(name);
		account.set("password", Long.toString(random.nextLong() & Long.MAX_VALUE, 36));
		account.set("label", label);
		account.set("description", "Signed in through Ally Invest, account " + number);
		for (String flag : List.of("student", "professor", "institutional", "admin", "nagLesson")) {
			account.set(flag, false);
		}
		account.set("brokerage", ALLY);
		account.set("email", email);
		account.setId((long) store.accounts.size() + 1);
		store.accounts.put(name, account);
		members.put(number, name);
		return member(name);
	}

	/** what the client signs in with */
	private EyeRecord member(String name) {
		EyeRecord account = store.account(name);
		EyeRecord r = new EyeRecord();
		r.setName(name);
		r.set("password", account.get("password"));
		r.set("found-record", true);
		return r;
	}

	/**
	 * PortfolioWorld/importTradesForIB: the "Trades" rows of an IB activity statement (csv) with DataDiscriminator Order
	 * become orders of the portfolio: Code O opens (bought or shorted), C closes (sold or covered); the cash changes by
	 * the proceeds and the commission.
	 */
	EyeRecord importTradesForIB(EyeRecord portfolio, String statement) {
		StringBuilder section = new StringBuilder();
		for (String line : statement.split("\r?\n")) {
			if (line.startsWith("Trades,")) {
				section.append(line).append('\n');
			}
		}
		EyeTable trades = TsvLoader.loadCsv(section.toString());
		List<EyeData> orders = portfolio.get("orders");
		long id = 1;
		for (EyeData order : orders) {
			id = Math.max(id, order.getLong("order-id") + 1);
		}
		double cash = ((Number) portfolio.get("cash")).doubleValue();
		int imported = 0;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd, HH:mm:ss");
		for (int i = 0; i < trades.getRowCount(); i++) {
			if (!"Order".equals(trades.getValueAt(i, "DataDiscriminator"))) {
				continue;
			}
			int t = market.find((String) trades.getValueAt(i, "Symbol"));
			if (t == -1) {
				throw new EyeServerStub.UserError("The data set has no ticker " + trades.getValueAt(i, "Symbol"));
			}
			double shares = number(trades, i, "Quantity");
			boolean opens = ((String) trades.getValueAt(i, "Code")).contains("O");
			double change = number(trades, i, "Proceeds") + number(trades, i, "Comm/Fee");
			EyeData order = new EyeData();
			order.set("order-id", id++);
			order.set("order-type", opens ? (shares > 0 ? "BOUGHT" : "SHORTED") : (shares > 0 ? "COVERED" : "SOLD"));
			order.set("ticker-id", market.ids.get(t));
			order.set("shares", shares);
			order.set("price", number(trades, i, "T. Price"));
			try {
				order.set("date", DateUtil.getPure(format.parse((String) trades.getValueAt(i, "Date/Time"))));
			} catch (ParseException e) {
				throw new EyeServerStub.UserError("Cannot read the date of " + trades.getValueAt(i, "Date/Time"));
			}
			order.set("portfolio", portfolio.getLabel());
			order.set("available-change", change);
			order.set("is-pending", false);
			orders.add(order);
			cash += change;
			imported++;
		}
		portfolio.set("cash", cash);
		store.save(portfolio);
		EyeRecord r = new EyeRecord();
		r.set("message", "imported " + imported + " trades");
		return r;
	}

	private static double number(EyeTable table, int row, String column) {
		Object value = table.getValueAt(row, column);
		return value == null || value.toString().isEmpty() ? 0 : Double.parseDouble(value.toString());
	}

	// ****************************************** the brokers' APIs

	Reply answer(Request request) {
		switch (request.host) {
		case "api.tradier.com":
			return request.page.startsWith("v1/") ? tradier(request, request.page.substring(3)) : Reply.notFound(request.page);
		case "api.tradeking.com":
			return request.page.startsWith("v1/") ? ally(request, request.page.substring(3)) : Reply.notFound(request.page);
		case "ndcdyn.interactivebrokers.com":
			return request.page.startsWith(FLEX) ? flex(request, request.page.substring(FLEX.length())) : Reply.notFound(request.page);
		default:
			return null;
		}
	}

	private Grant grant(Request request, String brokerage) {
		String token = request.authorization == null ? null : request.authorization.replaceFirst("^Bearer ", "");
		Grant grant = token == null ? null : grants.get(token);
		return grant != null && grant.brokerage.equals(brokerage) ? grant : null;
	}

	private static Reply xml(int status, String text) {
		Reply reply = new Reply("application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + text);
		reply.status = status;
		return reply;
	}

	private double lastClose(int t) {
		return market.close[t][market.dayOnOrBefore(new Date())];
	}

	/**
	 * Fills the order at the last close if it is a market order or the close meets its limit; returns why it is refused,
	 * or null. A cash account: no short sales, no buying beyond the cash.
	 */
	String trade(Account account, Order order) {
		int t = market.find(order.symbol);
		if (t == -1) {
			return "Unknown symbol " + order.symbol;
		}
		if (order.quantity <= 0) {
			return "The quantity must be positive";
		}
		Holding holding = account.holdings.get(market.symbol(t));
		double price = lastClose(t);
		boolean buy = order.side.startsWith("buy");
		if (!buy && !order.side.equals("sell")) {
			return "Short sales are not available in a cash account";
		}
		if (buy && order.quantity * price > account.cash) {
			return "Not enough cash: " + order.quantity + " shares of " + order.symbol + " cost " + order.quantity * price;
		}
		if (!buy && (holding == null || holding.shares < order.quantity)) {
			return "You hold fewer than " + order.quantity + " shares of " + order.symbol;
		}
		order.id = next++;
		order.symbol = market.symbol(t);
		account.orders.add(0, order);
		if (order.limit > 0 && (buy ? price > order.limit : price < order.limit)) {
			return null;
		}
		order.filled = true;
		order.price = price;
		if (buy) {
			if (holding == null) {
				holding = new Holding();
				holding.acquired = order.date;
				account.holdings.put(order.symbol, holding);
			}
			holding.cost = (holding.shares * holding.cost + order.quantity * price) / (holding.shares + order.quantity);
			holding.shares += order.quantity;
			account.cash -= order.quantity * price;
		} else {
			holding.shares -= order.quantity;
			if (holding.shares == 0) {
				account.holdings.remove(order.symbol);
			}
			account.cash += order.quantity * price;
		}
		return null;
	}

	double equity(Account account) {
		double value = account.cash;
		for (Map.Entry<String, Holding> entry : account.holdings.entrySet()) {
			value += entry.getValue().shares * lastClose(market.find(entry.getKey()));
		}
		return value;
	}

	/** Tradier's REST api, xml answers: user/profile, user/positions, user/orders, accounts/<n>/balances, accounts/<n>/orders */
	private Reply tradier(Request request, String path) {
		Grant grant = grant(request, TRADIER);
		if (grant == null) {
			return xml(401, "<errors><error>Invalid access token</error></errors>");
		}
		Account account = grant.account;
		String own = "accounts/" + account.number + "/";
		StringBuilder xml = new StringBuilder();
		switch (path.startsWith(own) ? path.substring(own.length()) : path) {
		case "user/profile":
			return xml(200, "<profile><id>" + grant.user + "</id><name>" + grant.user + "</name><account><account_number>"
					+ account.number + "</account_number><type>cash</type></account></profile>");
		case "user/positions":
			for (Map.Entry<String, Holding> entry : account.holdings.entrySet()) {
				Holding holding = entry.getValue();
				xml.append("<position><cost_basis>" + holding.shares * holding.cost + "</cost_basis><date_acquired>"
						+ DateUtil.serverFormat.format(holding.acquired) + "T00:00:00.000Z</date_acquired><quantity>" + holding.shares
						+ "</quantity><symbol>" + entry.getKey() + "</symbol></position>");
			}
			return xml(200, "<accounts><account><account_number>" + account.number + "</account_number><positions>" + xml
					+ "</positions></account></accounts>");
		case "user/orders":
			for (Order order : account.orders) {
				xml.append("<order><id>" + order.id + "</id><type>" + (order.limit > 0 ? "limit" : "market") + "</type><symbol>"
						+ order.symbol + "</symbol><side>" + order.side + "</side><quantity>" + order.quantity + "</quantity><status>"
						+ (order.filled ? "filled" : "open") + "</status><avg_fill_price>" + order.price + "</avg_fill_price></order>");
			}
			return xml(200, "<accounts><account><account_number>" + account.number + "</account_number><orders>" + xml
					+ "</orders></account></accounts>");
		case "balances":
			return xml(200, "<balances><account_number>" + account.number + "</account_number><total_equity>" + equity(account)
					+ "</total_equity><total_cash>" + account.cash + "</total_cash><stock_buying_power>" + account.cash
					+ "</stock_buying_power></balances>");
		case "orders": {
			Map<String, String> form = new HashMap<>();
			EyeServerStub.parseQuery(request.body, form);
			Order order = new Order();
			order.symbol = String.valueOf(form.get("symbol"));
			order.side = String.valueOf(form.get("side"));
			order.quantity = Double.parseDouble(form.getOrDefault("quantity", "0"));
			order.limit = form.get("price") == null ? 0 : Double.parseDouble(form.get("price"));
			int t = market.find(order.symbol);
			if ("true".equals(form.get("preview"))) {
				if (t == -1) {
					return xml(400, "<errors><error>Unknown symbol " + order.symbol + "</error></errors>");
				}
				return xml(200, "<order><status>ok</status><symbol>" + market.symbol(t) + "</symbol><quantity>" + order.quantity
						+ "</quantity><side>" + order.side + "</side><cost>" + order.quantity * lastClose(t)
						+ "</cost><commission>0.0</commission></order>");
			}
			String refused = trade(account, order);
			return refused != null ? xml(400, "<errors><error>" + refused + "</error></errors>")
					: xml(200, "<order><id>" + order.id + "</id><status>ok</status></order>");
		}
		default:
			return xml(404, "<errors><error>No such resource: " + path + "</error></errors>");
		}
	}

	/**
	 * Ally Invest's REST api, xml answers: member/profile.xml, accounts.xml, market/ext/quotes.xml, and of the account:
	 * holdings.xml, balances.xml, history.xml, orders.xml (GET: the orders as FIXML execution reports, newest first;
	 * POST: a FIXML order).
	 */
	private Reply ally(Request request, String path) {
		Grant grant = grant(request, ALLY);
		if (grant == null) {
			return xml(401, "<response><error>Invalid access token</error></response>");
		}
		Account account = grant.account;
		String own = "accounts/" + account.number + "/";
		StringBuilder xml = new StringBuilder("<response><error>Success</error>");
		switch (path.startsWith(own) ? path.substring(own.length()) : path) {
		case "member/profile.xml":
			xml.append("<userdata><account><account>" + account.number + "</account><stocktrading>true</stocktrading>"
					+ "<optionlevel>0</optionlevel></account></userdata>");
			break;
		case "accounts.xml":
			xml.append("<accounts><accountsummary><account>" + account.number + "</account></accountsummary></accounts>");
			break;
		case "market/ext/quotes.xml":
			xml.append("<quotes>");
			for (String symbol : String.valueOf(request.args.get("symbols")).split(",")) {
				int t = market.find(symbol);
				if (t != -1) {
					xml.append("<quote><symbol>" + market.symbol(t) + "</symbol><ask>" + lastClose(t) + "</ask><bid>" + lastClose(t)
							+ "</bid><last>" + lastClose(t) + "</last></quote>");
				}
			}
			xml.append("</quotes>");
			break;
		case "holdings.xml":
			xml.append("<accountholdings>");
			for (Map.Entry<String, Holding> entry : account.holdings.entrySet()) {
				Holding holding = entry.getValue();
				double price = lastClose(market.find(entry.getKey()));
				xml.append("<holding><sym>" + entry.getKey() + "</sym><qty>" + holding.shares + "</qty><purchaseprice>" + holding.cost
						+ "</purchaseprice><price>" + price + "</price><marketvalue>" + holding.shares * price
						+ "</marketvalue></holding>");
			}
			xml.append("</accountholdings>");
			break;
		case "balances.xml":
			xml.append("<accountbalance><account>" + account.number + "</account><accountvalue>" + equity(account)
					+ "</accountvalue><money><cash>" + account.cash + "</cash></money></accountbalance>");
			break;
		case "history.xml":
			// the filled trades, oldest first
			xml.append("<transactions>");
			for (int i = account.orders.size() - 1; i >= 0; i--) {
				Order order = account.orders.get(i);
				if (order.filled) {
					xml.append("<transaction><activity>Trade</activity><sym>" + order.symbol + "</sym><quantity>" + order.quantity
							+ "</quantity><price>" + order.price + "</price><tradedate>" + DateUtil.serverFormat.format(order.date)
							+ "T00:00:00</tradedate></transaction>");
				}
			}
			xml.append("</transactions>");
			break;
		case "orders.xml":
			if (request.method.equals("POST")) {
				Document fixml = Jsoup.parse(request.body, "", Parser.xmlParser());
				Order order = new Order();
				String side = fixml.select("Order").attr("Side");
				order.side = side.equals("1") ? "buy" : side.equals("2") ? "sell" : "sell_short";
				order.symbol = fixml.select("Instrmt").attr("Sym");
				order.quantity = Double.parseDouble(fixml.select("OrdQty").attr("Qty"));
				order.limit = fixml.select("Order").attr("Typ").equals("2") ? Double.parseDouble(fixml.select("Order").attr("Px")) : 0;
				String refused = trade(account, order);
				if (refused != null) {
					return xml(200, "<response><error>" + refused + "</error></response>");
				}
				xml.append("<clientorderid>SVI-" + order.id + "</clientorderid><orderstatus>" + (order.filled ? "2" : "0")
						+ "</orderstatus>");
			} else {
				xml.append("<orderstatus>");
				for (Order order : account.orders) {
					xml.append("<order><fixmlmessage><ExecRpt ID=\"SVI-" + order.id + "\" Stat=\"" + (order.filled ? "2" : "0")
							+ "\" Side=\"" + (order.side.startsWith("buy") ? "1" : "2") + "\" LastPx=\"" + order.price + "\"><Instrmt Sym=\""
							+ order.symbol + "\"></Instrmt><OrdQty Qty=\"" + order.quantity + "\"></OrdQty></ExecRpt></fixmlmessage></order>");
				}
				xml.append("</orderstatus>");
			}
			break;
		default:
			return xml(404, "<response><error>No such resource: " + path + "</error></response>");
		}
		return xml(200, xml.append("</response>").toString());
	}

	/**
	 * IB's Flex web service: SendRequest?t=<token>&q=<query id> gives a reference code, GetStatement?q=<code>&t=<token>
	 * the statement of the IB account's open positions (Symbol, Open Date Time) as tab separated text.
	 */
	private Reply flex(Request request, String path) {
		String token = request.args.get("t");
		Grant grant = token == null ? null : grants.get(token);
		if (grant == null || !grant.brokerage.equals(IB)) {
			return flexError("1012", "Token is invalid.");
		}
		switch (path) {
		case "SendRequest": {
			String query = request.args.get("q");
			if (query == null || query.isBlank()) {
				return flexError("1014", "Query is invalid.");
			}
			String reference = String.valueOf(1000000000L + next++);
			references.put(reference, token);
			return xml(200, "<FlexStatementResponse timestamp=\"" + new Date() + "\"><Status>Success</Status><ReferenceCode>"
					+ reference + "</ReferenceCode><Url>https://ndcdyn.interactivebrokers.com/" + FLEX
					+ "GetStatement</Url></FlexStatementResponse>");
		}
		case "GetStatement": {
			if (!token.equals(references.get(request.args.get("q")))) {
				return flexError("1015", "Reference code is invalid.");
			}
			StringBuilder tsv = new StringBuilder("Symbol\tOpen Date Time\n");
			synchronized (ib) {
				for (Map.Entry<String, Holding> entry : ib.holdings.entrySet()) {
					tsv.append(entry.getKey() + "\t" + DateUtil.serverFormat.format(entry.getValue().acquired) + ";09:30:00\n");
				}
			}
			return new Reply("text/plain", tsv.toString());
		}
		default:
			return Reply.notFound(path);
		}
	}

	private static Reply flexError(String code, String message) {
		return xml(200, "<FlexStatementResponse timestamp=\"" + new Date() + "\"><Status>Fail</Status><ErrorCode>" + code
				+ "</ErrorCode><ErrorMessage>" + message + "</ErrorMessage></FlexStatementResponse>");
	}
}
