package eye.util;

/** An object with a short human readable handle */
public interface HasHandle {
	/**
	 * Short text naming the object in messages, e.g. a Ticker's symbol and company.
	 */
	public String toHandle();
}
