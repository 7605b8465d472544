/*
 * Narrows any `Number` to an `Integer` before loading it into an int widget, keeping null as null;
 * saving is inherited.
 */
package eye.client.yaml;

import eye.vodel.common.IntVodel;

public class IntDatum extends FieldDatum<Number, IntVodel> {

	@Override
	protected void load(IntVodel vodel, Number element) {
		if (element == null) {
			vodel.setValue(null, false);
		} else {
			// `intValue` truncates, so a loaded 3.9 becomes 3.
			Integer val = element.intValue();
			vodel.setValue(val, false);
		}

	}

}
