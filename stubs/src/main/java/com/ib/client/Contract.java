// Stand-in for the Interactive Brokers API's com.ib.client.Contract: what is traded (symbol, kind, exchanges,
// currency), with the API's accessor style: name() reads, name(value) sets.
package com.ib.client;

public class Contract {
	private String symbol, exchange, primaryExch, currency;
	private Types.SecType secType;

	public Contract() {
	}

	public String symbol() {
		return symbol;
	}

	public void symbol(String symbol) {
		this.symbol = symbol;
	}

	public Types.SecType secType() {
		return secType;
	}

	public void secType(Types.SecType secType) {
		this.secType = secType;
	}

	public String exchange() {
		return exchange;
	}

	public void exchange(String exchange) {
		this.exchange = exchange;
	}

	public String primaryExch() {
		return primaryExch;
	}

	public void primaryExch(String primaryExch) {
		this.primaryExch = primaryExch;
	}

	public String currency() {
		return currency;
	}

	public void currency(String currency) {
		this.currency = currency;
	}

	@Override
	public String toString() {
		return symbol + " " + secType + " " + exchange + "/" + primaryExch + " " + currency;
	}
}
