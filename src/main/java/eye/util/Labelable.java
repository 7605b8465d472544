package eye.util;

/**
 * an action is an object that implements this support
 *
 *
 */
public interface Labelable extends HasHandle {
	public String getLabel();

	/**
	 * A handle defaults to the label, which may be null.
	 */
	public default String toHandle() {
		return getLabel();
	}
}
