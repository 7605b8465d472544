/*
 * Converts between a list widget and a plain list in the record: load turns each raw entry into a
 * widget value, and save turns each value back into something storable.
 */
package eye.client.yaml;

import eye.transfer.EyeData;
import eye.util.HasId;
import eye.vodel.HasListVodel;

import java.util.ArrayList;
import java.util.List;

public class HasListDatum<V> extends WidgetDatum<HasListVodel<V>, List> {

	@Override
	protected void load(HasListVodel<V> vodel, List field) {

		ArrayList accum = new ArrayList();
		for (Object value : field) {
			V populated = vodel.populateValue(value);
			// An entry that converts to null is dropped unless the widget allows nulls.
			if (populated == null && !vodel.allowNulls()) {
				continue;
			}
			accum.add(populated);
		}
		vodel.setValue(accum, false);
	}
	@Override
	protected void save(HasListVodel vodel, EyeData record) {
		List l = (List) vodel.getValue();
		List accum = new ArrayList();
		for (Object value : l) {
			// On save, nulls are always dropped, whatever `allowNulls` says.
			if (value == null)
				continue;
			
			// values from outside the java packages are stored by id or as text
			if (!value.getClass().getPackage().getName().startsWith("java")) {
				// A `HasId` value is stored as its id string and any other non-java object as its
				// text, while a `String` or `Long` is kept as it is.
				if (value instanceof HasId) {
					value = ((HasId)value).getId().toString();
				}
				else 
					value = value.toString();
				
			}
			accum.add(value);
		}
		record.set(vodel.getName(), accum);
	}
}
