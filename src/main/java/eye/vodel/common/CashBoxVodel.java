/*
 * A double field shown as dollars with thousands grouping and up to two decimals, or as "?" when
 * unset.
 */
package eye.vodel.common;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class CashBoxVodel extends DoubleVodel {

	{
		setDefaultContent("?");
	}

	public CashBoxVodel() {
	}

	public CashBoxVodel(Double value) {
		setValue(value, false);
	}

	public CashBoxVodel(Double value, String label, String name) {
		this(value);
		setLabel(label);
		setName(name);
	}

	@Override
	public String formatValue() {
		// For example, 1234567.891 formats as $1,234,567.89 and 5.0 as $5.
		NumberFormat formatter = new DecimalFormat("'$'###,###,##0.##");
		if (getValue() == null) {
			return getDefaultContent();
		} else {
			return formatter.format(getValue());
		}
	}

}
