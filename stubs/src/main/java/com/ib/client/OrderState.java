// Stand-in for the Interactive Brokers API's com.ib.client.OrderState: the state the host reports with an open order.
package com.ib.client;

public class OrderState {
	private final OrderStatus status;

	public OrderState(OrderStatus status) {
		this.status = status;
	}

	public OrderStatus status() {
		return status;
	}

	@Override
	public String toString() {
		return String.valueOf(status);
	}
}
