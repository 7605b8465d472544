package eye.util.charactoristic;

public interface HasValue<T> {

	/**
	 * Current value; setValue below can also fire change events.
	 */
	T getValue();

	// Set the value, firing events if requested
	void setValue(T newValue, boolean fireEvents);
}
