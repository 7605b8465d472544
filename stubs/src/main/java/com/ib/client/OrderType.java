// Stand-in for the Interactive Brokers API's com.ib.client.OrderType: market and limit orders.
package com.ib.client;

public enum OrderType {
	MKT, LMT
}
