// Stand-in for JIDE's commercial com.jidesoft.combobox.DateModel: the range of dates a date chooser offers.
package com.jidesoft.combobox;

import java.util.Calendar;

public interface DateModel {
	Calendar getMinDate();

	void setMinDate(Calendar minDate);

	Calendar getMaxDate();

	void setMaxDate(Calendar maxDate);
}
