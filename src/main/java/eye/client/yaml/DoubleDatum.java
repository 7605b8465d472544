/*
 * Loads any `Number` into a double widget as a `Double`, keeping null as null, and saves the
 * widget's value under its name.
 */
package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.common.DoubleVodel;

public class DoubleDatum extends WidgetDatum<DoubleVodel, Number> {

	@Override
	protected void load(DoubleVodel vodel, Number field) {
		vodel.setValue(field == null ? null : Double.valueOf(field.doubleValue()), false);
	}
	
	@Override
	protected void save(DoubleVodel vodel, EyeData r) {
		r.set(vodel.getName(), vodel.getValue());	
	}
	
}
