/*
 * Copies a value unchanged into a field widget on load, and writes the widget's value under the
 * widget's name on save.
 */
package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.FieldVodel;

public class FieldDatum<T, M extends FieldVodel> extends WidgetDatum<M, T> {

	@Override
	protected void load(M vodel, T element) {
		vodel.setValue(element, false);

	}

	@Override
	protected void save(M vodel, EyeData r) {
		r.set(vodel.getName(), vodel.getValue());
	}

}
