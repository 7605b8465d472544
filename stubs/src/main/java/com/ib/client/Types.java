// Stand-in for the Interactive Brokers API's com.ib.client.Types: kinds of security and order sides.
package com.ib.client;

public class Types {
	public enum SecType {
		STK, OPT, FUT, CASH, BOND, IND, FUND
	}

	public enum Action {
		BUY, SELL
	}
}
