// Stand-in for the Interactive Brokers API's com.ib.client.OrderStatus: where an order is in its life.
package com.ib.client;

public enum OrderStatus {
	ApiPending, PendingSubmit, PendingCancel, PreSubmitted, Submitted, ApiCancelled, Cancelled, Filled, Inactive, Unknown;

	public static OrderStatus get(String name) {
		for (OrderStatus s : values())
			if (s.name().equalsIgnoreCase(name))
				return s;
		return Unknown;
	}
}
