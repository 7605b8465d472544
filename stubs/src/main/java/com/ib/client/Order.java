// Stand-in for the Interactive Brokers API's com.ib.client.Order: side, type, quantity and limit price of an order.
package com.ib.client;

public class Order {
	private int orderId;
	private Types.Action action;
	private OrderType orderType = OrderType.MKT;
	private Decimal totalQuantity = Decimal.ZERO;
	/**
	 * The limit price starts at 0 in this stub, while the IB API's Order starts it at
	 * Double.MAX_VALUE, its mark for unset.
	 */
	private double lmtPrice;

	public Order() {
	}

	public int orderId() {
		return orderId;
	}

	public void orderId(int orderId) {
		this.orderId = orderId;
	}

	public Types.Action action() {
		return action;
	}

	public void action(Types.Action action) {
		this.action = action;
	}

	public OrderType orderType() {
		return orderType;
	}

	public void orderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public Decimal totalQuantity() {
		return totalQuantity;
	}

	public void totalQuantity(Decimal totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public double lmtPrice() {
		return lmtPrice;
	}

	public void lmtPrice(double lmtPrice) {
		this.lmtPrice = lmtPrice;
	}
}
