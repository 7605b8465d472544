// Stand-in for Interactive Brokers' trading host, TWS or IB Gateway, a host program that is not rebuilt: it listens on
// a port of the IPv6 loopback, where IBService looks for it, and speaks the line protocol of the IB API stand-in (the
// messages are listed in com.ib.controller.ApiConnection). It holds the IB account of stubs/server-data/ib-account.tsv
// (StubBrokers.ib), in memory: the account list, the next order id, its positions, the account summary tags asked for,
// contract details from the data set, its open orders, and orders, which fill at once at the data set's last close on
// or before today (a limit order when that close meets its limit), cash and positions following each fill, as
// StubBrokers fills Tradier's. Started with the server stand-in when -Deye.stub.tws=PORT is set.
package eye.stub.server;

import eye.stub.server.StubBrokers.Account;
import eye.stub.server.StubBrokers.Holding;
import eye.stub.server.StubBrokers.Order;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class StubTws {

	private final StubBrokers brokers;
	private final StubMarket market;
	private final Account account;
	/** the order id the client gave each order */
	private final Map<Order, Integer> orderIds = new HashMap<>();
	private int nextOrderId = 1;

	StubTws(StubBrokers brokers, StubMarket market) {
		this.brokers = brokers;
		this.market = market;
		this.account = brokers.ib;
	}

	void start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 0, InetAddress.getByName("::1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = server.accept();
					Thread serve = new Thread(() -> serve(client), "TWS stand-in client");
					serve.setDaemon(true);
					serve.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "TWS stand-in on " + port);
		accept.setDaemon(true);
		accept.start();
	}

	/** answers the client's messages, one a line, until it disconnects */
	private void serve(Socket client) {
		try (client;
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String clientId = "0";
			for (String line; (line = in.readLine()) != null;) {
				String[] m = line.split("\t", -1);
				clientId = m[0].equals("hello") ? m[1] : clientId;
				synchronized (account) {
					answer(m, clientId, out);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void answer(String[] m, String clientId, PrintWriter out) {
		switch (m[0]) {
		case "hello":
			send(out, "nextOrderId", nextOrderId);
			send(out, "accounts", account.number);
			break;
		case "reqPositions":
			for (Map.Entry<String, Holding> entry : account.holdings.entrySet()) {
				send(out, "position", account.number, entry.getKey(), "STK", entry.getValue().shares, entry.getValue().cost);
			}
			send(out, "positionEnd");
			break;
		case "reqAccountSummary": {
			double equity = brokers.equity(account);
			Map<String, Double> values = Map.of("TotalCashValue", account.cash, "BuyingPower", account.cash,
					"GrossPositionValue", equity - account.cash, "EquityWithLoanValue", equity);
			for (String tag : m[3].split(",")) {
				send(out, "accountSummary", m[1], account.number, tag, values.get(tag), "USD");
			}
			send(out, "accountSummaryEnd", m[1]);
			break;
		}
		case "reqContractDetails": {
			int t = market.find(m[2]);
			if (t == -1) {
				send(out, "error", m[1], 200, "No security definition has been found for the request");
			} else {
				send(out, "contractDetails", m[1], market.symbol(t), m[3], m[4], m[5], market.info(t, "Exchange"),
						market.info(t, "Company"));
				send(out, "contractDetailsEnd", m[1]);
			}
			break;
		}
		case "reqOpenOrders":
			for (Order order : account.orders) {
				if (!order.filled) {
					openOrder(out, order, "Submitted");
				}
			}
			send(out, "openOrderEnd");
			break;
		case "placeOrder": {
			int id = Integer.parseInt(m[1]);
			nextOrderId = Math.max(nextOrderId, id + 1);
			Order order = new Order();
			order.symbol = m[2];
			order.side = m[7].toLowerCase();
			order.quantity = Double.parseDouble(m[9]);
			order.limit = m[8].equals("LMT") ? Double.parseDouble(m[10]) : 0;
			String refused = brokers.trade(account, order);
			if (refused != null) {
				send(out, "error", id, 201, "Order rejected - reason:" + refused);
				break;
			}
			orderIds.put(order, id);
			String status = order.filled ? "Filled" : "Submitted";
			openOrder(out, order, status);
			send(out, "orderStatus", id, status, order.filled ? order.quantity : 0, order.filled ? 0 : order.quantity,
					order.price, order.id, 0, order.price, clientId, "", 0);
			break;
		}
		case "cancelPositions":
		case "cancelAccountSummary":
			break; // nothing is streamed after its end
		default:
			send(out, "error", -1, 321, "Unknown message " + m[0]);
		}
	}

	private void openOrder(PrintWriter out, Order order, String status) {
		send(out, "openOrder", orderIds.get(order), order.symbol, "STK", "SMART", "USD",
				market.info(market.find(order.symbol), "Exchange"), order.side.toUpperCase(), order.limit > 0 ? "LMT" : "MKT",
				order.quantity, order.limit, status);
	}

	/** one message: its fields tab separated, on a line */
	private static void send(PrintWriter out, Object... fields) {
		StringBuilder line = new StringBuilder();
		for (Object field : fields) {
			line.append(line.length() > 0 ? "\t" : "").append(field);
		}
		out.println(line);
	}
}
