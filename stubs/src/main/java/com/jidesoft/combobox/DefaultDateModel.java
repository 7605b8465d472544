// Stand-in for JIDE's commercial com.jidesoft.combobox.DefaultDateModel: a date range, open where not set.
package com.jidesoft.combobox;

import java.util.Calendar;

public class DefaultDateModel implements DateModel {
	private Calendar minDate, maxDate;

	public DefaultDateModel() {
	}

	public Calendar getMinDate() {
		return minDate;
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
	}

	public Calendar getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
	}
}
