/*
 * Gives data objects default reflective setters and a null-checked getter. set finds a field by
 * name through commons-lang FieldUtils, which also reaches private and inherited fields. Fields of
 * a List type go through setList, which implementors can override to convert values, and other
 * fields are written through doSet.
 */
package eye.util;

import java.lang.reflect.Field;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Modelable subtype that relates only to (expendable) data
 * Super-Base type for all data or data-focused classes 
 *
 */
public interface BeanModel extends Modelable {
	
	default void doSet(Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(this, value);
		} catch (Throwable t) {
			throw new IllegalStateException("While setting " + field + " on " + this + " to " + value, t);
			
		}		
	}
	
	/**
	 * getField finds only public fields, and a null value throws; the cast to Z is unchecked, so a
	 * wrong type fails only at the caller.
	 */
	default <Z> Z require(String fieldName) {
    try {
			Field field = getClass().getField(fieldName);
	    @SuppressWarnings("unchecked")
			Z value = (Z) field.get(this);
	    if (value == null) throw new IllegalStateException(fieldName + " may not be null within " + this);
	    return value;
    } catch (SecurityException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
	    throw ExceptionUtil.wrap(e);
    }
	}

	@Override
	default void set(String fieldName, Object value) {
		try {
			Field field = FieldUtils.getField(getClass(), fieldName, true);
			if (field == null) throw new IllegalStateException("Cannot find " + fieldName + " in " + this);
			field.setAccessible(true);

			if (value == null) {
				doSet(field, null);
				return;
			} 
				// A null value never reaches this check; a non-List value for a List field fails
				// the cast, and the catch below wraps the error.
				if (List.class.isAssignableFrom(field.getType())) {
					setList(field, (List<Number>)value);
				} else {
					doSet(field, value);
				}

		} catch (Exception e) {
			throw new IllegalStateException("Could not set " + fieldName + " of " + this + " to " + value, e);
		}
		
	}
	
	/**
	 * Sets a list-valued field
	 */
	default void setList(Field field, List<Number> value) throws IllegalArgumentException, IllegalAccessException {
		doSet(field, value);
	}

}
