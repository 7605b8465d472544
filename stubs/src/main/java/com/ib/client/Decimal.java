// Stand-in for the Interactive Brokers API's com.ib.client.Decimal: an exact decimal quantity (shares, fills).
package com.ib.client;

import java.math.BigDecimal;

public final class Decimal {
	public static final Decimal ZERO = new Decimal(BigDecimal.ZERO);
	private final BigDecimal value;

	private Decimal(BigDecimal value) {
		this.value = value;
	}

	public static Decimal get(double value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal parse(String text) {
		return text == null || text.isEmpty() ? ZERO : new Decimal(new BigDecimal(text));
	}

	public BigDecimal value() {
		return value;
	}

	public boolean isZero() {
		return value.signum() == 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Decimal && ((Decimal) o).value.compareTo(value) == 0;
	}

	@Override
	public int hashCode() {
		return value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		return value.stripTrailingZeros().toPlainString();
	}
}
