// Stand-in for the Interactive Brokers API's com.ib.controller.AccountSummaryTag: the account values asked for.
package com.ib.controller;

public enum AccountSummaryTag {
	TotalCashValue, BuyingPower, GrossPositionValue, EquityWithLoanValue
}
