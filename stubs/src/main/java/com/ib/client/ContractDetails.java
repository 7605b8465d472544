// Stand-in for the Interactive Brokers API's com.ib.client.ContractDetails: a contract with its long name.
package com.ib.client;

public class ContractDetails {
	private final Contract contract;
	private final String longName;

	public ContractDetails(Contract contract, String longName) {
		this.contract = contract;
		this.longName = longName;
	}

	public Contract contract() {
		return contract;
	}

	public String longName() {
		return longName;
	}

	@Override
	public String toString() {
		return contract + " (" + longName + ")";
	}
}
