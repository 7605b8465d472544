package eye.vodel.common;

import eye.util.charactoristic.HasValue;
import eye.util.event.HandlerRegistration;
import eye.util.event.handler.AlertEvent;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

/**
 * A table that holds a value and fires value change events
 */
abstract public class HasValueTableVodel<V> extends EyeTableVodel implements HasValue<V>,
		ValueChangeEvent.HasValueChangeHandlers {

	protected V value;

	public HandlerRegistration addValueChangeHandler(final ValueChangeEvent.ValueChangeHandler handler) {
		return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
	}

	public V getValue() {
		return value;
	}

	public boolean hasContents() {
		return getValue() != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValue(final V newValue, final boolean userInput) {
		// Identical or equal values are ignored, with no validation and no event.
		if ((newValue == value) || ((newValue != null) && newValue.equals(value))) {
			return;
		}
		if (userInput) {
			// Only user input is validated. A failure clears the value to null as non-user input
			// and raises an alert instead of storing it.
			final String message = validate(newValue);
			if (message != null) {
				setValue(null, false);
				fireEvent(new AlertEvent(message, true));
				return;
			}
			setDirty(true);
		}
		value = newValue;
		new ValueChangeEvent(userInput).fireOn(this);
		// The page is marked dirty and out of date only for user edits on record-tied tables.
		if (userInput && isTiedToRecord()) {
			Env.getPage().setDirty(true);
			Env.getPage().setOutOfDate(true);
		}
	}

	/**
	 * @param index
	 * @param columnName
	 * @param value
	 */
	public void update(final int index, final String columnName, final Object value) {
		// Requires a source. The row is updated, then the table refreshed.
		source.update(index, columnName, value);
		refresh(VodelRefreshEvent.DATA);
	}

	/**
	 * @param id
	 * @param columnName
	 * @param value
	 */
	public void updateById(final Object id, final String columnName, final Object value) {
		source.updateById(id, columnName, value);
		refresh(VodelRefreshEvent.DATA);
	}

	/**
	 * @param newValue
	 * @return null if we're okay. Otherwise, a human readable error message.
	 */
	protected String validate(final V newValue) {
		return null;
	}
}
