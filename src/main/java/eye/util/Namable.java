package eye.util;

/**
 * a thin subset of what a NamedDataObject provides as a contract. Fewer features makes it a better candidate to flow around the system and model layers.
 *
 */

public interface Namable extends Labelable {
	public String getName();

	/**
	 * Falls back to the name, then toString, when the label is null.
	 */
	public default String toHandle() {
		if (getLabel() != null) return getLabel();
		if (getName() != null) return getName();
		return toString();
	}
}
