// Stand-in for the Interactive Brokers API's com.ib.controller.ApiController: talks to the trading host through
// an ApiConnection (see there for the messages) and calls the handlers back from its reader thread. When the
// host cannot be reached it reports error 502 through the connection handler, as TWS's API does.
package com.ib.controller;

import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.Decimal;
import com.ib.client.Order;
import com.ib.client.OrderState;
import com.ib.client.OrderStatus;
import com.ib.client.OrderType;
import com.ib.client.Types;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiController {
	public interface IConnectionHandler {
		void connected();

		void disconnected();

		void accountList(List<String> list);

		void error(Exception e);

		void message(int id, long errorTime, int errorCode, String errorMsg, String advancedOrderRejectJson);

		void show(String string);
	}

	public interface IPositionHandler {
		void position(String account, Contract contract, Decimal pos, double avgCost);

		void positionEnd();
	}

	public interface IAccountSummaryHandler {
		void accountSummary(String account, AccountSummaryTag tag, String value, String currency);

		void accountSummaryEnd();
	}

	public interface IContractDetailsHandler {
		void contractDetails(List<ContractDetails> list);
	}

	public interface ILiveOrderHandler {
		void openOrder(Contract contract, Order order, OrderState orderState);

		void openOrderEnd();

		void orderStatus(int orderId, OrderStatus status, Decimal filled, Decimal remaining, double avgFillPrice, long permId,
				int parentId, double lastFillPrice, int clientId, String whyHeld, double mktCapPrice);

		void handle(int orderId, int errorCode, String errorMsg);
	}

	public interface IOrderHandler {
		void orderState(OrderState orderState, Order order);

		void orderStatus(OrderStatus status, Decimal filled, Decimal remaining, double avgFillPrice, long permId, int parentId,
				double lastFillPrice, int clientId, String whyHeld, double mktCapPrice);

		void handle(int errorCode, String errorMsg);
	}

	private static final int NO_VALID_ID = -1, CONNECT_FAIL = 502;
	private final IConnectionHandler connectionHandler;
	private final ApiConnection.ILogger inLogger, outLogger;
	private ApiConnection connection;
	private int reqId, nextOrderId = 1;
	private final List<IPositionHandler> positionHandlers = new CopyOnWriteArrayList<>();
	private final List<ILiveOrderHandler> liveOrderHandlers = new CopyOnWriteArrayList<>();
	private final Map<Integer, IAccountSummaryHandler> summaryHandlers = new HashMap<>();
	private final Map<Integer, IContractDetailsHandler> detailHandlers = new HashMap<>();
	private final Map<Integer, List<ContractDetails>> details = new HashMap<>();
	private final Map<Integer, IOrderHandler> orderHandlers = new HashMap<>();

	public ApiController(IConnectionHandler handler, ApiConnection.ILogger inLogger, ApiConnection.ILogger outLogger) {
		this.connectionHandler = handler;
		this.inLogger = inLogger;
		this.outLogger = outLogger;
	}

	public void connect(String host, int port, int clientId) {
		connect(host, port, clientId, null);
	}

	public synchronized void connect(String host, int port, int clientId, String connectionOptions) {
		ApiConnection c = new ApiConnection(inLogger, outLogger);
		try {
			c.open(host, port);
		} catch (IOException e) {
			connectionHandler.message(NO_VALID_ID, System.currentTimeMillis(), CONNECT_FAIL,
					"Could not connect to the trading host at " + host + ":" + port + " (" + e.getMessage() + ")", null);
			return;
		}
		connection = c;
		c.send("hello", clientId);
		Thread reader = new Thread(() -> read(c), "IB reader " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
		// Connected is reported as soon as the socket opens and the hello is sent, before any
		// nextOrderId arrives. The real ApiController calls connected() only when the host sends
		// its next valid order id.
		connectionHandler.connected();
	}

	public synchronized void disconnect() {
		if (connection == null)
			return;
		ApiConnection c = connection;
		connection = null;
		c.close();
		connectionHandler.disconnected();
	}

	private void read(ApiConnection c) {
		try {
			String[] m;
			while ((m = c.receive()) != null)
				try {
					dispatch(m);
				} catch (RuntimeException e) {
					connectionHandler.error(e);
				}
		} catch (IOException e) {
			if (connection == c)
				connectionHandler.error(e);
		}
		synchronized (this) {
			if (connection == c) {
				connection = null;
				connectionHandler.disconnected();
			}
		}
	}

	private synchronized void send(Object... fields) {
		if (connection == null)
			connectionHandler.message(NO_VALID_ID, System.currentTimeMillis(), 504, "Not connected", null);
		else
			connection.send(fields);
	}

	public void reqPositions(IPositionHandler handler) {
		positionHandlers.add(handler);
		send("reqPositions");
	}

	public void cancelPositions(IPositionHandler handler) {
		positionHandlers.remove(handler);
		if (positionHandlers.isEmpty())
			send("cancelPositions");
	}

	public synchronized void reqAccountSummary(String group, AccountSummaryTag[] tags, IAccountSummaryHandler handler) {
		int id = ++reqId;
		summaryHandlers.put(id, handler);
		StringBuilder list = new StringBuilder();
		for (AccountSummaryTag t : tags)
			list.append(list.length() > 0 ? "," : "").append(t);
		send("reqAccountSummary", id, group, list);
	}

	public synchronized void cancelAccountSummary(IAccountSummaryHandler handler) {
		for (Map.Entry<Integer, IAccountSummaryHandler> e : new ArrayList<>(summaryHandlers.entrySet()))
			if (e.getValue() == handler) {
				summaryHandlers.remove(e.getKey());
				send("cancelAccountSummary", e.getKey());
			}
	}

	public synchronized void reqContractDetails(Contract contract, IContractDetailsHandler handler) {
		int id = ++reqId;
		detailHandlers.put(id, handler);
		details.put(id, new ArrayList<>());
		send("reqContractDetails", id, contract.symbol(), contract.secType(), contract.exchange(), contract.currency(),
				contract.primaryExch());
	}

	public void reqLiveOrders(ILiveOrderHandler handler) {
		liveOrderHandlers.add(handler);
		send("reqOpenOrders");
	}

	public void removeLiveOrderHandler(ILiveOrderHandler handler) {
		liveOrderHandlers.remove(handler);
	}

	public synchronized void placeOrModifyOrder(Contract contract, Order order, IOrderHandler handler) {
		if (order.orderId() == 0)
			order.orderId(nextOrderId++);
		orderHandlers.put(order.orderId(), handler);
		// Only these contract and order fields are sent, so any other field set on the Contract or
		// Order goes nowhere. The real API transmits the whole order.
		send("placeOrder", order.orderId(), contract.symbol(), contract.secType(), contract.exchange(), contract.currency(),
				contract.primaryExch(), order.action(), order.orderType(), order.totalQuantity(), order.lmtPrice());
	}

	public synchronized void removeOrderHandler(IOrderHandler handler) {
		orderHandlers.values().removeIf(h -> h == handler);
	}

	private static Contract contract(String[] m, int at) {
		Contract c = new Contract();
		c.symbol(m[at]);
		c.secType(m[at + 1].isEmpty() ? null : Types.SecType.valueOf(m[at + 1]));
		c.exchange(m[at + 2]);
		c.currency(m[at + 3]);
		c.primaryExch(m[at + 4]);
		return c;
	}

	private static double num(String s) {
		return s.isEmpty() ? 0 : Double.parseDouble(s);
	}

	private void dispatch(String[] m) {
		IOrderHandler orderHandler;
		switch (m[0]) {
		case "accounts":
			connectionHandler.accountList(new ArrayList<>(Arrays.asList(m[1].split(","))));
			break;
		case "nextOrderId":
			synchronized (this) {
				nextOrderId = Math.max(nextOrderId, Integer.parseInt(m[1]));
			}
			break;
		case "position": {
			// The contract given to position handlers carries only symbol and security type. The
			// real API also fills the contract id, exchange, currency and the other contract
			// fields the host reports.
			Contract c = new Contract();
			c.symbol(m[2]);
			c.secType(Types.SecType.valueOf(m[3]));
			for (IPositionHandler h : positionHandlers)
				h.position(m[1], c, Decimal.parse(m[4]), num(m[5]));
			break;
		}
		case "positionEnd":
			for (IPositionHandler h : positionHandlers)
				h.positionEnd();
			break;
		case "accountSummary": {
			IAccountSummaryHandler h;
			synchronized (this) {
				h = summaryHandlers.get(Integer.parseInt(m[1]));
			}
			if (h != null)
				h.accountSummary(m[2], AccountSummaryTag.valueOf(m[3]), m[4], m[5]);
			break;
		}
		case "accountSummaryEnd": {
			IAccountSummaryHandler h;
			synchronized (this) {
				h = summaryHandlers.get(Integer.parseInt(m[1]));
			}
			if (h != null)
				h.accountSummaryEnd();
			break;
		}
		case "contractDetails":
			synchronized (this) {
				List<ContractDetails> list = details.get(Integer.parseInt(m[1]));
				if (list != null)
					list.add(new ContractDetails(contract(m, 2), m[7]));
			}
			break;
		case "contractDetailsEnd": {
			int id = Integer.parseInt(m[1]);
			IContractDetailsHandler h;
			List<ContractDetails> list;
			synchronized (this) {
				h = detailHandlers.remove(id);
				list = details.remove(id);
			}
			if (h != null)
				h.contractDetails(list);
			break;
		}
		case "openOrder": {
			int id = Integer.parseInt(m[1]);
			Order order = new Order();
			order.orderId(id);
			order.action(Types.Action.valueOf(m[7]));
			order.orderType(OrderType.valueOf(m[8]));
			order.totalQuantity(Decimal.parse(m[9]));
			order.lmtPrice(num(m[10]));
			OrderState state = new OrderState(OrderStatus.get(m[11]));
			for (ILiveOrderHandler h : liveOrderHandlers)
				h.openOrder(contract(m, 2), order, state);
			synchronized (this) {
				orderHandler = orderHandlers.get(id);
			}
			if (orderHandler != null)
				orderHandler.orderState(state, order);
			break;
		}
		case "openOrderEnd":
			for (ILiveOrderHandler h : liveOrderHandlers)
				h.openOrderEnd();
			break;
		case "orderStatus": {
			int id = Integer.parseInt(m[1]);
			OrderStatus status = OrderStatus.get(m[2]);
			Decimal filled = Decimal.parse(m[3]), remaining = Decimal.parse(m[4]);
			for (ILiveOrderHandler h : liveOrderHandlers)
				h.orderStatus(id, status, filled, remaining, num(m[5]), (long) num(m[6]), (int) num(m[7]), num(m[8]),
						(int) num(m[9]), m[10], num(m[11]));
			synchronized (this) {
				orderHandler = orderHandlers.get(id);
			}
			if (orderHandler != null)
				orderHandler.orderStatus(status, filled, remaining, num(m[5]), (long) num(m[6]), (int) num(m[7]), num(m[8]),
						(int) num(m[9]), m[10], num(m[11]));
			break;
		}
		case "error": {
			int id = Integer.parseInt(m[1]), code = Integer.parseInt(m[2]);
			synchronized (this) {
				orderHandler = orderHandlers.get(id);
			}
			if (orderHandler != null) {
				orderHandler.handle(code, m[3]);
			} else if (id != NO_VALID_ID && !liveOrderHandlers.isEmpty()) {
				for (ILiveOrderHandler h : liveOrderHandlers)
					h.handle(id, code, m[3]);
			} else {
				connectionHandler.message(id, System.currentTimeMillis(), code, m[3], null);
			}
			break;
		}
		default:
			connectionHandler.show(String.join(" ", m));
		}
	}
}
