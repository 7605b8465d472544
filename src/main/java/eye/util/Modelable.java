/*
 * Model contract built on Namable and Validatable. The default get reads any field by name through
 * reflection, including inherited and non-public ones, and casts the value unchecked to the
 * caller's type. Failures are wrapped in a RuntimeException.
 */
package eye.util;

import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

public interface Modelable extends Namable, Validatable {


	default <Z> Z get(String fieldName) {
		try {
			Field f = FieldUtils.getField(getClass(), fieldName, true);
			assert f != null;
			f.setAccessible(true);
			Object value = f.get(this);
			return (Z) value;
		} catch (Exception e) {
			throw new RuntimeException("could not get " + fieldName + " from " + getClass().getSimpleName(), e);
		}
	}

	public String getDescription();

	long getId();


	public void set(String fieldName, Object value);

	public void setDescription(String description);

	public void setLabel(String label);

}
